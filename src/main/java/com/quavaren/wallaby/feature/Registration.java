package com.quavaren.wallaby.feature;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;

import java.util.List;

/**
 * The registration feature: the look and texts of the login and loyalty screens. Selecting it
 * shows the registration client's loyalty screen.
 */
public class Registration extends Feature {
	private final FeatureColors _colors;
	private RegistrationClient _client;

	public Registration(int id, String name, DisplayType displayType, String imageUrl, List<String> shelves,
						String description, int rank, DetailDisplayType detailDisplayType, int detailActionId,
						JsonObject settings) {
		super(id, name, FeatureType.REGISTRATION, displayType, imageUrl, shelves, description, rank,
				detailDisplayType, detailActionId, settings);
		// An absent "colors" object gives null here, so every colour takes its default.
		_colors = new FeatureColors(_settings.getAsJsonObject("colors"));
	}

	/**
	 * The client the app runs for this feature, whose loyalty screen the feature shows.
	 */
	public void setClient(RegistrationClient client) {
		_client = client;
	}

	public FeatureColors getColors() {
		return _colors;
	}

	public String getReasonText() {
		return getSettingString("reason_text", _settings);
	}

	public String getLegalButtonText() {
		return getSettingString("legal_button_text", _settings);
	}

	public String getLegalButtonLink() {
		return getSettingString("legal_button_link", _settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface sidebar) {
		// Always shown inside the app, with launchedFromDeepLink false.
		sidebar.showFeatureFragment(this, fragmentForContainer(context, sidebar, false));
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface sidebar, boolean launchedFromDeepLink) {
		// setClient must have been called first. MainActivity calls it in onCreate when a
		// registration API is configured.
		return _client.getLoyaltyFragment();
	}
}
