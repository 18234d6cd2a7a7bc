package com.quavaren.wallaby;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** MainActivity with the app config a test gives it, in place of the shipped one. */
public class ConfiguredMainActivity extends MainActivity {
	/**
	 * Static because Robolectric builds the activity itself. Set it before each build.
	 */
	public static String config;

	@Override
	protected JsonObject readConfig() {
		// The config must be a JSON object.
		return new JsonParser().parse(config).getAsJsonObject();
	}
}
