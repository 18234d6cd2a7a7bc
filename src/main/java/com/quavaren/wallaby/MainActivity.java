/*
 * Reads assets/app_config.json and builds the configured APIs and features. It sorts the features
 * by rank and lists those the registration client allows. Each registration API is paired with
 * each registration feature to make a client whose session starts at once. The client's callbacks
 * (login finished, user level changed) rebuild the list, and it gets first say on the back key and
 * activity results.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Aptivada;
import com.quavaren.wallaby.api.Auth0;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.SplunkMint;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.activity.WebActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start: builds the APIs and features that assets/app_config.json names, lists the
 * features the user may use and shows the one the user selects. With a registration API and
 * feature configured, it runs their client: the session, the welcome on launch, the back key.
 */
public class MainActivity extends AppCompatActivity implements EventTrackerInterface, FeatureSupportInterface,
		RegistrationFeatureProvider {
	private static final String TAG = "MainActivity";

	/**
	 * Keyed by API type, so a later config entry of the same type replaces an earlier one.
	 */
	private final Map<Api.ApiType, Api> _apis = new EnumMap<>(Api.ApiType.class);
	private final List<Feature> _features = new ArrayList<>();
	/**
	 * Parallel to the adapter's rows: refreshFeatures fills both together, so a clicked position
	 * indexes here.
	 */
	private final List<Feature> _shownFeatures = new ArrayList<>();
	private ArrayAdapter<String> _featureAdapter;
	private RegistrationClient _registrationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		JsonObject config = readConfig();
		for (JsonElement element : getArray(config, "apis")) {
			JsonObject api = element.getAsJsonObject();
			// valueOf throws on a type name it does not know. A known type with no case in
			// createApi, such as GOOGLE_ANALYTICS, is logged and skipped.
			Api created = createApi(Api.ApiType.valueOf(api.get("type").getAsString()), api.getAsJsonObject("settings"));
			if (created != null) {
				_apis.put(created.getType(), created);
			}
		}
		UrbanAirship urbanAirship = (UrbanAirship) _apis.get(Api.ApiType.URBAN_AIRSHIP);
		if (urbanAirship != null) {
			// Stored tag choices are applied at start from the same preferences
			// AppSettingsFragment edits.
			urbanAirship.applyTags(getSharedPreferences("app_settings", MODE_PRIVATE));
		}
		for (JsonElement element : getArray(config, "features")) {
			Feature feature = createFeature(element.getAsJsonObject());
			if (feature != null) {
				_features.add(feature);
			}
		}
		// The sort is by ascending rank. A feature without a rank counts as 0, and
		// Collections.sort is stable, so equal ranks keep config order.
		Collections.sort(_features, new Comparator<Feature>() {
			@Override
			public int compare(Feature a, Feature b) {
				return Integer.compare(a.getRank(), b.getRank());
			}
		});

		ListView featureList = findViewById(R.id.mainFeatureList);
		_featureAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		featureList.setAdapter(_featureAdapter);
		featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_shownFeatures.get(position).onSelected(MainActivity.this, MainActivity.this);
			}
		});
		// Every RegistrationApi is paired with every Registration feature, and each pair gets a
		// client whose session starts at once. The field keeps the last client made.
		for (Api api : _apis.values()) {
			if (api instanceof RegistrationApi) {
				for (Feature feature : _features) {
					if (feature instanceof Registration) {
						_registrationClient = ((RegistrationApi) api).getClient(this, this, (Registration) feature);
						((Registration) feature).setClient(_registrationClient);
						_registrationClient.startSession(R.id.mainLoginContainer);
					}
				}
			}
		}
		// This runs after the client is set, so the first list is already filtered by it.
		refreshFeatures();
	}

	@Override
	protected void onDestroy() {
		if (_registrationClient != null) {
			_registrationClient.endSession();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The client handles the back key first. It returns true when it has used the key.
		if (_registrationClient == null || !_registrationClient.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (_registrationClient != null) {
			_registrationClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Protected, so a subclass can supply the config some other way. The reader is closed by
	 * try-with-resources.
	 */
	protected JsonObject readConfig() {
		try (Reader reader = new InputStreamReader(getAssets().open("app_config.json"), StandardCharsets.UTF_8)) {
			return new JsonParser().parse(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("app_config.json can't be read", e);
		}
	}

	private static JsonArray getArray(JsonObject object, String key) {
		// A missing key yields an empty array, so the loops in onCreate simply do nothing.
		return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
	}

	private Api createApi(Api.ApiType type, JsonObject settings) {
		switch (type) {
			case NIELSEN:
				return new Nielsen(settings);
			case QUANTCAST:
				return new Quantcast(settings);
			case SPLUNK_MINT:
				return new SplunkMint(settings);
			case TWITTER:
				return new Twitter(settings);
			case AUTH0:
				return new Auth0(settings);
			case APTIVADA:
				return new Aptivada(settings);
			case URBAN_AIRSHIP:
				return new UrbanAirship(settings);
			default:
				Log.w(TAG, "No API for type " + type);
				return null;
		}
	}

	private Feature createFeature(JsonObject feature) {
		Feature.FeatureType type = Feature.FeatureType.valueOf(feature.get("type").getAsString());
		// Defaults when a key is absent: id 0, display LIST, detail INTERNAL. Name and rank come
		// from the feature object's top level, not from its settings.
		int id = feature.has("id") ? feature.get("id").getAsInt() : 0;
		String name = Feature.getSettingString("name", feature);
		Feature.DisplayType displayType = feature.has("display_type") ?
				Feature.DisplayType.valueOf(feature.get("display_type").getAsString()) : Feature.DisplayType.LIST;
		Feature.DetailDisplayType detailDisplayType = feature.has("detail_display_type") ?
				Feature.DetailDisplayType.valueOf(feature.get("detail_display_type").getAsString()) : Feature.DetailDisplayType.INTERNAL;
		int rank = Feature.getSettingInt("rank", feature);
		// This may be null. Feature then uses an empty settings object.
		JsonObject settings = feature.getAsJsonObject("settings");
		switch (type) {
			case APP_SETTINGS:
				return new AppSettings(id, name, displayType, null, null, null, rank, detailDisplayType, 0, settings);
			case REGISTRATION:
				return new Registration(id, name, displayType, null, null, null, rank, detailDisplayType, 0, settings);
			default:
				Log.w(TAG, "No feature for type " + type);
				return null;
		}
	}

	/**
	 * Rebuilds both lists from scratch. With no client every feature is shown, otherwise only
	 * those it reports available.
	 */
	private void refreshFeatures() {
		_shownFeatures.clear();
		_featureAdapter.clear();
		for (Feature feature : _features) {
			if (_registrationClient == null || _registrationClient.isFeatureAvailable(feature)) {
				_shownFeatures.add(feature);
				_featureAdapter.add(feature.getName());
			}
		}
	}

	@Override
	public void showFeatureFragment(Feature feature, Fragment fragment) {
		setTitle(feature.getName());
		// Added to the back stack, so back returns to the previous screen.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.mainFragmentContainer, fragment)
				.addToBackStack(feature.getName())
				.commit();
	}

	@Override
	public boolean hasPushMessaging() {
		return _apis.containsKey(Api.ApiType.URBAN_AIRSHIP);
	}

	@Override
	public Api getApiOfType(Api.ApiType type) {
		return _apis.get(type);
	}

	@Override
	public void logEvent(EventType eventType) {
		Log.i(TAG, "Event: " + eventType);
	}

	@Override
	public void onSessionStarted(boolean showLogin) {
		// The welcome goes into the same container that the session was started in.
		if (showLogin) {
			_registrationClient.showWelcome(R.id.mainLoginContainer);
		}
	}

	@Override
	public void loginStarted() {
		Log.i(TAG, "Login started");
	}

	@Override
	public void loginFinished(boolean loggedIn) {
		Log.i(TAG, "Login finished, logged in: " + loggedIn);
		// What the client allows depends on login, so the list is rebuilt here and when the user
		// level changes.
		refreshFeatures();
	}

	@Override
	public void onUserLevelChanged() {
		refreshFeatures();
	}

	@Override
	public void showWebsite(String url, int foreground, int background) {
		// Opens the URL in WebActivity under the "link" extra.
		startActivity(new Intent(this, WebActivity.class).putExtra("link", url));
	}
}
