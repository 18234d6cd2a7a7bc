/*
 * Starts WebActivity with intent extras and drives it through the WebViewClient and
 * WebChromeClient it put on its WebView, as the page engine would. The tests cover loading a link
 * or inline HTML with bundled settings, and the back, forward, stop and close buttons and how they
 * are drawn. They also cover extra buttons mapped to URLs, capture and match rules that return
 * results to the caller, links handed to other apps or to VideoPlayerActivity, and the full-screen
 * custom view. Each test calls start first, because the helpers read the activity and WebView that
 * start stores.
 */
package com.talvetix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavaren.testing.Drawing;
import com.talvetix.webactivity.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	/**
	 * Set by start and read by the helpers. JUnit creates a new instance of the class for each
	 * test, so these never carry over between tests.
	 */
	private WebActivity _activity;
	private WebView _web;

	/**
	 * Sets the component on the caller's intent, so tests pass only extras. It then keeps the
	 * created activity and its WebView for later calls.
	 */
	private WebActivity start(Intent intent) {
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
				intent.setClass(RuntimeEnvironment.getApplication(), WebActivity.class)).setup();
		_activity = controller.get();
		_web = _activity.findViewById(R.id.browserWeb);
		return _activity;
	}

	private ShadowWebView web() {
		return shadowOf(_web);
	}

	/**
	 * The client the activity installed; calling its callbacks by hand stands in for page events.
	 */
	private WebViewClient client() {
		return web().getWebViewClient();
	}

	@Test
	public void loadsALinkAndItsButtonsDriveTheWebView() {
		Bundle buttons = new Bundle();
		// The buttons bundle maps a URL to a view id; tapping that view later loads the URL.
		buttons.putInt("http://example.org/schedule", R.id.webtop);
		start(new Intent().putExtra("link", "http://example.org/news").putExtra("title", "News").putExtra("buttons", buttons));
		assertEquals("http://example.org/news", web().getLastLoadedUrl());
		assertEquals("News", _activity.getTitle().toString());

		// Only going back is enabled. The back tap therefore reaches goBack once, while the
		// forward tap does nothing because canGoForward stays false.
		web().setCanGoBack(true);
		_activity.findViewById(R.id.butBrowserLeft).performClick();
		assertEquals(1, web().getGoBackInvocations());
		_activity.findViewById(R.id.butBrowserRight).performClick();
		assertEquals(0, web().getGoForwardInvocations());
		// A started page selects the stop button. After the stop tap and the finished page, the
		// back button is selected, as canGoBack is still true.
		client().onPageStarted(_web, "http://example.org/news", null);
		assertTrue(_activity.findViewById(R.id.butBrowserStop).isSelected());
		_activity.findViewById(R.id.butBrowserStop).performClick();
		client().onPageFinished(_web, "http://example.org/news");
		assertTrue(_activity.findViewById(R.id.butBrowserLeft).isSelected());
		_activity.findViewById(R.id.webtop).performClick();
		assertEquals("http://example.org/schedule", web().getLastLoadedUrl());
		// A page that asks for a password is answered, not left loading
		boolean[] cancelled = {false};
		// The anonymous handler only records cancel, so the flag shows that the client answered
		// the request by cancelling it.
		client().onReceivedHttpAuthRequest(_web, new HttpAuthHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, "example.org", "Staff");
		assertTrue(cancelled[0]);

		// The close button finishes with RESULT_OK.
		_activity.findViewById(R.id.butBrowserX).performClick();
		assertTrue(_activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(_activity).getResultCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void toolbarButtonsAndTheirStatesLookApart() {
		// Native graphics mode renders the drawables for real. Each of the three toolbar buttons
		// is sampled unselected and selected, plus the close button once. That makes seven samples
		// in a set that drops duplicates, so a size of seven means no two match.
		start(new Intent().putExtra("link", "http://example.org/news"));
		Set<Integer> colours = new HashSet<>();
		for (int id : new int[] {R.id.butBrowserLeft, R.id.butBrowserRight, R.id.butBrowserStop}) {
			ImageButton button = _activity.findViewById(id);
			button.setSelected(false);
			colours.add(Drawing.centre(button.getDrawable()));
			button.setSelected(true);
			colours.add(Drawing.centre(button.getDrawable()));
		}
		colours.add(Drawing.centre(((ImageButton) _activity.findViewById(R.id.butBrowserX)).getDrawable()));
		assertEquals(7, colours.size());
	}

	@Test
	public void showsInlineHtmlWithTheBundledSettings() {
		// The builder packs WebSettings values into a Bundle passed as the websettings extra, and
		// the activity applies them to its WebView.
		Bundle settings = new WebActivity.WebSettingsBundleBuilder()
				.setBuiltInZoomControls(false)
				.setDisplayZoomControls(false)
				.setLoadWithOverviewMode(true)
				.setUseWideViewPort(true)
				.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
				.build();
		// A link that is markup rather than an address is loaded as data through
		// loadDataWithBaseURL.
		start(new Intent().putExtra("link", "<h1>Contest rules</h1>").putExtra("websettings", settings));
		assertEquals("<h1>Contest rules</h1>", web().getLastLoadDataWithBaseURL().data);
		WebSettings applied = _web.getSettings();
		assertFalse(applied.getBuiltInZoomControls());
		assertTrue(applied.getLoadWithOverviewMode());
		assertTrue(applied.getUseWideViewPort());
		assertEquals(WebSettings.LayoutAlgorithm.SINGLE_COLUMN, applied.getLayoutAlgorithm());
	}

	@Test
	public void capturedAndMatchedUrlsGoBackToTheCaller() {
		start(new Intent().putExtra("link", "http://example.org/login").putExtra("captureUrl", "wallaby://done")
				.putExtra("returnValueKey", "loginUrl"));
		// An ordinary URL returns false, so the WebView loads it itself. A URL that begins with
		// the capture URL, here with a query added, is intercepted. It is returned in full with
		// RESULT_OK under the key named by returnValueKey.
		assertFalse(client().shouldOverrideUrlLoading(_web, "http://example.org/next"));
		assertTrue(client().shouldOverrideUrlLoading(_web, "wallaby://done?code=7"));
		ShadowActivity shadow = shadowOf(_activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("wallaby://done?code=7", shadow.getResultIntent().getStringExtra("loginUrl"));

		// finishOnMatch is checked when a page finishes. A page that does not match leaves the
		// activity open. A page whose URL begins with the match sets result code 75 and returns
		// the full URL under the finishOnMatch key.
		start(new Intent().putExtra("link", "http://example.org/vote").putExtra("finishOnMatch", "http://example.org/thanks"));
		client().onPageFinished(_web, "http://example.org/vote");
		assertFalse(_activity.isFinishing());
		client().onPageFinished(_web, "http://example.org/thanks?id=3");
		assertEquals(75, shadowOf(_activity).getResultCode());
		assertEquals("http://example.org/thanks?id=3", shadowOf(_activity).getResultIntent().getStringExtra("finishOnMatch"));
	}

	@Test
	public void mailPhoneVideoAndAudioLinksStartTheirIntents() throws Exception {
		start(new Intent().putExtra("link", "http://example.org/contact"));
		ShadowActivity shadow = shadowOf(_activity);
		// Mail and dial go out only when something can take them
		assertTrue(client().shouldOverrideUrlLoading(_web, "mailto:studio@example.org?subject=Hi&body=Song%20request"));
		// The mail link still counts as handled and returns true, though no activity is started.
		assertNull(shadow.getNextStartedActivity());
		// Registers one activity for ACTION_SEND with the mail type and one for ACTION_DIAL on the
		// tel scheme, so both intents now resolve.
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addDataType("message/rfc822");
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "Mail"));
		shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "Mail"), mail);
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addDataScheme("tel");
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("phone.app", "Dialer"));
		shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(new ComponentName("phone.app", "Dialer"), dial);

		// The mail address becomes the first EXTRA_EMAIL entry, and the subject query becomes
		// EXTRA_SUBJECT. getNextStartedActivity pops intents in order, so the checks follow the
		// order of the calls.
		client().shouldOverrideUrlLoading(_web, "mailto:studio@example.org?subject=Hi&body=Song%20request");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("studio@example.org", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		client().shouldOverrideUrlLoading(_web, "tel:5551234");
		assertEquals("tel:5551234", shadow.getNextStartedActivity().getDataString());
		// Video links open VideoPlayerActivity with the link as its data, while audio links go out
		// typed audio/mpeg.
		assertTrue(client().shouldOverrideUrlLoading(_web, "http://example.org/clip.mp4"));
		intent = shadow.getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://example.org/clip.mp4", intent.getDataString());
		assertTrue(client().shouldOverrideUrlLoading(_web, "http://example.org/show.mp3"));
		intent = shadow.getNextStartedActivity();
		assertEquals("audio/mpeg", intent.getType());
	}

	@Test
	public void fullScreenCustomViewIsShownAndHidden() {
		start(new Intent().putExtra("link", "http://example.org/video"));
		WebChromeClient chrome = web().getWebChromeClient();
		View video = new View(_activity);
		boolean[] hidden = {false};
		// Showing a custom view reveals the container, sets the full-screen window flag and hides
		// the action bar. The default poster is a real bitmap with a non-zero width.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		View container = _activity.findViewById(R.id.customViewContainer);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertTrue((_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(_activity.getActionBar().isShowing());
		assertTrue(chrome.getDefaultVideoPoster().getWidth() > 0);

		// The first back press hides the custom view, runs its callback and clears full screen
		// without finishing. Only the second back press finishes the activity.
		_activity.onBackPressed();
		assertTrue(hidden[0]);
		assertEquals(View.GONE, container.getVisibility());
		assertEquals(0, (_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertFalse(_activity.isFinishing());
		_activity.onBackPressed();
		assertTrue(_activity.isFinishing());
	}
}
