/*
 * Reads the Quantcast key, network name, streaming-label flag and a comma-separated list of static
 * labels from settings once, and exposes them through getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class Quantcast extends Api {
	private final String _key;
	private final String _network;
	private final boolean _isStreamingLabelEnabled;
	private final ArrayList<String> _staticLabels;

	public Quantcast(final JsonObject settings) {
		super(ApiType.QUANTCAST, settings);
		_key = getSettingString("key");
		_network = getSettingString("network");
		_isStreamingLabelEnabled = getSettingsBoolean("streaming_label", false);

		// Each comma-separated part is trimmed, so "news, sports" gives ["news", "sports"]; a
		// missing setting gives an empty list.
		final String staticLabels = getSettingString("static_labels");
		if (staticLabels != null) {
			final String[] split = staticLabels.split(",");
			_staticLabels = new ArrayList<>(split.length);
			for (String label : split) {
				_staticLabels.add(label.trim());
			}
		} else {
			_staticLabels = new ArrayList<>(0);
		}
	}

	public String getKey() {
		return _key;
	}

	/**
	 * Returns the field itself, so callers share and can change the stored list.
	 */
	public ArrayList<String> getStaticLabels() {
		return _staticLabels;
	}

	public boolean isStreamingLabelEnabled() {
		return _isStreamingLabelEnabled;
	}
}
