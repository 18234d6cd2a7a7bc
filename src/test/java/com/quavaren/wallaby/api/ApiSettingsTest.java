/*
 * Checks the API settings objects that MainActivity builds from its config. getApiOfType returns a
 * typed object for each configured service and null for one that is absent. Other tests build API
 * objects straight from JSON to show their fallbacks for missing or malformed fields, and show
 * that InstreamaticSettings equality ignores the limit. Expected JSON is parsed before comparing,
 * so key order in the strings does not matter.
 */
package com.quavaren.wallaby.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.data.InstreamaticSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiSettingsTest {
	/**
	 * getAsJsonObject throws if the text parses to anything other than an object.
	 */
	private static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	@Test
	public void apisAreBuiltFromTheAppConfig() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Quantcast quantcast = (Quantcast) activity.getApiOfType(Api.ApiType.QUANTCAST);
		assertEquals("qc-key", quantcast.getKey());
		assertEquals(Arrays.asList("radio", "wallaby"), quantcast.getStaticLabels());
		assertTrue(quantcast.isStreamingLabelEnabled());
		assertEquals("mint-id", ((SplunkMint) activity.getApiOfType(Api.ApiType.SPLUNK_MINT)).getId());
		assertNull(activity.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS));
		assertEquals("wallaby://twitter-callback", ((Twitter) activity.getApiOfType(Api.ApiType.TWITTER)).getCallbackUrl());

		Nielsen nielsen = (Nielsen) activity.getApiOfType(Api.ApiType.NIELSEN);
		// true selects the P-APP id with sfcode dcr; false selects T-APP with dcr-cert and adds
		// nol_devDebug.
		assertEquals(json("{\"appname\":\"Wallaby\",\"appid\":\"P-APP\",\"appversion\":\"1.0\",\"sfcode\":\"dcr\"}"),
				json(nielsen.getAppInfo("Wallaby", "1.0", true)));
		assertEquals(json("{\"appname\":\"Wallaby\",\"appid\":\"T-APP\",\"appversion\":\"1.0\",\"sfcode\":\"dcr-cert\",\"nol_devDebug\":\"DEBUG\"}"),
				json(nielsen.getAppInfo("Wallaby", "1.0", false)));
		assertEquals(json("{\"dataSrc\":\"cms\",\"type\":\"radio\",\"assetid\":\"wallaby-fm\",\"stationType\":\"1\",\"provider\":\"Quavaren\"}"),
				json(nielsen.getMetadata()));

		// The tag without a display name is skipped
		UrbanAirship urbanAirship = (UrbanAirship) activity.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
		SharedPreferences preferences = activity.getSharedPreferences("tags", Context.MODE_PRIVATE);
		// The config has three tags, and the one without a display name is left out, giving two.
		List<UrbanAirship.Tag> tags = urbanAirship.getTags(preferences);
		assertEquals(2, tags.size());
		// setSubscribed writes to the given preferences, so a fresh getTags call sees the change,
		// and the other tag keeps its default of subscribed.
		tags.get(1).setSubscribed(preferences, false);
		assertFalse(urbanAirship.getTags(preferences).get(1).isSubscribed());
		assertTrue(urbanAirship.getTags(preferences).get(0).isSubscribed());
	}

	@Test
	public void missingOrOddSettingsFallBack() {
		Nielsen nielsen = new Nielsen(json("{\"provider\":\"Q\"}"));
		// Missing appid and sfcode come out as explicit JSON nulls, not as absent keys.
		assertEquals(json("{\"appname\":\"A\",\"appid\":null,\"appversion\":\"2\",\"sfcode\":null}"), json(nielsen.getAppInfo("A", "2", true)));
		// Labels split on commas: "a,,b " keeps the empty middle entry and trims the trailing
		// space from b.
		assertEquals(Arrays.asList("a", "", "b"), new Quantcast(json("{\"static_labels\":\"a,,b \"}")).getStaticLabels());
		assertTrue(new Quantcast(json("{}")).getStaticLabels().isEmpty());
		// A string, a number and an object without a key all fail to count as tags, so hasTags is
		// false.
		assertFalse(new UrbanAirship(json("{\"tags\":[\"news\", 3, {\"display\":\"No key\"}]}")).hasTags());
		assertFalse(new UrbanAirship(json("{}")).hasTags());
	}

	@Test
	public void instreamaticSettingsCompareWithoutTheLimit() {
		InstreamaticSettings one = new InstreamaticSettings(json("{\"siteID\":\"12\",\"region\":\"US\",\"adtype\":\"voice\",\"limit\":3}"));
		InstreamaticSettings two = new InstreamaticSettings(json("{\"siteID\":\"12\",\"region\":\"US\",\"adtype\":\"voice\"}"));
		assertEquals(3, one.limit);
		assertEquals(0, two.limit);
		// The two objects hold limits of 3 and 0 yet are equal and hash alike; changing siteID
		// from 12 to 13 makes them unequal.
		assertEquals(one, two);
		assertEquals(one.hashCode(), two.hashCode());
		assertNotEquals(one, new InstreamaticSettings(json("{\"siteID\":\"13\",\"region\":\"US\",\"adtype\":\"voice\"}")));
	}
}
