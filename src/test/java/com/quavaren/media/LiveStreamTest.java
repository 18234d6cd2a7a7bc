/*
 * Drives MediaService through live-stream playback under Robolectric. Each test starts the service
 * with a static command or a PlayStreamCommandBuilder, hands the queued start intents to it with
 * MediaServiceHost.deliver, then waits on the local broadcasts it sends, such as BUFFERING,
 * PLAYING, NEW_SONG and STOPPED. IcyServer serves the stream, and a test changes its title with
 * setTitle. FeedServer, set up with proxyHttp, answers the HTTP requests for the hosts a test
 * registers with put, and records each request in requests. Delayed behaviour such as feed polling
 * and the wait for a network only happens when the main looper is advanced with idleFor, so tests
 * deliver before awaiting and idle before expecting a timed effect.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quavaren.stubs.FeedServer;
import com.quavaren.stubs.IcyServer;
import com.quavaren.testing.Waiting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
	private IcyServer _icy;
	private FeedServer _feeds;
	private MediaServiceHost _host;

	/**
	 * Registers a default artwork-search answer on /search, so any song gets cover.jpg unless a
	 * test puts a more specific entry.
	 */
	@Before
	public void setUp() throws Exception {
		_icy = new IcyServer();
		_feeds = new FeedServer().proxyHttp();
		_feeds.put("itunes.apple.com", "/search", "application/json",
				"{\"results\":[{\"artworkUrl100\":\"http://art.test/cover.jpg\"}]}");
		// The host registers its receiver when it is built, before any command is sent, so no
		// broadcast from the service is missed.
		_host = new MediaServiceHost();
	}

	/**
	 * The service is destroyed first, while the servers it streams from and looks up are still
	 * open.
	 */
	@After
	public void tearDown() {
		_host.destroy();
		_icy.close();
		_feeds.close();
	}

	@Test
	public void playsALiveStreamAndTurnsItsMetadataIntoSongs() throws Exception {
		// This entry carries the query text of the second song's search, and the test expects it
		// to be chosen over the default /search answer.
		_feeds.put("itunes.apple.com", "/search?term=David Bowie Heroes", "application/json",
				"{\"results\":[{\"artworkUrl100\":\"http://art.test/heroes.jpg\"}]}");
		// Passing " - " with true to playStream below puts the artist before the delimiter: "Queen
		// - Bohemian Rhapsody" gives artist Queen and title Bohemian Rhapsody. The stream id 101
		// becomes the song's playlist key.
		_icy.setTitle("/wallaby", "Queen - Bohemian Rhapsody");
		// playStream only queues a start intent; nothing reaches the service until deliver hands
		// it over and returns the instance.
		MediaService.playStream(_host.app, Uri.parse(_icy.getUrl() + "/wallaby"), 101, "Wallaby FM", null,
				" - ", true, null, null, null);
		MediaService service = _host.deliver();

		// BUFFERING comes before PLAYING. await removes each intent it takes, so a second await
		// for the same action needs a new broadcast.
		_host.await("BUFFERING");
		Intent playing = _host.await("PLAYING");
		assertEquals("Wallaby FM", playing.getStringExtra("com.quavaren.media.STREAM_NAME"));
		assertTrue(service.isPlaying());
		MediaControllerCompat controller = new MediaControllerCompat(_host.app, service.getSessionToken());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
		// Masks the actions bitmask so the check holds whatever other actions the state also
		// offers.
		assertEquals(PlaybackStateCompat.ACTION_STOP, controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_STOP);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);

		// The predicate skips NEW_SONG broadcasts with no song extra; the rules test shows that
		// cleared metadata sends such broadcasts.
		Intent newSong = _host.await("NEW_SONG", intent -> intent.getParcelableExtra("com.quavaren.media.SONG") != null);
		Song song = newSong.getParcelableExtra("com.quavaren.media.SONG");
		assertEquals("Queen", song.getArtistName());
		assertEquals("Bohemian Rhapsody", song.getTitle());
		assertEquals("http://art.test/cover.jpg", song.getImageLink());
		// The same song heads the recent-played list for stream id 101.
		assertEquals(song, SongManager.getInstance(_host.app).getPlaylistItems(101).get(0));
		// Each song gets the art its search finds
		_icy.setTitle("/wallaby", "David Bowie - Heroes");
		// The second title gets heroes.jpg from its own entry, so a fresh artwork search runs for
		// each new song.
		assertEquals("http://art.test/heroes.jpg", _host.await("NEW_SONG", intent -> intent.getParcelableExtra("com.quavaren.media.SONG") != null)
				.<Song>getParcelableExtra("com.quavaren.media.SONG").getImageLink());

		// Stopping also goes through a start intent, so it needs its own deliver.
		MediaService.stop(_host.app);
		_host.deliver();
		_host.await("STOPPED");
		// The controller built while playing follows the session into the stopped state.
		assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
	}

	/**
	 * Returns the song of the next NEW_SONG broadcast, or null when that broadcast cleared the
	 * song.
	 */
	private Song nextSong() {
		return _host.await("NEW_SONG").getParcelableExtra("com.quavaren.media.SONG");
	}

	@Test
	public void metadataRulesDecideTheSongs() {
		// setMetadataDelimiter(" - ", false) puts the title first. The require list limits songs
		// to metadata whose type part is MUSIC or SONG, and album art loading is off, so no
		// artwork search runs.
		new MediaService.PlayStreamCommandBuilder(_host.app, Uri.parse(_icy.getUrl() + "/rules"), "Rules FM")
				.setStreamId(102)
				.setMetadataDelimiter(" - ", false)
				.setMetaRequireList(new String[] {"MUSIC", "SONG"})
				.setLoadAlbumArt(false)
				.execute();
		_host.deliver();
		_host.await("PLAYING");

		// Tilde parts, URL decoding, title first
		_icy.setTitle("/rules", "Mrs+Robinson~Simon+%26+Garfunkel~MUSIC~");
		// Traced through: "Mrs+Robinson" decodes to title "Mrs Robinson", and
		// "Simon+%26+Garfunkel" decodes to artist "Simon & Garfunkel".
		Song song = nextSong();
		assertEquals("Simon & Garfunkel", song.getArtistName());
		assertEquals("Mrs Robinson", song.getTitle());
		// Metadata the require list does not name, and break markers, clear the song
		_icy.setTitle("/rules", "Station ID~Wallaby~SWEEPER~");
		// SWEEPER is not on the require list, so the broadcast carries no song.
		assertNull(nextSong());
		_icy.setTitle("/rules", "Imagine~John Lennon~SONG~");
		assertEquals("John Lennon", nextSong().getArtistName());
		// The type MUSIC is allowed, yet a title starting with the BREAK marker still clears the
		// song.
		_icy.setTitle("/rules", "BREAK - 30~Ad~MUSIC~");
		assertNull(nextSong());
		// Only the two accepted songs, Mrs Robinson and Imagine, reach list 102; cleared metadata
		// adds nothing.
		assertEquals(2, SongManager.getInstance(_host.app).getPlaylistItems(102).size());
	}

	@Test
	public void tuneGenieGivesTheInfoLinkAndArtwork() {
		// An empty artwork search leaves the track lookup as the only source of art.
		_feeds.put("itunes.apple.com", "/search", "application/json", "{\"results\":[]}");
		_feeds.put("api.tunegenie.com", "/v1/brand/nowplaying/", "application/json", "{\"meta\":{\"base_url\":\"http://wallaby.tunegenie.com\"},"
				+ "\"response\":[{\"artist\":\"Queen\",\"song\":\"Bohemian Rhapsody\",\"songlink\":\"/queen/bohemian/\",\"sslg\":\"s-1\",\"aslg\":\"a-1\"}]}");
		_feeds.put("api.tunegenie.com", "/v1/music/track/", "application/json", "{\"response\":{\"artwork\":\"http://tg.test/queen.jpg\"}}");
		_icy.setTitle("/tg", "Queen - Bohemian Rhapsody");
		new MediaService.PlayStreamCommandBuilder(_host.app, Uri.parse(_icy.getUrl() + "/tg"), "TG FM")
				.setStreamId(103)
				.setTuneGenieLink("http://api.tunegenie.com/v1/brand/nowplaying/?apiid=key&b=wallaby")
				.execute();
		_host.deliver();
		Song song = nextSong();
		assertEquals("http://wallaby.tunegenie.com/mx/queen/bohemian/", song.getInfoLink());
		assertEquals("http://tg.test/queen.jpg", song.getImageLink());
		// The track lookup keeps the query of the nowplaying link (apiid, b) and adds the sslg and
		// aslg of the matching entry.
		assertTrue(_feeds.requests.contains("api.tunegenie.com/v1/music/track/?apiid=key&b=wallaby&sslg=s-1&aslg=a-1"));
	}

	@Test
	public void live365StreamsPollTheirFeedAtItsRefresh() {
		// Template for the feed: refresh seconds, title, and a visualURL whose img parameter holds
		// the art link that the song takes.
		String feed = "<Live365><Playlist><Refresh>%d</Refresh><Title>%s</Title><Artist>Band</Artist>"
				+ "<visualURL>http://x/?img=http://art.test/%s.jpg</visualURL></Playlist></Live365>";
		_feeds.put("www.live365.com", "/pls/front", "text/xml", String.format(Locale.US, feed, 5, "First", "first"));
		MediaService.playStream(_host.app, Uri.parse(_icy.getUrl() + "/live365.com/wallaby"), 104, "Live365 FM", null,
				" - ", true, null, null, null);
		_host.deliver();
		Song first = nextSong();
		assertEquals("First", first.getTitle());
		assertEquals("http://art.test/first.jpg", first.getImageLink());
		// get(0) checks that the feed fetch was the first request FeedServer saw.
		assertTrue(_feeds.requests.get(0).endsWith("handle=wallaby&maxEntries=1"));

		_feeds.put("www.live365.com", "/pls/front", "text/xml", String.format(Locale.US, feed, 5, "Second", "second"));
		// With Refresh 5, no second fetch has run after 4 s. One more second reaches 5 s, the poll
		// runs, and the changed feed yields the Second song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, _feeds.requests.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Second", nextSong().getTitle());
	}

	@Test
	public void nielsenMeasuresLiveListening() {
		// The last two arguments are the measuring SDK's config JSON and the metadata JSON; the
		// calls made with them show up as log messages under the AppSdk tag.
		MediaService.playStream(_host.app, Uri.parse(_icy.getUrl() + "/measured"), 105, "Measured FM", null,
				" - ", true, null, "{\"appid\":\"T-APP\"}", "{\"assetid\":\"wallaby-fm\"}");
		_host.deliver();
		_host.await("PLAYING");
		// Waits for a playhead report so that stop comes after measuring has started.
		Waiting.until(() -> nielsen().stream().anyMatch(message -> message.startsWith("setPlayheadPosition")));
		MediaService.stop(_host.app);
		_host.deliver();
		_host.await("STOPPED");
		// Destroying the service is what makes the close call appear in the log.
		_host.destroy();
		Waiting.until(() -> nielsen().contains("close"));
		List<String> calls = nielsen();
		// Order matters: created with the config, then play with the stream name as channelName,
		// then loadMetadata with the metadata JSON.
		assertEquals("created: {\"appid\":\"T-APP\"}", calls.get(0));
		assertEquals("play: {\"channelName\":\"Measured FM\"}", calls.get(1));
		assertEquals("loadMetadata: {\"assetid\":\"wallaby-fm\"}", calls.get(2));
		assertTrue(calls.contains("stop"));
	}

	/**
	 * Collects every message logged under the AppSdk tag, in logging order.
	 */
	private static List<String> nielsen() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppSdk")) {
			calls.add(item.msg);
		}
		return calls;
	}

	@Test
	public void initializeOnlyWaitsForAPlayCommand() {
		// An initialize-only command records the stream URL without playing. resume then starts
		// nothing, while restart plays.
		_host.app.startService(new MediaService.PlayStreamCommandBuilder(_host.app, Uri.parse(_icy.getUrl() + "/later"), "Later FM")
				.setInitializeOnly(true).build());
		MediaService service = _host.deliver();
		assertEquals(_icy.getUrl() + "/later", service.getStreamUrl());
		MediaService.resume(_host.app);
		_host.deliver();
		// actions lists only the broadcasts not yet taken by await, so any PLAYING here would have
		// come after resume.
		assertFalse(_host.actions().contains("PLAYING"));
		MediaService.restart(_host.app);
		_host.deliver();
		_host.await("PLAYING");
	}

	@Test
	public void aCommandSentFromTheBackgroundBringsTheServiceToTheForeground() {
		// The system refuses a plain start while the app is in the background
		Context background = new ContextWrapper(_host.app) {
			@Override
			public ComponentName startService(Intent service) {
				throw new IllegalStateException("app is in background");
			}
		};
		// The wrapped context throws on startService, yet deliver still finds a start intent, so
		// the stop reached the service by another start call. Idling the looper lets the service
		// post its foreground notification.
		MediaService.stop(background);
		MediaService service = _host.deliver();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void liveM3uPlaysItsStreamAndABadOneStopsWithAnError() {
		// live.m3u holds a header line and then the stream URL. bad.m3u holds a line that is not a
		// URL, and that playlist ends in STOPPED with WAS_ERROR set.
		_feeds.put("radio.test", "/live.m3u", "audio/x-mpegurl", "#EXTM3U\n" + _icy.getUrl() + "/koala?type=mp3\n");
		_feeds.put("radio.test", "/bad.m3u", "audio/x-mpegurl", "koala radio stream\n");
		MediaService.playStream(_host.app, Uri.parse("http://radio.test/live.m3u"), 107, "Koala FM", null, " - ", true, null, null, null);
		_host.deliver();
		_host.await("PLAYING");
		// A second playStream on the running service switches it to the new stream.
		MediaService.playStream(_host.app, Uri.parse("http://radio.test/bad.m3u"), 108, "Bad FM", null, " - ", true, null, null, null);
		_host.deliver();
		_host.await("STOPPED", intent -> intent.getBooleanExtra("com.quavaren.media.WAS_ERROR", false));
	}

	@Test
	public void noisyAudioAndNetworkChangesStopOrRestartTheStream() {
		MediaService.playStream(_host.app, Uri.parse(_icy.getUrl() + "/net"), 106, "Net FM", null, " - ", true, null, null, null);
		_host.deliver();
		_host.await("PLAYING");

		// A new network: the stream restarts on it
		_host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The restart after a connectivity change is posted for later, so the looper is idled
		// before PLAYING arrives.
		_host.await("BUFFERING");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		_host.await("PLAYING");

		// No network: no stop is told while it waits, and a network within 10 s restarts the stream
		ConnectivityManager connectivity = (ConnectivityManager) _host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network stands for no network. The broadcast list is cleared so that
		// actions only sees what follows.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		_host.broadcasts.clear();
		_host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		_host.await("BUFFERING");
		// 3 s is well within the 10 s wait, so the returning network restarts the stream without a
		// stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		_host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		_host.await("PLAYING");
		assertFalse(_host.actions().contains("STOPPED"));
		// Stopped once 10 s pass with no network
		shadowOf(connectivity).setActiveNetworkInfo(null);
		_host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		_host.await("BUFFERING");
		assertFalse(_host.actions().contains("STOPPED"));
		// Advancing the full 10 s with no network ends the wait in STOPPED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		_host.await("STOPPED");

		// restart plays again after a stop. Noisy audio then stops a live stream, whereas
		// PodcastTest shows that it pauses a podcast.
		MediaService.restart(_host.app);
		_host.deliver();
		_host.await("PLAYING");
		_host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		_host.await("STOPPED");
	}
}
