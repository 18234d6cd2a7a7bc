/*
 * Drives MediaService through a Robolectric host: a Triton station is started, then synthetic cue
 * points are fed to onCuePointReceived. Each broadcast the service sends is awaited by its action
 * name before its extras are checked. deliver is called after each static start or stop call, and
 * its return value is the MediaService the test then uses. A stub feed server answers the HTTP
 * fetch named in an ad cue point's custom_scast_1 key. A further test binds a nested
 * MediaCompanionService and records in static fields the callbacks it hears.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TritonStreamTest {
	/**
	 * Stub feed server, created through proxyHttp for each test and closed in tearDown; feeds
	 * registered with put are what ad cue points fetch.
	 */
	private FeedServer _feeds;
	private MediaServiceHost _host;

	@Before
	public void setUp() throws Exception {
		_feeds = new FeedServer().proxyHttp();
		_host = new MediaServiceHost();
	}

	@After
	public void tearDown() {
		_host.destroy();
		_feeds.close();
	}

	/**
	 * Builds an SDK-style cue point: cue_type is set from type, then keysAndValues is read as key,
	 * value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last key. Example:
	 * cuePoint("ad", "ad_type", "start", "ad_id", "A-7") gives cue_type=ad, ad_type=start,
	 * ad_id=A-7.
	 */
	private static Bundle cuePoint(String type, String... keysAndValues) {
		Bundle bundle = new Bundle();
		bundle.putString("cue_type", type);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}

	@Test
	public void playsATritonStationAndItsCuePoints() {
		// 301 is the station id later used to read the playlist, and WLBYAAC fills the mount slot
		// that the failing test leaves empty.
		MediaService.playTritonStream(_host.app, "Quavaren", "WLBY", "WLBYAAC", "WLBY-FM", 301, "Triton FM", null, "aac");
		MediaService service = _host.deliver();
		_host.await("BUFFERING");
		_host.await("PLAYING");
		assertEquals(MediaService.StreamType.TRITON, service.getStreamType());

		// The SDK's cue points: a track, a Triton ad, an ad with a DFP feed, an end of break
		service.onCuePointReceived(null, cuePoint("track", "track_artist_name", "Queen", "cue_title", "Bohemian Rhapsody",
				"track_cover_url", "http://art.test/queen.jpg"));
		// The track cue's artist and cover URL come back in the Song parcelled into the NEW_SONG
		// broadcast.
		Song song = _host.await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
		assertEquals("Queen", song.getArtistName());
		assertEquals("http://art.test/queen.jpg", song.getImageLink());

		service.onCuePointReceived(null, cuePoint("ad", "ad_type", "start", "ad_id", "A-7"));
		Bundle ad = _host.await("TRITON_AD").getBundleExtra("com.quavaren.media.TRITON_CUE_POINT");
		assertEquals("A-7", ad.getString("ad_id"));

		// The feed is registered before the cue point that names its URL; the DFP unit and cart in
		// the broadcast come from this JSON body.
		_feeds.put("ads.wallaby.test", "/feed", "application/json", "{\"ad_unit\":\"/42/drive\",\"size\":\"320x50\",\"cart\":\"C-9\"}");
		service.onCuePointReceived(null, cuePoint("ad", "ad_type", "start", "custom_scast_1", "http://ads.wallaby.test/feed"));
		Intent dfp = _host.await("DFP_AD");
		assertEquals("/42/drive", dfp.getStringExtra("com.quavaren.media.DFP_AD_UNIT"));
		assertEquals("C-9", dfp.getStringExtra("com.quavaren.media.DFP_CART"));
		// The endbreak cue adds no playlist item, so the count below stays at three.
		service.onCuePointReceived(null, cuePoint("ad", "ad_type", "endbreak", "ad_id", "A-8"));

		// Items come newest first: the track, Triton ad and DFP ad arrived in that order, so index
		// 0 is the DFP ad, index 1 the Triton ad and the third is the track.
		List<PlaylistItem> played = SongManager.getInstance(_host.app).getPlaylistItems(301);
		assertEquals(3, played.size());
		assertTrue(played.get(0) instanceof DfpAd);
		assertTrue(played.get(1) instanceof TritonAd);

		MediaService.stop(_host.app);
		_host.deliver();
		_host.await("STOPPED");
	}

	@Test
	public void aStationWithoutAMountFails() {
		// With an empty mount the STOPPED broadcast must carry WAS_ERROR true; the false default
		// makes a missing extra fail the check.
		MediaService.playTritonStream(_host.app, "Quavaren", "WLBY", "", "WLBY-FM", 302, "Nowhere FM", null, "aac");
		_host.deliver();
		assertTrue(_host.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
	}

	/** An app whose Application names a companion service. */
	public static class CompanionApp extends Application implements MediaCompanionApplication {
		@Override
		public Intent getMediaCompanionIntent() {
			return new Intent(this, Companion.class);
		}
	}

	/**
	 * Both fields are static, shared by every instance and not cleared here, so the test reads
	 * them without holding the instance that was bound.
	 */
	public static class Companion extends MediaCompanionService {
		static final List<String> __heard = new ArrayList<>();
		static MediaService __bound;

		@Override
		public void onBoundToMediaService(MediaService mediaService) {
			__bound = mediaService;
			__heard.add("bound");
		}

		@Override
		public void onMediaServiceDestroyed(MediaService mediaService) {
			__heard.add("destroyed");
		}
	}

	@Test
	@Config(application = CompanionApp.class)
	public void bindsTheAppsCompanionService() {
		// The companion's binder is registered for the app's companion intent, so a bindService
		// call with that intent connects to this instance.
		Companion companion = Robolectric.buildService(Companion.class).create().get();
		Intent intent = ((CompanionApp) _host.app).getMediaCompanionIntent();
		Shadows.shadowOf(_host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(_host.app, Companion.class), companion.onBind(intent));
		MediaService.stop(_host.app);
		MediaService service = _host.deliver();
		// Runs queued main-thread work so the connection callback reaches onBoundToMediaService
		// before the assertion.
		ShadowLooper.idleMainLooper();
		assertSame(service, Companion.__bound);
		// Destroying the host delivers onMediaServiceDestroyed, giving the two entries in this
		// order.
		_host.destroy();
		assertEquals("[bound, destroyed]", Companion.__heard.toString());
	}
}
