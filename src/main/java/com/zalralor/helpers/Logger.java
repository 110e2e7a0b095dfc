/*
 * Thin wrappers over android.util.Log for error and debug messages.
 */
package com.zalralor.helpers;

import android.util.Log;

public class Logger {

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}
}
