/*
 * Robolectric tests of MainActivity with its shipped config. They check the feature list, the
 * first-launch welcome, state kept across orientation changes, AppSettingsFragment rows with their
 * change broadcasts, and the push tags held by UAirship. Clicks go through
 * ShadowListView.performItemClick, followed by idle, so fragment transactions and dialogs are in
 * place before the assertions. rows reads each row's rendered text, and dialog finds a child
 * DialogFragment of the settings fragment by tag.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.AppSettings;
import com.urbanairship.UAirship;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Each row view is built by getView with no recycled view and read from text1, so the result
	 * is the rendered text such as "Autostart: off", not the item's toString.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
			rows.add(name.getText().toString());
		}
		return rows;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The click that opens the dialog only commits its fragment, so the looper runs first or
	 * findFragmentByTag would return null.
	 */
	private static AlertDialog dialog(AppSettingsFragment fragment, String tag) {
		idle();
		return (AlertDialog) ((DialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void startsWithTheConfiguredFeatures() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Arrays.asList("Account", "Settings"), rows(activity.findViewById(R.id.mainFeatureList)));
		// First launch: the registration welcome shows over the features
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auth0WelcomeLogInEmailButton).getVisibility());
	}

	@Test
	public void turningThePhoneKeepsTheWelcomeAndTheSettings() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange may replace the activity, so controller.get is read again afterwards
		// instead of reusing the old reference.
		controller.configurationChange(landscape);
		idle();
		MainActivity activity = controller.get();
		// Only one fragment exists after the change, so the restored welcome was not added a
		// second time.
		assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
		activity.findViewById(R.id.auth0WelcomeRemindButton).performClick();
		idle();
		// The remind button removes the welcome fragment from the login container.
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.mainLoginContainer));

		// Index 1 is Settings, following the feature order asserted in
		// startsWithTheConfiguredFeatures.
		shadowOf((ListView) activity.findViewById(R.id.mainFeatureList)).performItemClick(1);
		idle();
		// The same Configuration object is reused, now set to portrait, to turn the phone back.
		landscape.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(landscape);
		idle();
		AppSettingsFragment fragment = (AppSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
		// Finding the settings fragment with its rows after both turns shows it was restored
		// rather than dropped.
		assertEquals("Push notifications: off", rows(fragment.getListView()).get(0));
	}

	@Test
	public void appSettingsRowsFollowTheConfigAndChangesAreBroadcast() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView features = activity.findViewById(R.id.mainFeatureList);
		shadowOf(features).performItemClick(1);
		idle();
		AppSettingsFragment fragment = (AppSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
		ListView settings = fragment.getListView();
		// The last row is built from the installed package's versionName, so it is read at run
		// time.
		assertEquals(Arrays.asList("Push notifications: off", "Push subscriptions", "Weather: off", "Temperature unit",
				"Autostart: off", "Autoplay audio: off", "Playback quality", "Quantcast privacy", "Nielsen measurement",
				"Made by Quavaren", "Version " + versionName(activity)), rows(settings));

		List<Intent> received = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		};
		// One receiver is registered once for AUTOSTART alone and once for WEATHER_UNIT through
		// the varargs form; nothing listens for WEATHER.
		AppSettings.registerSettingChangeReceiverForSetting(activity, AppSettings.SettingType.AUTOSTART, receiver);
		AppSettings.registerSettingChangeReceiverForSettings(activity, receiver, AppSettings.SettingType.WEATHER_UNIT);
		shadowOf(settings).performItemClick(4);
		idle();
		assertEquals("Autostart: on", rows(settings).get(4));
		// Row 3 opens a choice dialog tagged "setting", and picking its item 1 sets the unit to
		// Celsius.
		shadowOf(settings).performItemClick(3);
		shadowOf(dialog(fragment, "setting").getListView()).performItemClick(1);
		// Toggling Weather broadcasts nothing the receiver hears, so exactly two intents arrive:
		// Autostart, then the unit.
		shadowOf(settings).performItemClick(2);
		idle();

		assertEquals(2, received.size());
		assertEquals(AppSettings.SettingType.AUTOSTART, AppSettings.getSettingTypeFromBroadcast(received.get(0)));
		assertEquals(Boolean.TRUE, AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOSTART, received.get(0)));
		// Asking a broadcast for a different setting type than the one it carries returns null.
		assertNull(AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER, received.get(0)));
		assertEquals(AppSettings.SettingType.WEATHER_UNIT, AppSettings.getSettingTypeFromBroadcast(received.get(1)));
		assertEquals("Celsius", AppSettings.getBroadcastValueForSetting(AppSettings.SettingType.WEATHER_UNIT, received.get(1)));
		assertEquals("Temperature unit: Celsius", rows(settings).get(3));
	}

	/**
	 * Any lookup failure becomes an AssertionError, so the row assertion fails loudly instead of
	 * comparing with null.
	 */
	private static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void pushSubscriptionsEndInTheTagSet() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Pushed at launch, as the preferences hold them (subscribed by default)
		assertEquals("[contests, news]", UAirship.shared().getPushManager().getTags().toString());
		shadowOf((ListView) activity.findViewById(R.id.mainFeatureList)).performItemClick(1);
		idle();
		AppSettingsFragment fragment = (AppSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
		shadowOf(fragment.getListView()).performItemClick(1);
		AlertDialog subscriptions = dialog(fragment, "subscriptions");
		ListView tags = subscriptions.getListView();
		assertEquals(Arrays.asList("Breaking news", "Contests"), Arrays.asList(tags.getAdapter().getItem(0), tags.getAdapter().getItem(1)));
		assertTrue(tags.isItemChecked(0) && tags.isItemChecked(1));
		// Unchecking Contests takes effect only once the positive button is pressed, leaving just
		// "news".
		shadowOf(tags).performItemClick(1);
		subscriptions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[news]", UAirship.shared().getPushManager().getTags().toString());

		// When reopened, the dialog's checks come from the stored subscriptions, so only Breaking
		// news stays checked.
		shadowOf(fragment.getListView()).performItemClick(1);
		Dialog again = dialog(fragment, "subscriptions");
		assertTrue(((AlertDialog) again).getListView().isItemChecked(0));
		assertTrue(!((AlertDialog) again).getListView().isItemChecked(1));
	}
}
