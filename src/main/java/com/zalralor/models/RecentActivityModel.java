/*
 * Turns the feed JSON into plain lists and maps that Java serialization can write, and hands out
 * each named list.
 */
package com.zalralor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The recent activity feed, {"official": [...], "users": [...]}, its rows and their nested
 * objects held as HashMaps.
 */
public class RecentActivityModel implements Serializable {

	private final HashMap<String, ArrayList<HashMap<String, Object>>> lists = new HashMap<String, ArrayList<HashMap<String, Object>>>();

	/**
	 * Only top-level arrays become lists and other values are skipped. An element that isn't an
	 * object makes getJSONObject throw, so the whole feed fails.
	 */
	public RecentActivityModel(JSONObject feed) throws JSONException {
		for (Iterator<String> it = feed.keys(); it.hasNext();) {
			String name = it.next();
			JSONArray rows = feed.optJSONArray(name);
			if (rows != null) {
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < rows.length(); i++) {
					list.add(toMap(rows.getJSONObject(i)));
				}
				lists.put(name, list);
			}
		}
	}

	private static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			Object value = json.get(key);
			// Nested objects become maps, recursively, so a row's associatedContent is a HashMap.
			// Arrays and other values stay as the JSON library gives them.
			map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
		}
		return map;
	}

	/**
	 * The named list; empty when the feed has none of that name.
	 */
	public ArrayList<HashMap<String, Object>> getRecentActivity(String name) {
		// The stored list itself is returned, not a copy.
		if (!lists.containsKey(name)) {
			return new ArrayList<HashMap<String, Object>>();
		}
		return lists.get(name);
	}
}
