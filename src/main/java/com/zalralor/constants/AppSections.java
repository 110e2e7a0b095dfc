package com.zalralor.constants;

/**
 * Section names of the configuration; a section's name is also its activity's class name.
 */
public class AppSections {
	public static final String MUSIC = "Music";
	public static final String RECENT_ACTIVITY = "RecentActivity";
	public static final String CATEGORIES = "Categories";
}
