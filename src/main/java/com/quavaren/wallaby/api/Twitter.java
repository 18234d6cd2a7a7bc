package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * The Twitter app the user shares through: its consumer key and secret and its OAuth callback URL.
 */
public class Twitter extends Api {
	/**
	 * Settings come from the entry's "settings" object, and a missing key makes each getter return
	 * null.
	 */
	public Twitter(final JsonObject settings) {
		super(ApiType.TWITTER, settings);
	}

	public String getConsumerKey() {
		return getSettingString("consumer_key");
	}

	public String getConsumerSecret() {
		return getSettingString("consumer_secret");
	}

	public String getCallbackUrl() {
		return getSettingString("callback_url");
	}
}
