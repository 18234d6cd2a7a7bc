package com.quavaren.wallaby.feature;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * A feature of the app as the app config describes it: what it is, how it is listed and shown,
 * and its settings.
 */
public abstract class Feature {
	/**
	 * Names must match the "type" strings in the config's "features" entries.
	 */
	public enum FeatureType {
		APP_SETTINGS,
		REGISTRATION,
	}

	/** How the feature is listed. */
	public enum DisplayType {
		LIST,
	}

	/** Where the feature shows its detail: inside the app, or outside it. */
	public enum DetailDisplayType {
		INTERNAL,
		EXTERNAL,
	}

	protected final int _id;
	protected final String _name;
	protected final FeatureType _featureType;
	protected final DisplayType _displayType;
	protected final String _imageUrl;
	protected final List<String> _shelves;
	protected final String _description;
	protected final int _rank;
	protected final DetailDisplayType _detailDisplayType;
	protected final int _detailActionId;
	protected final JsonObject _settings;

	protected Feature(int id, String name, FeatureType featureType, DisplayType displayType, String imageUrl,
					  List<String> shelves, String description, int rank, DetailDisplayType detailDisplayType,
					  int detailActionId, JsonObject settings) {
		_id = id;
		_name = name;
		_featureType = featureType;
		_displayType = displayType;
		_imageUrl = imageUrl;
		_shelves = shelves;
		_description = description;
		_rank = rank;
		_detailDisplayType = detailDisplayType;
		_detailActionId = detailActionId;
		// A missing settings object becomes empty so that instance getters need no null check. The
		// static helpers accept a null object instead.
		_settings = settings == null ? new JsonObject() : settings;
	}

	public String getName() {
		return _name;
	}

	public int getRank() {
		return _rank;
	}

	/**
	 * @return the "user_level" setting: who may use the feature (see the registration client)
	 */
	public String getUserLevel() {
		return getSettingString("user_level", _settings);
	}

	public boolean getSettingBoolean(String key) {
		final JsonElement value = _settings.get(key);
		// An absent key or a JSON null reads as false.
		return value != null && !value.isJsonNull() && value.getAsBoolean();
	}

	/**
	 * @return the setting as a string, or null when the settings or the setting are absent
	 */
	public static String getSettingString(String key, JsonObject settings) {
		final JsonElement value = settings == null ? null : settings.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/**
	 * @return the setting as an int, or 0 when the settings or the setting are absent
	 */
	public static int getSettingInt(String key, JsonObject settings) {
		final JsonElement value = settings == null ? null : settings.get(key);
		// getAsInt also parses a numeric string, so "3" gives 3. Any other text throws.
		return value == null || value.isJsonNull() ? 0 : value.getAsInt();
	}

	public abstract void onSelected(Context context, FeatureSupportInterface sidebar);

	/**
	 * launchedFromDeepLink tells the feature how it was reached; Registration.onSelected passes
	 * false.
	 */
	public abstract Fragment fragmentForContainer(Context context, FeatureSupportInterface sidebar, boolean launchedFromDeepLink);
}
