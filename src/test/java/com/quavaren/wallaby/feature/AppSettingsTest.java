/*
 * Tests AppSettings without an activity, through stub FeatureSupportInterface hosts. host maps
 * each given Api by its type and reports push messaging only when an UrbanAirship is among them.
 * The tests check which SettingType values getSettingsList returns for a feature's JSON and the
 * APIs present, whether onSelected shows a fragment for each detail display type, and how setting
 * broadcasts are filtered by receiver and decoded.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.UrbanAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.quavaren.wallaby.feature.AppSettings.SettingType.*;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	/** A host with the given APIs; push messaging when Urban Airship is among them. */
	private static FeatureSupportInterface host(Api... apis) {
		// Keyed by getType, so a later Api of the same type replaces an earlier one.
		Map<Api.ApiType, Api> byType = new EnumMap<>(Api.ApiType.class);
		for (Api api : apis) {
			byType.put(api.getType(), api);
		}
		return new FeatureSupportInterface() {
			@Override
			public void showFeatureFragment(Feature feature, Fragment fragment) {
			}

			@Override
			public boolean hasPushMessaging() {
				return byType.containsKey(Api.ApiType.URBAN_AIRSHIP);
			}

			@Override
			public Api getApiOfType(Api.ApiType type) {
				return byType.get(type);
			}
		};
	}

	private static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	private static AppSettings appSettings(String settings) {
		// The feature is LIST with INTERNAL detail display and id 1; only the settings JSON
		// changes between tests.
		return new AppSettings(1, "Settings", Feature.DisplayType.LIST, null, null, null, 0,
				Feature.DetailDisplayType.INTERNAL, 0, json(settings));
	}

	@Test
	public void settingsListFollowsTheFeatureAndTheApis() {
		// The weather unit needs weather; nothing from APIs that are not there
		assertEquals(Arrays.asList(AUTOPLAY_VIDEO), appSettings("{\"weather_unit\":true,\"autoplay_video\":true}").getSettingsList(host()));

		// Weather comes before its unit, and the UrbanAirship with an empty tag array adds push
		// notifications but no subscriptions; Quantcast and Nielsen each add their own row after
		// the feature's settings.
		AppSettings withApis = appSettings("{\"weather\":true,\"weather_unit\":true}");
		FeatureSupportInterface host = host(new UrbanAirship(json("{\"tags\":[]}")), new Quantcast(json("{}")), new Nielsen(json("{}")));
		assertEquals(Arrays.asList(PUSH_NOTIFICATIONS, WEATHER, WEATHER_UNIT, QUANTCAST_PRIVACY, NIELSEN_OPT_OUT), withApis.getSettingsList(host));
		// Asking again adds nothing twice
		assertEquals(5, withApis.getSettingsList(host).size());

		// One tag with a key and a display name is enough to add PUSH_SUBSCRIPTIONS right after
		// PUSH_NOTIFICATIONS.
		AppSettings withTags = appSettings("{\"playback_quality\":true}");
		host = host(new UrbanAirship(json("{\"tags\":[{\"key\":\"news\",\"display\":\"News\"}]}")));
		assertEquals(Arrays.asList(PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS, PLAYBACK_QUALITY), withTags.getSettingsList(host));
	}

	@Test
	public void externalDetailDisplayShowsNothing() {
		List<Fragment> shown = new ArrayList<>();
		FeatureSupportInterface host = new FeatureSupportInterface() {
			@Override
			public void showFeatureFragment(Feature feature, Fragment fragment) {
				shown.add(fragment);
			}

			@Override
			public boolean hasPushMessaging() {
				return false;
			}

			@Override
			public Api getApiOfType(Api.ApiType type) {
				return null;
			}
		};
		// With EXTERNAL detail display, onSelected never calls showFeatureFragment; the INTERNAL
		// feature after it calls it once.
		new AppSettings(1, "Settings", Feature.DisplayType.LIST, null, null, null, 0,
				Feature.DetailDisplayType.EXTERNAL, 0, json("{}")).onSelected(RuntimeEnvironment.getApplication(), host);
		assertEquals(0, shown.size());
		appSettings("{}").onSelected(RuntimeEnvironment.getApplication(), host);
		assertEquals(1, shown.size());
	}

	@Test
	public void broadcastsReachOnlyTheReceiversOfTheirSetting() {
		Context context = RuntimeEnvironment.getApplication();
		List<String> all = new ArrayList<>();
		List<String> weatherOnly = new ArrayList<>();
		// The cast chooses the varargs overload with a null array, which registers the receiver
		// for every setting.
		AppSettings.registerSettingChangeReceiverForSettings(context, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				all.add(AppSettings.getSettingTypeFromBroadcast(intent) + "=" + AppSettings.getStringValueFromBroadcast(intent));
			}
		}, (AppSettings.SettingType[]) null);
		AppSettings.registerSettingChangeReceiverForSetting(context, WEATHER, new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				weatherOnly.add(String.valueOf(AppSettings.getBooleanValueFromBroadcast(intent)));
			}
		});
		// The boolean false reads back as the string "off" through getStringValueFromBroadcast.
		AppSettings.broadcastSettingChange(context, WEATHER, false);
		AppSettings.broadcastSettingChange(context, NIELSEN_OPT_OUT, "Opt out");
		// The broadcasts reach the receivers only when the main looper runs, so the lists are
		// checked after idle.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("WEATHER=off", "NIELSEN_OPT_OUT=Opt out"), all);
		assertEquals(Arrays.asList("false"), weatherOnly);
		// An intent with the setting action but an unknown type, or with another action, yields no
		// setting type.
		Intent other = new Intent("com.quavaren.wallaby.SETTING_CHANGE").setType("vnd.quavaren.wbsetting/unknown");
		assertNull(AppSettings.getSettingTypeFromBroadcast(other));
		assertNull(AppSettings.getSettingTypeFromBroadcast(new Intent("other")));
	}
}
