/*
 * Tests TwitterShareActivity under Robolectric against a local Twitter server. Each test builds
 * the activity from an intent carrying consumer credentials, a callback URL and a message. Login
 * is driven by fetching the authorize page the WebView loaded, reading its redirect and handing
 * that URL to the WebView client, then waiting for the "Posting as" label. Tests share state
 * through the "twitter_share_settings" preferences, where the token is kept, and through the
 * server's tweets and pictureSizes records. Order matters: authorize before postingAs, and server
 * records are read only after the activity finishes.
 */
package com.talvetix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quavaren.stubs.TwitterServer;
import com.quavaren.testing.Waiting;
import com.talvetix.twittershare.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TwitterShareActivityTest {
	/**
	 * Passed as callbackUrl; the cancel case feeds this URL with "?denied=1" and no verifier.
	 */
	private static final String CALLBACK = "wallaby://twitter-callback";
	private TwitterServer _server;

	@Before
	public void setUp() throws Exception {
		_server = TwitterServer.start();
		// Clearing tweets here makes the list and emptiness checks count only this test's posts;
		// pictureSizes is not cleared.
		_server.tweets.clear();
	}

	/**
	 * The message may be null, as in the login-only cases.
	 */
	private static Intent share(String message) {
		return new Intent(RuntimeEnvironment.getApplication(), TwitterShareActivity.class)
				.putExtra("_consumerKey", "key").putExtra("_consumerSecret", "secret")
				.putExtra("callbackUrl", CALLBACK).putExtra("message", message);
	}

	/** What the browser does on the authorize page: follow it to the callback URL. */
	private static void authorize(TwitterShareActivity activity) throws Exception {
		WebView web = activity.findViewById(R.id.twitterWeb);
		// The WebView loads the authorize page asynchronously, so wait until a URL has been loaded
		// before fetching it.
		Waiting.until(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// With redirects off, the 302 and its Location header stay readable instead of being
		// followed.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Handing the redirect target to onPageStarted stands in for the browser starting to load
		// it, which is how the activity sees the callback.
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
	}

	private static String postingAs(TwitterShareActivity activity) {
		TextView postingAs = activity.findViewById(R.id.userTwit);
		// The label is filled only once login completes, so an empty label means not logged in
		// yet.
		Waiting.until(() -> postingAs.getText().length() > 0);
		return postingAs.getText().toString();
	}

	@Test
	public void logsInThroughTheCallbackAndPostsATweet() throws Exception {
		// setup() runs the activity through create, start and resume; with no stored token the
		// login web layout is shown.
		TwitterShareActivity activity = Robolectric.buildActivity(TwitterShareActivity.class, share("Listening to Wallaby FM")).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
		authorize(activity);

		assertEquals("Posting as wallaby_fan", postingAs(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
		activity.findViewById(R.id.butPost).performClick();
		// Posting ends by finishing the activity, so the server is checked only after that.
		Waiting.until(activity::isFinishing);
		assertEquals("[Listening to Wallaby FM]", _server.tweets.toString());
		assertEquals(activity.getString(R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result intent reports login state in isLoggedIn.
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", false));

		// A share with a picture posts the picture with the text
		File picture = File.createTempFile("cover", ".png");
		// 256 bytes holding 0 to 255; pictureSizes must record all 256 for the text "Cover art".
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		Files.write(picture.toPath(), bytes);
		activity = Robolectric.buildActivity(TwitterShareActivity.class, share("Cover art").putExtra("mediaUri", Uri.fromFile(picture))).setup().get();
		// The token stored by the first post logs this activity in; wait for the label before
		// posting.
		postingAs(activity);
		activity.findViewById(R.id.butPost).performClick();
		Waiting.until(activity::isFinishing);
		assertEquals(activity.getString(R.string.share_twitter_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(Integer.valueOf(256), _server.pictureSizes.get("Cover art"));
	}

	@Test
	public void storedTokenIsReusedAndLongTweetsAreRefused() throws Exception {
		TwitterShareActivity first = Robolectric.buildActivity(TwitterShareActivity.class, share("hi")).setup().get();
		authorize(first);
		postingAs(first);

		// 141 'a' characters: the '\0' chars of a new array are replaced; the activity refuses
		// this with an alert instead of posting.
		String tooLong = new String(new char[141]).replace('\0', 'a');
		TwitterShareActivity activity = Robolectric.buildActivity(TwitterShareActivity.class, share(tooLong)).setup().get();
		// The token stored by the first activity skips the web login.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
		assertEquals("Posting as wallaby_fan", postingAs(activity));
		activity.findViewById(R.id.butPost).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(_server.tweets.isEmpty());

		// Switching user forgets the token and logs in again
		activity.findViewById(R.id.switchUser).performClick();
		// Switching user empties the stored token.
		assertEquals("", activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).getString("token", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.twitterWebLayout).getVisibility());
		activity.findViewById(R.id.twitterDone).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		// The default true means this check passes only if isLoggedIn is explicitly false.
		assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", true));
	}

	@Test
	public void loginOnlyFinishesOnceLoggedIn() throws Exception {
		// loginOnly with no message shows the login title instead of a share screen.
		TwitterShareActivity activity = Robolectric.buildActivity(TwitterShareActivity.class, share(null).putExtra("loginOnly", true)).setup().get();
		assertEquals(activity.getString(R.string.share_twitter_login_title), activity.getTitle().toString());
		authorize(activity);
		Waiting.until(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isLoggedIn", false));
		assertFalse(activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).getString("token", "").isEmpty());

		// Logged in already: login-only finishes at once
		activity = Robolectric.buildActivity(TwitterShareActivity.class, share(null).putExtra("loginOnly", true)).setup().get();
		// With a token stored, the activity finishes during setup without showing the login.
		assertTrue(activity.isFinishing());

		// A callback without a verifier cancels
		activity.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).edit().clear().commit();
		TwitterShareActivity cancelled = Robolectric.buildActivity(TwitterShareActivity.class, share("x")).setup().get();
		WebView web = cancelled.findViewById(R.id.twitterWeb);
		shadowOf(web).getWebViewClient().onPageStarted(web, CALLBACK + "?denied=1", null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
