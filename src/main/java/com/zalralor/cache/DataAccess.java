/*
 * Fetches a JSON document over HTTP and gives the result to an OnDataReadyListener on the main
 * thread. getData builds one Runnable that downloads, parses and posts back. The async flag only
 * decides whether that Runnable runs on a new thread named TAG or on the caller's thread.
 */
package com.zalralor.cache;

import android.os.Handler;
import android.os.Looper;

import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyListener;
import com.zalralor.models.RecentActivityModel;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class DataAccess {

	public static final String TAG = DataAccess.class.getName();
	private static DataAccess instance = null;

	public static DataAccess getInstance() {
		if (instance == null) {
			instance = new DataAccess();
		}
		return instance;
	}

	/**
	 * GETs url, in a thread of its own when async, and parses the body for the section (the recent
	 * activity section gives a RecentActivityModel). The listener is told on the main thread.
	 */
	public void getData(final String url, boolean async, final String section, final OnDataReadyListener listener, final long timeout) {
		// Replies go through a main-looper handler, so when getData is called on the main thread
		// the listener runs after it returns, even with async false.
		final Handler handler = new Handler(Looper.getMainLooper());
		Runnable fetch = new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout((int) timeout);
					connection.setReadTimeout((int) timeout);
					// The \\A delimiter makes the whole body one token. An empty body makes next
					// throw, and an error status makes getInputStream throw; both reach
					// onDataError.
					JSONObject json = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					connection.disconnect();
					final Object data = AppSections.RECENT_ACTIVITY.equals(section) ? new RecentActivityModel(json) : json;
					handler.post(new Runnable() {
						public void run() {
							listener.onDataReady(data);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							listener.onDataError(e);
						}
					});
				}
			}
		};
		if (async) {
			new Thread(fetch, TAG).start();
		} else {
			fetch.run();
		}
	}
}
