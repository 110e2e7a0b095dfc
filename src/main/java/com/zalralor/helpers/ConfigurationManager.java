package com.zalralor.helpers;

import android.content.Context;

import com.zalralor.constants.AppSections;
import com.zalralor.models.DataRow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Scanner;

/**
 * The app's configuration, the file config.json in assets: its sections, the sections that the
 * controllers of links lead to, and the activities that show one item of a detail controller.
 */
public class ConfigurationManager {

	public static final String TAG = ConfigurationManager.class.getName();
	public static Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();
	private static ConfigurationManager instance = null;
	private JSONObject sections;
	private Hashtable<String, String> controllerToSectionMap = new Hashtable<String, String>();

	/**
	 * The file is read on the first call only.
	 */
	public static ConfigurationManager getConfig(Context context) {
		if (instance == null) {
			try {
				JSONObject config = new JSONObject(new Scanner(context.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next());
				instance = new ConfigurationManager();
				instance.sections = config.getJSONObject("sections");
				putAll(config.getJSONObject("controllers"), instance.controllerToSectionMap);
				putAll(config.getJSONObject("detailControllers"), detailControllersToActivities);
			} catch (Exception e) {
				Logger.loge(TAG, e.toString());
			}
		}
		return instance;
	}

	private static void putAll(JSONObject from, Hashtable<String, String> to) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext();) {
			String key = it.next();
			to.put(key, from.getString(key));
		}
	}

	public boolean hasSection(String name) {
		return sections.has(name);
	}

	public String getRecentActivityUrl() {
		return sections.optJSONObject(AppSections.RECENT_ACTIVITY).optString("url");
	}

	public Hashtable<String, String> getControllerToSectionMap() {
		return controllerToSectionMap;
	}

	/**
	 * The music section's playlist: each track with artist, title, album and the stream's url.
	 */
	public ArrayList<DataRow> getTracks() {
		ArrayList<DataRow> tracks = new ArrayList<DataRow>();
		JSONArray list = sections.optJSONObject(AppSections.MUSIC).optJSONArray("tracks");
		for (int i = 0; i < list.length(); i++) {
			tracks.add(new DataRow(list.optJSONObject(i)));
		}
		return tracks;
	}
}
