/*
 * Reads Auth0 client id, domain and launch behaviour from settings once, and builds a new
 * Auth0Client from them on each getClient call.
 */
package com.quavaren.wallaby.api;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.Auth0Client;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Auth0 extends Api implements RegistrationApi {
	private final String _clientId, _domain;
	private final boolean _showOnLaunch;

	public Auth0(final JsonObject settings) {
		super(ApiType.AUTH0, settings);
		_clientId = getSettingString("client_id");
		_domain = getSettingString("domain");
		// Defaults to showing at launch when absent.
		_showOnLaunch = getSettingsBoolean("show_on_launch", true);
	}

	@Override
	public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration) {
		// The connection name is fixed rather than taken from settings.
		return new Auth0Client(activity, provider, registration, _clientId, _domain, "Username-Password-Authentication", _showOnLaunch);
	}
}
