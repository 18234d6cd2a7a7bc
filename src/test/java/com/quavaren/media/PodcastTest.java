/*
 * Drives MediaService through on-demand playback under Robolectric. It covers podcasts reached
 * through a .pls or .m3u playlist or a direct link, the PlayQueue moved by media keys and
 * autoplay, and the inputs that pause or resume playback: keys, audio focus, noisy audio, session
 * transport controls, notification buttons and an error command. ShadowMediaPlayer is told the
 * length of each episode, and play advances the main looper so that playback reaches seek
 * positions and ends. The class's @Config installs MediaServiceHost.SessionTransportControls, so a
 * MediaControllerCompat's transport controls reach the service's session.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;

import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;
import com.quavaren.stubs.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaServiceHost.SessionTransportControls.class)
public class PodcastTest {
	private FeedServer _feeds;
	private MediaServiceHost _host;

	@Before
	public void setUp() throws Exception {
		_feeds = new FeedServer().proxyHttp();
		_host = new MediaServiceHost();
		// The device's media player knows these episodes: a minute each
		for (String episode : new String[] {"one", "two", "three"}) {
			// MediaInfo takes a duration of 60 000 ms and a preparation delay of 0, so each
			// episode is ready as soon as it is set.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://podcasts.test/" + episode + ".mp3"),
					new ShadowMediaPlayer.MediaInfo(60_000, 0));
		}
	}

	@After
	public void tearDown() {
		_host.destroy();
		_feeds.close();
	}

	/**
	 * Advances main-looper time, which is also how far the shadow media player plays.
	 */
	private static void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsAPodcastFromItsPlaylistWithPauseResumeSeekAndCompletion() {
		// The service plays the single File1 entry and keeps the .pls link as the original stream
		// URL.
		_feeds.put("podcasts.test", "/show.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://podcasts.test/one.mp3\n");
		MediaService.playPodcast(_host.app, Uri.parse("http://podcasts.test/show.pls"), "Morning Show");
		MediaService service = _host.deliver();
		_host.await("PLAYING");
		assertEquals("http://podcasts.test/one.mp3", service.getStreamUrl());
		assertEquals("http://podcasts.test/show.pls", service.getOriginalStreamUrl());
		// The duration comes from the media info registered in setUp.
		assertEquals(60_000, service.getDuration());

		MediaService.pause(_host.app);
		_host.deliver();
		_host.await("PAUSED");
		assertTrue(service.isPaused());
		// Seeking while paused means resume starts at 30 000 ms; the position check allows 100 ms
		// either way.
		service.seekTo(30_000);
		MediaService.resume(_host.app);
		_host.deliver();
		_host.await("PLAYING");
		assertEquals(30_000, service.getCurrentPosition(), 100);

		// 31 s after resuming at 30 s passes the 60 s end, so STOPPED carries WAS_COMPLETED.
		play(31_000);
		Intent stopped = _host.await("STOPPED");
		assertTrue(stopped.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
	}

	@Test
	public void m3uPlaylistsResolveToTheirFirstEntry() {
		// Comment lines starting with # are passed over, and the first URL is the one played.
		_feeds.put("podcasts.test", "/show.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Two\nhttp://podcasts.test/two.mp3\n");
		MediaService.playPodcast(_host.app, Uri.parse("http://podcasts.test/show.m3u"), "Evening Show");
		MediaService service = _host.deliver();
		_host.await("PLAYING");
		assertEquals("http://podcasts.test/two.mp3", service.getStreamUrl());
	}

	private static KeyEvent key(int code) {
		return new KeyEvent(KeyEvent.ACTION_DOWN, code);
	}

	@Test
	public void queuePlaysOnByMediaKeysAndAutoplay() {
		// Three one-minute episodes; each PLAYING broadcast carries the queue position now
		// playing.
		PlayQueue.getInstance().setItems(0, Arrays.<QueueItem>asList(
				new SimpleQueueItem("http://podcasts.test/one.mp3", "One", null),
				new SimpleQueueItem("http://podcasts.test/two.mp3", "Two", null),
				new SimpleQueueItem("http://podcasts.test/three.mp3", "Three", null)));
		MediaService.playQueue(_host.app);
		MediaService service = _host.deliver();
		assertEquals(0, _host.await("PLAYING").getIntExtra("com.quavaren.media.QUEUE_POSITION", -1));

		// MediaButtonReceiver passes the next key on to the service, moving to position 1; the
		// previous key, handed straight to the service, returns to 0.
		new MediaButtonReceiver().onReceive(_host.app, new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.KEYCODE_MEDIA_NEXT)));
		assertEquals(1, _host.await("PLAYING").getIntExtra("com.quavaren.media.QUEUE_POSITION", -1));
		service.handleMediaKey(key(KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		assertEquals(0, _host.await("PLAYING").getIntExtra("com.quavaren.media.QUEUE_POSITION", -1));

		// With autoplay, the end of an episode plays the next
		play(61_000);
		// 61 s passes the end of the episode at position 0, and autoplay moves on to position 1.
		assertEquals(1, _host.await("PLAYING").getIntExtra("com.quavaren.media.QUEUE_POSITION", -1));

		// Autoplay off is kept and broadcast; then the end of an episode stops
		_host.app.startService(new Intent("com.quavaren.media.QUEUE_AUTOPLAY_OFF", null, _host.app, MediaService.class));
		_host.deliver();
		_host.await("QUEUE_AUTOPLAY_OFF");
		assertFalse(_host.app.getSharedPreferences(MediaService.class.getName(), 0).getBoolean("queue_autoplay", true));
		// With autoplay off, the end of the episode stops with WAS_COMPLETED instead of moving on.
		play(61_000);
		assertTrue(_host.await("STOPPED").getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false));
		MediaService.queueAutoplayOn(_host.app);
		_host.deliver();
		_host.await("QUEUE_AUTOPLAY_ON");
	}

	@Test
	public void keysFocusAndNotificationActionsControlPlayback() throws Exception {
		MediaService.playPodcast(_host.app, Uri.parse("http://podcasts.test/one.mp3"), "One");
		MediaService service = _host.deliver();
		_host.await("PLAYING");
		// Before anything is known of the episode, the notification names the app and can be drawn
		Notification placeholder = shadowOf(service).getLastForegroundNotification();
		assertEquals("Wallaby", placeholder.extras.getString(Notification.EXTRA_TITLE));
		// Rebuilds the placeholder and creates its content view, which checks that the
		// notification can be drawn.
		Notification.Builder.recoverBuilder(_host.app, placeholder).createContentView();

		// Play/pause key and the play key
		service.handleMediaKey(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
		_host.await("PAUSED");
		service.handleMediaKey(key(KeyEvent.KEYCODE_MEDIA_PLAY));
		_host.await("PLAYING");
		// A key-up of the pause key returns false and leaves playback as it is.
		assertFalse(service.handleMediaKey(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));

		// Another app takes the audio for a while, then gives it back
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		_host.await("PAUSED");
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		_host.await("PLAYING");
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// Headphones pulled: a podcast pauses
		_host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		_host.await("PAUSED");

		// The media session's controls
		MediaControllerCompat controller = new MediaControllerCompat(_host.app, service.getSessionToken());
		controller.getTransportControls().play();
		_host.await("PLAYING");
		// The session's stop pauses a podcast rather than stopping it.
		controller.getTransportControls().stop();
		_host.await("PAUSED");

		// The notification's buttons, once it shows what plays
		_host.forwardMetadata("One");
		controller.getTransportControls().play();
		_host.await("PLAYING");
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Pause", notification.actions[0].title.toString());
		// The PAUSE and PLAY broadcasts, limited to the app's package, act as the notification's
		// buttons.
		_host.app.sendBroadcast(new Intent("com.quavaren.media.PAUSE").setPackage(_host.app.getPackageName()));
		_host.await("PAUSED");
		_host.app.sendBroadcast(new Intent("com.quavaren.media.PLAY").setPackage(_host.app.getPackageName()));
		_host.await("PLAYING");
		// However often the notification was refreshed, its buttons are heard once
		assertEquals(1, shadowOf(_host.app).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.getBroadcastReceiver() instanceof MediaNotificationManager).count());
		// A permanent loss of focus also pauses a podcast.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		_host.await("PAUSED");

		// An error from the app pauses a podcast
		MediaService.error(_host.app, "Lost the feed");
		_host.deliver();
		assertTrue(service.isPaused());
	}
}
