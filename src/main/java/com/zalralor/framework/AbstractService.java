package com.zalralor.framework;

import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.helpers.ConfigurationManager;

/**
 * Base of the app's services: the configuration (loaded by the subclass), a context and a
 * main-looper handler, both set in onCreate.
 */
public abstract class AbstractService extends Service {

	protected ConfigurationManager confMan;
	protected Context context;
	protected Handler handler;

	public void onCreate() {
		super.onCreate();
		context = this;
		handler = new Handler(Looper.getMainLooper());
	}
}
