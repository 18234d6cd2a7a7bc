package com.quavaren.wallaby.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * An outside service the app is configured with: its type and its settings from the app config.
 */
public abstract class Api {
	/**
	 * Names must match the "type" strings in the config's "apis" entries.
	 */
	public enum ApiType {
		AUTH0,
		APTIVADA,
		GOOGLE_ANALYTICS,
		NIELSEN,
		QUANTCAST,
		SPLUNK_MINT,
		TWITTER,
		URBAN_AIRSHIP,
	}

	private final ApiType _type;
	private final JsonObject _settings;

	protected Api(final ApiType type, final JsonObject settings) {
		_type = type;
		// A missing settings object becomes empty so that the getters never meet null.
		_settings = settings == null ? new JsonObject() : settings;
	}

	public ApiType getType() {
		return _type;
	}

	/**
	 * @return the setting as a string, or null when it is absent or null
	 */
	public String getSettingString(final String key) {
		final JsonElement value = _settings.get(key);
		// Numbers and booleans come back as their text.
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	public boolean getSettingsBoolean(final String key, final boolean defaultValue) {
		final JsonElement value = _settings.get(key);
		// An explicit JSON null counts as absent and gives the default.
		return value == null || value.isJsonNull() ? defaultValue : value.getAsBoolean();
	}

	/**
	 * @return the setting if it is an object, else null
	 */
	public JsonObject getSettingsObject(final String key) {
		final JsonElement value = _settings.get(key);
		return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
	}

	/**
	 * @return the setting if it is an array, else null
	 */
	public JsonArray getSettingsArray(final String key) {
		final JsonElement value = _settings.get(key);
		return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
	}
}
