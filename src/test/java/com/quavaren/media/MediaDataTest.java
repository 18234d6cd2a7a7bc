/*
 * Tests the data side of the media package without running the service. It covers SongManager's
 * per-station recent-played lists and their storage in the "playlist" shared preferences, JSON
 * round trips and ordering of PlaylistItem subclasses, and Song parsing from stream metadata. It
 * also sends the Volley requests for the Live365 XML feed, the DfpAd feed and album art to
 * FeedServer, which answers for the hosts each test puts. Results arrive in callbacks, so await
 * idles the main looper and sleeps until an AtomicReference is set.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.stubs.FeedServer;
import com.quavaren.volley.QuavaRenVolley;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MediaDataTest {
	private Application _app;
	private FeedServer _server;
	private RequestQueue _queue;

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		_server = new FeedServer().proxyHttp();
		_queue = QuavaRenVolley.newRequestQueue(_app);
	}

	/**
	 * The queue is stopped before the server closes, so no request is still pending against it.
	 */
	@After
	public void tearDown() {
		_queue.stop();
		_server.close();
	}

	/**
	 * Reaches SongManager's Context constructor by reflection, so each call builds a fresh
	 * instance. The tests then see what a new instance reads back from storage rather than sharing
	 * one.
	 */
	private static SongManager newSongManager(Context context) throws Exception {
		Constructor<SongManager> constructor = SongManager.class.getDeclaredConstructor(Context.class);
		constructor.setAccessible(true);
		return constructor.newInstance(context);
	}

	/**
	 * Builds a TritonAd from a cue-point bundle with type "ad", the given id and a duration of
	 * 30000.
	 */
	private static TritonAd tritonAd(String adId, int stationId) {
		Bundle cuePoint = new Bundle();
		cuePoint.putString("cue_type", "ad");
		cuePoint.putString("ad_id", adId);
		cuePoint.putInt("cue_time_duration", 30000);
		return new TritonAd(cuePoint, "Wallaby FM", stationId);
	}

	/**
	 * Runs at most 500 rounds of idle plus a 10 ms sleep, about 5 s, and returns null if no
	 * callback set the result by then.
	 */
	private <T> T await(AtomicReference<T> result) throws InterruptedException {
		for (int i = 0; i < 500 && result.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result.get();
	}

	@Test
	public void recentPlayedListKeepsNewestFirstSavesAndBroadcasts() throws Exception {
		// Records the scheme-specific part of each broadcast's data URI, which is the playlist
		// key.
		List<String> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
		filter.addDataScheme("quavaren-playlist");
		LocalBroadcastManager.getInstance(_app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getData().getSchemeSpecificPart());
			}
		}, filter);
		SongManager manager = newSongManager(_app);
		Song first = new Song("Artist", "First", null, 7, "Wallaby FM");
		manager.addToPlaylist(7, first);
		// Four adds produce three broadcasts (7, 7, 8) and two items for station 7, so this repeat
		// of the same artist and title is not kept as a new item.
		manager.addToPlaylist(7, new Song("Artist", "First", "http://art", 7, "Wallaby FM"));
		manager.addToPlaylist(7, tritonAd("ad-1", 7));
		// parseFeed reads ad_unit, size and cart from the JSON and files the ad under station 8.
		DfpAd dfpAd = DfpAd.parseFeed("{\"ad_unit\":\"/123/wallaby\",\"size\":\"300x250\",\"cart\":\"C-1\"}", "Other FM", 8);
		manager.addToPlaylist(8, dfpAd);
		// LocalBroadcastManager delivers on the main looper, so idling is needed before the
		// broadcasts list is checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("7", "7", "8"), broadcasts);
		assertEquals(2, manager.getPlaylistItems(7).size());
		// Newest first: the ad, added last, is at index 0.
		assertTrue(manager.getPlaylistItems(7).get(0) instanceof TritonAd);
		// Key 0 yields the items of every station: 2 from station 7 plus 1 from station 8.
		assertEquals(3, manager.getPlaylistItems(0).size());

		// A new instance reads what this one wrote
		List<PlaylistItem> restored = newSongManager(_app).getPlaylistItems("7");
		assertEquals(manager.getPlaylistItems(7), restored);
		// The song sits at index 1, behind the ad, and its by-line survives storage.
		assertEquals(first.getByLine(), ((Song) restored.get(1)).getByLine());

		// Called with key 0, removeEmptyAd still finds the ad in station 8's list; called with a
		// Song, it leaves station 7's two items in place.
		manager.removeEmptyAd(0, dfpAd);
		manager.removeEmptyAd(7, first);
		assertEquals(0, manager.getPlaylistItems(8).size());
		assertEquals(2, manager.getPlaylistItems(7).size());
	}

	@Test
	public void recentPlayedListCapsAt25AndDropsBrokenEntries() throws Exception {
		SongManager manager = newSongManager(_app);
		for (int i = 0; i < 30; i++) {
			// A station name works as the key; 30 songs are added one after another.
			manager.addToPlaylist("Night FM", new Song("Band", "Song " + i, null, 0, "Night FM"));
		}
		// Only 25 are kept, newest first: Song 29 is at index 0, Song 5 is at index 24, and Songs
		// 0 to 4 are dropped.
		assertEquals(25, manager.getPlaylistItems("Night FM").size());
		assertEquals("Song 29", ((Song) manager.getPlaylistItems("Night FM").get(0)).getTitle());
		assertEquals("Song 5", ((Song) manager.getPlaylistItems("Night FM").get(24)).getTitle());

		// Writes a "playlist_item_type":9 field before the first closing brace of the stored JSON,
		// so one entry gets that type. On reload that entry is dropped, leaving 24, and the
		// non-JSON "Broken" key is removed from the preferences.
		String saved = _app.getSharedPreferences("playlist", Context.MODE_PRIVATE).getString("Night FM", null);
		_app.getSharedPreferences("playlist", Context.MODE_PRIVATE).edit()
				.putString("Night FM", saved.replaceFirst("\\}", ",\"playlist_item_type\":9}"))
				.putString("Broken", "not json").commit();
		SongManager restored = newSongManager(_app);
		assertEquals(24, restored.getPlaylistItems("Night FM").size());
		assertFalse(_app.getSharedPreferences("playlist", Context.MODE_PRIVATE).contains("Broken"));
	}

	@Test
	public void playlistItemsRoundTripThroughJsonNewestFirst() throws JSONException {
		Song song = new Song("Artist", "Title", "http://img", 3, "Wallaby FM");
		song.setInfoLink("http://info");
		TritonAd ad = tritonAd("ad-9", 3);
		DfpAd dfpAd = DfpAd.parseFeed("{\"ad_unit\":\"/1/u\"}", "Wallaby FM", 3);
		for (PlaylistItem item : Arrays.<PlaylistItem>asList(song, ad, dfpAd)) {
			// toJsonWithType tags the JSON with the item's type so that fromJson rebuilds the
			// right subclass; equality, hash code and played-at time must all survive.
			PlaylistItem copy = PlaylistItem.fromJson(item.toJsonWithType());
			assertEquals(item, copy);
			assertEquals(item.hashCode(), copy.hashCode());
			assertEquals(item.getPlayedAt(), copy.getPlayedAt());
		}
		// fromJson also turns plain toJson output back into a Song, and the info link is kept.
		assertEquals("http://info", ((Song) PlaylistItem.fromJson(song.toJson())).getInfoLink());

		Song older = new Song("A", "Older", null, 3, "Wallaby FM");
		// "t" holds the played-at time in milliseconds. Setting it 1000 ms after older's makes
		// this copy newer, and the sort puts it first, so the natural order is newest first.
		Song newer = (Song) PlaylistItem.fromJson(new org.json.JSONObject(song.toJson().toString()).put("t", older.getPlayedAt().getTime() + 1000));
		List<PlaylistItem> items = new ArrayList<>(Arrays.asList(older, newer));
		Collections.sort(items);
		assertEquals(Arrays.asList(newer, older), items);
	}

	@Test
	public void songsComeFromMetadataInEitherOrder() {
		// The flag says whether the artist comes before the delimiter. " | " with false reads the
		// title first, and both calls give the same Song.
		Song artistFirst = Song.createFromMetadata("Queen - Bohemian Rhapsody", 1, "Rock", " - ", true);
		assertEquals("Queen", artistFirst.getArtistName());
		assertEquals("Bohemian Rhapsody", artistFirst.getTitle());
		Song titleFirst = Song.createFromMetadata("Bohemian Rhapsody | Queen", 1, "Rock", " | ", false);
		assertEquals("Queen", titleFirst.getArtistName());
		assertEquals("Bohemian Rhapsody", titleFirst.getTitle());
		assertEquals(artistFirst, titleFirst);
		// Without the delimiter, the whole text becomes the title and the artist is an empty
		// string.
		Song titleOnly = Song.createFromMetadata("Station ID", 1, "Rock", " - ", true);
		assertEquals("", titleOnly.getArtistName());
		assertEquals("Station ID", titleOnly.getTitle());
	}

	@Test
	public void live365MetadataIsReadFromItsXml() throws Exception {
		// The art link is the img parameter of visualURL; the XML's &amp; is read as & before the
		// parameter is taken.
		_server.put("feed.live365.test", "/now", "text/xml", "<?xml version=\"1.0\"?><Live365><Playlist>"
				+ "<Refresh>45</Refresh><Title>Song</Title><Artist>Band</Artist>"
				+ "<visualURL>http://x/?size=1&amp;img=http://art/cover.jpg</visualURL></Playlist></Live365>");
		// A Refresh that is not a number falls back to 30. A missing Title gives null, and a
		// visualURL without img gives a null art link.
		_server.put("feed.live365.test", "/odd", "text/xml", "<Live365><Playlist><Refresh>soon</Refresh>"
				+ "<visualURL>http://x/cover.jpg</visualURL></Playlist></Live365>");
		_server.put("feed.live365.test", "/empty", "text/xml", "<Live365></Live365>");
		Live365Metadata metadata = fetchLive365("http://feed.live365.test/now");
		assertEquals(45, metadata.getRefresh());
		assertEquals("Song", metadata.getTitle());
		assertEquals("Band", metadata.getArtist());
		assertEquals("http://art/cover.jpg", metadata.getAlbumArtLink());

		metadata = fetchLive365("http://feed.live365.test/odd");
		assertEquals(30, metadata.getRefresh());
		assertNull(metadata.getTitle());
		assertNull(metadata.getAlbumArtLink());

		// An empty Live365 element yields a null response. It is stored as the text "null" because
		// await treats a null reference as no answer yet; an error would store the error object
		// instead.
		AtomicReference<Object> empty = new AtomicReference<>();
		_queue.add(new Live365Metadata.Live365MetadataRequest("http://feed.live365.test/empty",
				response -> empty.set(response == null ? "null" : response), empty::set));
		assertEquals("null", await(empty));
	}

	private Live365Metadata fetchLive365(String url) throws InterruptedException {
		AtomicReference<Live365Metadata> result = new AtomicReference<>();
		// Any error response fails the test straight away.
		_queue.add(new Live365Metadata.Live365MetadataRequest(url, result::set, error -> { throw new AssertionError(error); }));
		return await(result);
	}

	@Test
	public void dfpFeedAndAlbumArtComeFromTheirServers() throws Exception {
		_server.put("ads.wallaby.test", "/feed", "application/json", "{\"ad_unit\":\"/42/drive\",\"size\":\"320x50\",\"cart\":\"A17\"}");
		_server.put("itunes.apple.com", "/search", "application/json",
				"{\"resultCount\":1,\"results\":[{\"artworkUrl100\":\"http://art.test/queen.jpg\"}]}");
		AtomicReference<String> feed = new AtomicReference<>();
		_queue.add(new StringRequest(Request.Method.GET, "http://ads.wallaby.test/feed", feed::set, null));
		// parseFeed returns null for null input, for text that is not JSON, and for JSON without
		// ad_unit.
		DfpAd ad = DfpAd.parseFeed(await(feed), "Wallaby FM", 2);
		assertEquals(Arrays.asList("/42/drive", "320x50", "A17"), Arrays.asList(ad.getAdUnit(), ad.getSize(), ad.getCart()));
		assertNull(DfpAd.parseFeed(null, "Wallaby FM", 2));
		assertNull(DfpAd.parseFeed("<html>", "Wallaby FM", 2));
		assertNull(DfpAd.parseFeed("{\"size\":\"1x1\"}", "Wallaby FM", 2));

		Song song = new Song("Queen", "Bohemian Rhapsody", null, 2, "Wallaby FM");
		AtomicReference<String> link = new AtomicReference<>();
		// The request searches by artist and title with entity=song and limit=1, and hands on the
		// first result's artworkUrl100. It keeps its song, so a callback can match the link to
		// that song.
		AlbumArtLinkRequest request = new AlbumArtLinkRequest(song, link::set, error -> link.set("error " + error));
		_queue.add(request);
		assertEquals("http://art.test/queen.jpg", await(link));
		assertEquals(song, request.getSong());
		// Spaces in the search term are sent as %20.
		assertTrue(_server.requests.contains("itunes.apple.com/search?term=Queen%20Bohemian%20Rhapsody&entity=song&limit=1"));
	}
}
