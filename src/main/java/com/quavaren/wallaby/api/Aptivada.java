/*
 * Reads Aptivada registration settings once from the JSON at construction and passes them to a new
 * AptivadaClient on each getClient call.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.AptivadaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Aptivada extends Api implements RegistrationApi {
	private final String apiKey;
	private final String accountId;
	private final String regAttributeKey;
	private final String regAttributeValue;
	private final boolean showOnLaunch;
	private final String baseUrl;

	public Aptivada(JsonObject settings) {
		super(ApiType.APTIVADA, settings);
		apiKey = getSettingString("api_key");
		accountId = getSettingString("account_id");
		regAttributeKey = getSettingString("reg_attr_key");
		regAttributeValue = getSettingString("reg_attr_value");
		// When the setting is absent, the registration prompt defaults to showing at launch.
		showOnLaunch = getSettingsBoolean("show_on_launch", true);
		// A missing base_url setting falls back to the public Aptivada API root.
		baseUrl = getSettingString("base_url") != null ? getSettingString("base_url") : "https://api.aptivada.com/";
	}

	@Override
	public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration) {
		return new AptivadaClient(activity, provider, registration, apiKey, accountId, regAttributeKey, regAttributeValue, showOnLaunch, baseUrl);
	}
}
