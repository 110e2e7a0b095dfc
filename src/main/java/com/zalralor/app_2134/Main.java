package com.zalralor.app_2134;

import android.app.Activity;

/**
 * The app's start screen, opened by the widget's logo.
 */
public class Main extends Activity {
}
