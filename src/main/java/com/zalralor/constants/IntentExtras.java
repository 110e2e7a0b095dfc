package com.zalralor.constants;

public class IntentExtras {

	/**
	 * The intent extra key for a short name such as "guid".
	 */
	public static String get(String name) {
		return "com.zalralor.extra." + name;
	}
}
