/*
 * Drives VideoPlayerActivity under Robolectric. Each test starts the activity with an intent, then
 * calls the listeners the activity put on its video view by hand, playing the part of the device's
 * media player. The first test follows one playback through preparing, buffering and completion.
 * The second covers the optional button and the two error outcomes. The third points the activity
 * at a stub ad server and checks which media file of the VAST answer it plays. The visibility of
 * the progress container and whether the activity is finishing are what the tests observe.
 */
package com.talvetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.quavaren.stubs.FeedServer;
import com.quavaren.testing.Waiting;
import com.quavaren.video.SimpleVideoPlayer;
import com.talvetix.webactivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
	/**
	 * Runs the full create, start and resume sequence through setup, so the activity's views and
	 * listeners exist before any assertion.
	 */
	private VideoPlayerActivity start(Intent intent) {
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
	}

	/**
	 * Builds an ACTION_VIEW intent whose data is the video address and whose component is the
	 * player activity.
	 */
	private static Intent video(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url), RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
	}

	@Test
	public void playsTheVideoAndClosesWhenItEnds() throws Exception {
		VideoPlayerActivity activity = start(video("http://example.org/interview.mp4"));
		ShadowVideoView player = shadowOf((SimpleVideoPlayer) activity.findViewById(R.id.videoView));
		View progress = activity.findViewById(R.id.progressContainer);
		assertEquals("http://example.org/interview.mp4", player.getVideoURIString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// No button-text extra is given here, so the button stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.videoButton).getVisibility());

		// The device: a media player prepared with the video
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player.getVideoURIString()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
		// The media info registered just above gives the shadow player a 60 000 ms duration and no
		// preparation delay for this source. Without it the shadow could not prepare the source.
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(player.getVideoURIString());
		mediaPlayer.prepare();
		// The activity is handed the prepared player; it hides the progress view and starts that
		// player.
		player.getOnPreparedListener().onPrepared(mediaPlayer);
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(mediaPlayer.isPlaying());
		// The buffering start and end info codes turn the progress container back on and then off
		// again.
		activity.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(View.VISIBLE, progress.getVisibility());
		activity.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertEquals(View.GONE, progress.getVisibility());
		// Completion alone finishes the activity.
		player.getOnCompletionListener().onCompletion(mediaPlayer);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buttonReturnsFirstUserAndErrorsToastOrClose() {
		// With a button-text extra the button shows that label, and tapping it sets
		// RESULT_FIRST_USER and finishes.
		VideoPlayerActivity activity = start(video("http://example.org/promo.mp4").putExtra("com.talvetix.BUTTON_TEXT", "Enter contest"));
		Button button = activity.findViewById(R.id.videoButton);
		assertEquals("Enter contest", button.getText().toString());
		button.performClick();
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		activity = start(video("http://example.org/broken.mp4"));
		// The error arrives with a null player. Without the close-on-error extra, the activity
		// shows the playback-error toast and stays open.
		shadowOf((SimpleVideoPlayer) activity.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
		assertEquals(activity.getString(R.string.video_player_error_during_playback), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The same error with the close-on-error extra set to true finishes the activity instead
		// of toasting.
		activity = start(video("http://example.org/broken.mp4").putExtra("com.talvetix.CLOSE_ON_ERROR", true));
		shadowOf((SimpleVideoPlayer) activity.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dfpAdPlaysTheVastMediaFileThenCloses() throws Exception {
		// Try-with-resources closes the stub server even when an assertion fails. The put call
		// registers the VAST body for the ad host's /vast path.
		try (FeedServer adServer = new FeedServer().proxyHttp()) {
			adServer.put("ads.wallaby.test", "/vast", "application/xml", "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative>"
					+ "<Linear><MediaFiles><MediaFile type=\"video/mp4\"><![CDATA[http://ads.wallaby.test/spot.mp4]]></MediaFile>"
					+ "<MediaFile type=\"video/webm\">http://ads.wallaby.test/spot.webm</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
			VideoPlayerActivity activity = start(VideoPlayerActivity.createDfpVideoIntent(RuntimeEnvironment.getApplication(), "http://ads.wallaby.test/vast?iu=/42/drive"));
			ShadowVideoView player = shadowOf((SimpleVideoPlayer) activity.findViewById(R.id.videoView));
			// The video address is set only after the ad tag has been fetched and parsed, so the
			// test waits for it instead of asserting at once.
			Waiting.until(() -> player.getVideoURIString() != null);
			// The first of its media files
			assertEquals("http://ads.wallaby.test/spot.mp4", player.getVideoURIString());
			// The request log shows that the ad tag was fetched with its query intact.
			assertTrue(adServer.requests.contains("ads.wallaby.test/vast?iu=/42/drive"));

			// Preparing starts the view, which the shadow reports as START, and hides the progress
			// container.
			player.getOnPreparedListener().onPrepared(new MediaPlayer());
			assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
			assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
			// Back is ignored while the ad plays; only completion closes the player.
			activity.onBackPressed();
			assertFalse(activity.isFinishing());
			player.getOnCompletionListener().onCompletion(null);
			assertTrue(activity.isFinishing());

			// An ad tag without an ad closes the player
			activity = start(VideoPlayerActivity.createDfpVideoIntent(RuntimeEnvironment.getApplication(), "http://ads.wallaby.test/none"));
			VideoPlayerActivity closing = activity;
			// No body is registered for this path. Closing follows the fetch, so the test waits
			// rather than checking straight away.
			Waiting.until(closing::isFinishing);
		}
	}
}
