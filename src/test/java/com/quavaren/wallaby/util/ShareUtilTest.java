/*
 * Tests ShareUtil on a plain AppCompatActivity. shareItem shows a list dialog tagged "list"; tests
 * read its rows, click one and then inspect the next started intent or an alert tagged "alert".
 * handle registers a fake activity with the shadow package manager so SMS, mail or browser intents
 * can resolve. Story is a fixed Shareable whose browsability and subject vary between tests, and a
 * Twitter object built from JSON supplies the consumer key, secret and callback passed to
 * TwitterShareActivity.
 */
package com.quavaren.wallaby.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.Shareable;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
	private AppCompatActivity _activity;
	/**
	 * The shadow records started activities; getNextStartedActivity removes each intent as it
	 * returns it, or returns null when none is left.
	 */
	private ShadowActivity _shadow;

	/** A content item of the app, as the caller supplies it. */
	static class Story implements Shareable {
		/**
		 * A browsable story adds the Web Browser row; a null subject makes ShareUtil use its own
		 * default.
		 */
		private final boolean _browsable;
		private final String _subject;

		Story(boolean browsable, String subject) {
			_browsable = browsable;
			_subject = subject;
		}

		@Override public boolean isBrowsable() { return _browsable; }
		@Override public String getLink() { return "http://wallaby.example/story/1"; }
		@Override public String getShortMessage() { return "Big win"; }
		@Override public String getFullMessage() { return "Big win for the home team"; }
		@Override public String getSubject() { return _subject; }
	}

	@Before
	public void setUp() {
		_activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		_shadow = shadowOf(_activity);
	}

	private static Twitter twitter() {
		return new Twitter(new JsonParser().parse("{\"consumer_key\":\"k\",\"consumer_secret\":\"s\",\"callback_url\":\"wallaby://cb\"}").getAsJsonObject());
	}

	/**
	 * shareItem only commits the dialog fragment, so the looper runs before it is looked up.
	 */
	private ListView options() {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment list = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("list");
		return ((AlertDialog) list.getDialog()).getListView();
	}

	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i));
		}
		return rows;
	}

	private void choose(int row) {
		shadowOf(options()).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The filter needs CATEGORY_DEFAULT so implicit intents match; ACTION_SEND also gets a
	 * text/plain type.
	 */
	private void handle(String action, String scheme) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		if (Intent.ACTION_SEND.equals(action)) {
			filter.addDataType("text/plain");
		}
		// Naming the component after the scheme keeps each registration a separate activity.
		ComponentName app = new ComponentName("some.app", scheme);
		shadowOf(_activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(_activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	@Test
	public void sharesByTwitterAndEmail() throws Exception {
		ShareUtil share = new ShareUtil(_activity, twitter());
		share.shareItem(new Story(true, null));
		assertEquals(Arrays.asList("Facebook", "Twitter", "Email", "Text Message", "Web Browser"), rows(options()));
		choose(1);
		// The tweet joins the short message, the link and "via Wallaby", and carries the Twitter
		// keys as extras.
		Intent tweet = _shadow.getNextStartedActivity();
		assertEquals(TwitterShareActivity.class.getName(), tweet.getComponent().getClassName());
		assertEquals("Big win http://wallaby.example/story/1 via Wallaby", tweet.getStringExtra("message"));
		assertEquals(Arrays.asList("k", "s", "wallaby://cb"), Arrays.asList(tweet.getStringExtra("_consumerKey"),
				tweet.getStringExtra("_consumerSecret"), tweet.getStringExtra("callbackUrl")));

		share.shareItem(new Story(false, null));
		// A story that is not browsable drops Web Browser, leaving four rows.
		assertEquals(4, options().getAdapter().getCount());
		choose(2);
		// The email is wrapped in a chooser, and the real intent is its EXTRA_INTENT.
		Intent chooser = _shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Shared from Wallaby", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// A mail app takes it
		handle(Intent.ACTION_SENDTO, "mailto");
		// The mailto SENDTO handler is the one activity that resolves the email, so the email
		// matches that filter.
		assertEquals(1, _activity.getPackageManager().queryIntentActivities(email, 0).size());
		// The body is the full message, a blank line, then the link; it is a Spanned, and trim
		// removes the surrounding whitespace before comparing.
		assertEquals("Big win for the home team\n\nhttp://wallaby.example/story/1", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT) instanceof Spanned);

		// Without Twitter settings, Twitter does nothing; an item's own subject is used
		share = new ShareUtil(_activity, null);
		share.shareItem(new Story(true, "Game day"));
		choose(1);
		assertNull(_shadow.getNextStartedActivity());
		share.shareItem(new Story(true, "Game day"));
		choose(2);
		email = _shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Game day", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void textAndBrowserGoOutOrAlert() throws Exception {
		ShareUtil share = new ShareUtil(_activity, null);
		share.shareItem(new Story(true, null));
		// With no SMS or browser handler registered, rows 3 and 4 start no activity and show an
		// alert.
		choose(3);
		assertNull(_shadow.getNextStartedActivity());
		assertEquals(_activity.getString(R.string.share_sms_not_available), alertMessage());
		share.shareItem(new Story(true, null));
		choose(4);
		assertEquals(_activity.getString(R.string.feature_web_link_no_activity), alertMessage());

		handle(Intent.ACTION_SENDTO, "smsto");
		handle(Intent.ACTION_VIEW, "http");
		share.shareItem(new Story(true, null));
		choose(3);
		Intent sms = _shadow.getNextStartedActivity();
		// Once the handlers exist, the SMS goes to a bare smsto: uri with the full message and
		// link joined by " - ".
		assertEquals("smsto:", sms.getDataString());
		assertEquals("Big win for the home team - http://wallaby.example/story/1", sms.getStringExtra("sms_body"));
		share.shareItem(new Story(true, null));
		choose(4);
		assertEquals("http://wallaby.example/story/1", _shadow.getNextStartedActivity().getDataString());
	}

	/**
	 * Dismissing and idling removes the alert fragment so a later lookup finds only a new alert.
	 */
	private String alertMessage() {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment alert = (DialogFragment) _activity.getSupportFragmentManager().findFragmentByTag("alert");
		String message = ((android.widget.TextView) alert.getDialog().findViewById(android.R.id.message)).getText().toString();
		alert.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void customOptionComesFirstAndFacebookOpensItsShareDialog() {
		// The Facebook SDK's init provider is registered under the app's authority, with INTERNET
		// granted, before the Facebook row is used.
		shadowOf(_activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Robolectric.setupContentProvider(FacebookInitProvider.class, "com.quavaren.wallaby.FacebookInitProvider");
		ShareUtil share = new ShareUtil(_activity, twitter());
		List<Shareable> custom = new ArrayList<>();
		// The custom label is placed first, before Facebook, and choosing it passes the item to
		// the callback.
		share.shareItem(new Story(false, null), "Save", custom::add);
		assertEquals(Arrays.asList("Save", "Facebook", "Twitter", "Email", "Text Message"), rows(options()));
		choose(0);
		assertEquals(1, custom.size());

		share.shareItem(new Story(false, null), "Save", custom::add);
		// Row 1 is Facebook once the custom option comes first, and it starts FacebookActivity.
		choose(1);
		Intent facebook = _shadow.getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
	}
}
