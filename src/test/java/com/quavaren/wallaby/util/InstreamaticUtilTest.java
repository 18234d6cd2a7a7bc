/*
 * Tests InstreamaticUtil, which setUp creates with the application, true, and a callback that
 * records each reported boolean in _played. Tests drive it through setSettings, playAd,
 * onAdmanEvent, onAudioFocusChange and onDestroy. They idle the main looper so posted ad loading
 * can finish, and read the private adman field by reflection to see whether settings keep, rebuild
 * or drop it.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import com.google.gson.JsonParser;
import com.instreamatic.adman.event.AdmanEvent;
import com.quavaren.wallaby.data.InstreamaticSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstreamaticUtilTest {
	private final List<Boolean> _played = new ArrayList<>();
	private InstreamaticUtil _util;

	/**
	 * The site id goes into the JSON unquoted, so callers pass a quoted string or the literal
	 * null.
	 */
	private static InstreamaticSettings settings(String siteId) {
		return new InstreamaticSettings(new JsonParser().parse("{\"siteID\":" + siteId + ",\"region\":\"EUROPE\",\"adtype\":\"voice\"}").getAsJsonObject());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reflection ties the test to the private field name "adman"; a rename makes getDeclaredField
	 * throw.
	 */
	private Object adman() throws Exception {
		Field field = InstreamaticUtil.class.getDeclaredField("adman");
		field.setAccessible(true);
		return field.get(_util);
	}

	@Before
	public void setUp() {
		_util = new InstreamaticUtil(RuntimeEnvironment.getApplication(), true, _played::add);
	}

	@Test
	public void playsAPreloadedAdAndWaitsForOneStillLoading() {
		_util.setSettings(settings("\"123\""));
		// Asked before the preload ends: plays once it is ready
		_util.playAd();
		idle();
		assertEquals(Arrays.asList(true), _played);
		// The next ad was preloaded after the first completed
		_util.playAd();
		idle();
		assertEquals(Arrays.asList(true, true), _played);
	}

	@Test
	public void noAdCountsAsPlayedAndFailureDoesNot() {
		// With no settings, playAd reports false at once, before any idle.
		_util.playAd();
		assertEquals(Arrays.asList(false), _played);
		_util.setSettings(settings("\"123\""));
		idle();
		// A NONE event makes the next playAd report true, while FAILED makes it report false,
		// giving false, true, false.
		_util.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.NONE));
		_util.playAd();
		_util.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.FAILED));
		_util.playAd();
		assertEquals(Arrays.asList(false, true, false), _played);
	}

	@Test
	public void settingsKeepRebuildOrDropTheAdman() throws Exception {
		_util.setSettings(settings("\"123\""));
		Object first = adman();
		_util.setSettings(settings("\"123\""));
		// The same settings keep the same Adman, a new siteID builds another, and a null siteID
		// clears it so playAd reports false.
		assertSame(first, adman());
		_util.setSettings(settings("\"456\""));
		assertNotSame(first, adman());
		_util.setSettings(settings("null"));
		assertNull(adman());
		_util.playAd();
		assertEquals(Arrays.asList(false), _played);
	}

	@Test
	public void focusLossSkipsAndPreloadsAndDestroyReleases() {
		_util.setSettings(settings("\"123\""));
		idle();
		_util.playAd();
		// Losing focus before the ad plays drops it and loads another
		_util.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		idle();
		assertEquals(Arrays.asList(), _played);
		_util.playAd();
		idle();
		assertEquals(Arrays.asList(true), _played);

		// After onDestroy, playAd reports false, but setting the same settings afterwards builds
		// an Adman again.
		_util.onDestroy();
		_util.playAd();
		assertEquals(Arrays.asList(true, false), _played);
		// The same settings again build a new Adman
		_util.setSettings(settings("\"123\""));
		_util.playAd();
		idle();
		assertEquals(Arrays.asList(true, false, true), _played);
	}
}
