/*
 * Helpers that drive ConfiguredMainActivity under Robolectric for the registration tests. start
 * and recreated assign the static config before building the activity, because readConfig parses
 * that field; it stays set for any activity built later. Each helper that changes the screen then
 * runs the main looper, so posted fragment and view work has finished before the test asserts.
 * alert uses Waiting.until because the alert arrives from background work, not from a plain idle.
 */
package com.quavaren.registration;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavaren.testing.Waiting;
import com.quavaren.wallaby.ConfiguredMainActivity;
import com.quavaren.wallaby.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the app's screens in the registration tests. */
final class RegistrationScreens {
	private RegistrationScreens() {
	}

	/**
	 * The config string is parsed as a JSON object by readConfig, so text that is not an object
	 * makes the build fail.
	 */
	static ConfiguredMainActivity start(String config) {
		ConfiguredMainActivity.config = config;
		ConfiguredMainActivity activity = Robolectric.buildActivity(ConfiguredMainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** The app started, then rebuilt by the system with the screens it showed. */
	static ConfiguredMainActivity recreated(String config) {
		ConfiguredMainActivity.config = config;
		ActivityController<ConfiguredMainActivity> controller = Robolectric.buildActivity(ConfiguredMainActivity.class).setup();
		idle();
		// recreate tears the activity down and rebuilds it from its saved state, so controller.get
		// returns the new instance, not the one first set up.
		controller.recreate();
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Fragment login(ConfiguredMainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.mainLoginContainer);
	}

	static List<String> features(ConfiguredMainActivity activity) {
		ListView list = activity.findViewById(R.id.mainFeatureList);
		List<String> names = new ArrayList<>();
		// Names come from each adapter item's toString, so they match what openFeature looks up
		// with indexOf.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	static void tap(ConfiguredMainActivity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Unlike tap, no idle follows, so work the new text posts to the looper has not run yet.
	 */
	static void type(ConfiguredMainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits for the alert a request ends with and returns its message, dismissing it. */
	static String alert(FragmentManager fragments) {
		// Waiting.until idles the looper in 10 ms steps and throws an AssertionError if no "alert"
		// fragment appears within about 10 seconds.
		Waiting.until(() -> fragments.findFragmentByTag("alert") != null);
		DialogFragment alert = (DialogFragment) fragments.findFragmentByTag("alert");
		// The fragment can be found before its dialog is built, so the looper runs once more
		// before getDialog is read.
		idle();
		TextView message = alert.getDialog().findViewById(android.R.id.message);
		String text = message.getText().toString();
		alert.dismiss();
		// The dismissal is idled through so the fragment has gone before a later alert call looks
		// up the same tag.
		idle();
		return text;
	}

	static void openFeature(ConfiguredMainActivity activity, String name) {
		// The name must equal one of the features' toString values; otherwise indexOf returns -1
		// and that index is clicked.
		int index = features(activity).indexOf(name);
		shadowOf((ListView) activity.findViewById(R.id.mainFeatureList)).performItemClick(index);
		idle();
	}
}
