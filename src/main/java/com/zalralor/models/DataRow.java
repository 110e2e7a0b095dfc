/*
 * Wraps one JSON object; getValue gives empty text for a missing field, through optString.
 */
package com.zalralor.models;

import org.json.JSONObject;

/**
 * One item's named string fields.
 */
public class DataRow {

	private final JSONObject fields;

	public DataRow(JSONObject fields) {
		this.fields = fields;
	}

	public String getValue(String name) {
		return fields.optString(name);
	}
}
