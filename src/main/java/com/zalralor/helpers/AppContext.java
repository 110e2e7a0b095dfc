/*
 * Holds one Context for static helpers like Utils.isNetworkUp; null until set.
 */
package com.zalralor.helpers;

import android.content.Context;

public class AppContext {

	private static Context context = null;

	public static void set(Context appContext) {
		context = appContext;
	}

	public static Context get() {
		return context;
	}
}
