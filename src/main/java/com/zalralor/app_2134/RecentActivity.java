package com.zalralor.app_2134;

import android.app.Activity;

/**
 * The recent activity screen, opened by widget rows that link nowhere else.
 */
public class RecentActivity extends Activity {
}
