/*
 * Reads the Splunk MINT id from settings once and exposes it.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class SplunkMint extends Api {
	private final String _id;

	public SplunkMint(final JsonObject settings) {
		super(ApiType.SPLUNK_MINT, settings);
		_id = getSettingString("id");
	}

	public String getId() {
		return _id;
	}
}
