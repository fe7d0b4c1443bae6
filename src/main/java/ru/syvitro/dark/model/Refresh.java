/*
 * Carries a tag, progress value, JSON array and error text, all set once in the constructor and
 * read back through getters; no field has a setter.
 */
package ru.syvitro.dark.model;

import org.json.JSONArray;

public class Refresh {
	private String tag;
	private int progress;
	private JSONArray jsonArray;
	private String error;

	public Refresh(String tag, int progress, JSONArray jsonArray, String error) {
		this.tag = tag;
		this.progress = progress;
		this.jsonArray = jsonArray;
		this.error = error;
	}

	public String getTag() {
		return tag;
	}

	public int getProgress() {
		return progress;
	}

	public JSONArray getJsonArray() {
		return jsonArray;
	}

	public String getError() {
		return error;
	}
}
