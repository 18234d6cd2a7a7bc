/*
 * Exercises the Aptivada registration flow in ConfiguredMainActivity against a local
 * AptivadaServer stub, driving the screens through the RegistrationScreens helpers. Each test
 * starts from a JSON config that points the APTIVADA api at the stub. Sign-in, sign-up and
 * password resets therefore land in the stub's users and passwordResets maps, which the tests
 * inspect. Saved login state lives in the AptivadaPrefs shared preferences under "at" and "em",
 * and tests clear or seed that file to control whether the welcome screen appears. Retrofit's
 * platform has to be chosen before any client is built, so setUp calls retrofitOnAndroid first.
 */
package com.quavaren.registration;

import static com.quavaren.registration.RegistrationScreens.alert;
import static com.quavaren.registration.RegistrationScreens.features;
import static com.quavaren.registration.RegistrationScreens.idle;
import static com.quavaren.registration.RegistrationScreens.login;
import static com.quavaren.registration.RegistrationScreens.openFeature;
import static com.quavaren.registration.RegistrationScreens.recreated;
import static com.quavaren.registration.RegistrationScreens.start;
import static com.quavaren.registration.RegistrationScreens.tap;
import static com.quavaren.registration.RegistrationScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.stubs.AptivadaServer;
import com.quavaren.testing.Drawing;
import com.quavaren.testing.Waiting;
import com.quavaren.wallaby.ConfiguredMainActivity;
import com.quavaren.wallaby.R;
import com.talvetix.view.DatePickerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AptivadaRegistrationTest {
	private AptivadaServer _server;
	private String _config;

	/**
	 * Retrofit picks its platform by the VM's name, once: as on a device, it is to call back on
	 * the main thread, so it is made to see Android's VM while it looks.
	 */
	static void retrofitOnAndroid() throws ClassNotFoundException {
		// The current name is kept so that the finally block puts it back even if loading fails;
		// anything reading java.vm.name later sees the real value.
		String vm = System.getProperty("java.vm.name");
		System.setProperty("java.vm.name", "Dalvik");
		try {
			// Class.forName initialises the class, which is when the platform is chosen; if it was
			// initialised earlier in the same JVM, this call changes nothing.
			Class.forName("retrofit2.Platform");
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	@Before
	public void setUp() throws Exception {
		retrofitOnAndroid();
		// The stub takes the same api key and account id that the config below sends, and holds
		// one user for the sign-in tests.
		_server = new AptivadaServer("api-key", "account-7");
		_server.addUser("fan@wallaby.example", "secret");
		// A trailing slash is added after the stub's URL for base_url. reg_attr_key and
		// reg_attr_value give the station=wallaby attribute asserted on users, and #1E6FB8 is the
		// fill checked on the selected gender button. No legal link is set, so the legal button
		// stays hidden.
		_config = "{\"apis\":[{\"type\":\"APTIVADA\",\"settings\":{\"api_key\":\"api-key\",\"account_id\":\"account-7\","
				+ "\"reg_attr_key\":\"station\",\"reg_attr_value\":\"wallaby\",\"base_url\":\"" + _server.getUrl() + "/\"}}],"
				+ "\"features\":[{\"name\":\"Account\",\"type\":\"REGISTRATION\",\"rank\":1,\"settings\":{"
				+ "\"colors\":{\"background\":\"#000000\",\"foreground\":\"#FFFFFF\",\"button\":\"#1E6FB8\",\"button_text\":\"#FFFFFF\"}}}]}";
	}

	@After
	public void tearDown() {
		_server.close();
	}

	/**
	 * Parses into a Gson JsonObject, whose equality compares members as a map, so the expected
	 * objects below match regardless of key order.
	 */
	private static JsonObject json(String text) {
		return new JsonParser().parse(text).getAsJsonObject();
	}

	@Test
	public void signInSendsTheRegistrationAttribute() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		type(activity, R.id.tritonLoginEmail, "fan@wallaby.example");
		type(activity, R.id.tritonLoginPassword, "secret");
		tap(activity, R.id.tritonLoginLoginButton);
		// Waits for the login screen to close, then separately for the stub to record the station
		// attribute, and only then compares the whole attributes object.
		Waiting.until(() -> login(activity) == null);
		Waiting.until(() -> _server.users.get("fan@wallaby.example").getAsJsonObject("attributes").has("station"));
		assertEquals(json("{\"station\":\"wallaby\"}"), _server.users.get("fan@wallaby.example").getAsJsonObject("attributes"));

		openFeature(activity, "Account");
		assertEquals("fan@wallaby.example", ((EditText) activity.findViewById(R.id.auth0LoyaltyEmail)).getText().toString());
		// No legal link configured: no button
		assertEquals(View.GONE, activity.findViewById(R.id.auth0LoyaltyLegalButton).getVisibility());
		tap(activity, R.id.auth0LoyaltyLogOutButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auth0LoyaltyLoginEmailButton).getVisibility());
		// Logging out removes the saved token key "at"; the sign-up test checks that it gets
		// stored.
		assertFalse(activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).contains("at"));
	}

	/**
	 * Taps the birthday button, then fetches the DatePickerDialog from the fragment tagged
	 * "dialog" in the login screen's child manager; login(activity) must still be showing.
	 */
	private DatePickerDialog birthdayPicker(ConfiguredMainActivity activity) {
		tap(activity, R.id.tritonSignupEmailSetBirthdayButton);
		return (DatePickerDialog) ((DialogFragment) login(activity).getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void signUpSendsBirthdayGenderNamesAndZip() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		tap(activity, R.id.tritonLoginSignUpButton);
		DatePickerDialog picker = birthdayPicker(activity);
		DatePickerFragment fragment = (DatePickerFragment) login(activity).getChildFragmentManager().findFragmentByTag("dialog");
		// Months are zero-based: 1990, 0, 15 is 15 January 1990, which the button shows as DOB:
		// 1990-01-15 and the stub later receives as birthday 1990-01-15.
		fragment.onDateSet(picker.getDatePicker(), 1990, 0, 15);
		idle();
		Button birthday = activity.findViewById(R.id.tritonSignupEmailSetBirthdayButton);
		assertEquals("DOB: 1990-01-15", birthday.getText().toString());
		// Opened again, the picker starts on the chosen date, January included
		DatePicker reopened = birthdayPicker(activity).getDatePicker();
		assertEquals(Arrays.asList(1990, 0, 15), Arrays.asList(reopened.getYear(), reopened.getMonth(), reopened.getDayOfMonth()));
		((DialogFragment) login(activity).getChildFragmentManager().findFragmentByTag("dialog")).dismiss();
		// Idled after the dismiss so the picker is gone before the gender buttons are tapped.
		idle();

		tap(activity, R.id.tritonSignupEmailMale);
		assertTrue(activity.findViewById(R.id.tritonSignupEmailMale).isSelected());
		assertFalse(activity.findViewById(R.id.tritonSignupEmailFemale).isSelected());
		// The selected one is filled with the button colour under its light label; the other, with
		// a label in the button colour, lets the screen show through
		assertEquals(Color.parseColor("#1E6FB8"), Drawing.centre(activity.findViewById(R.id.tritonSignupEmailMale).getBackground()));
		assertEquals(Color.TRANSPARENT, Drawing.centre(activity.findViewById(R.id.tritonSignupEmailFemale).getBackground()));
		type(activity, R.id.tritonSignupEmailEmail, "new@wallaby.example");
		type(activity, R.id.tritonSignupEmailPassword, "pass1");
		type(activity, R.id.tritonSignupEmailConfirmPassword, "pass1");
		type(activity, R.id.tritonSignupEmailZipCode, "90210");
		tap(activity, R.id.tritonSignupEmailSubmitButton);
		// Missing names are caught on the device, and the alert sits in the login fragment's child
		// manager; server refusals appear in the activity's own manager instead.
		assertEquals(activity.getString(R.string.aptivada_login_no_name), alert(login(activity).getChildFragmentManager()));

		type(activity, R.id.aptivadaSignupFirstName, "Ann");
		type(activity, R.id.aptivadaSignupLastName, "Lee");
		tap(activity, R.id.tritonSignupEmailSubmitButton);
		Waiting.until(() -> login(activity) == null);
		// Fields the form lacks are sent as empty strings, gender M comes from the male button,
		// and the registration attribute is attached on sign-up as well.
		assertEquals(json("{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"new@wallaby.example\",\"city\":\"\",\"state\":\"\","
				+ "\"zip\":\"90210\",\"address\":\"\",\"address_2\":\"\",\"birthday\":\"1990-01-15\",\"gender\":\"M\","
				+ "\"attributes\":{\"station\":\"wallaby\"}}"), _server.users.get("new@wallaby.example"));
		assertTrue(activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).contains("at"));
	}

	@Test
	public void serverRefusalsAreShown() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		type(activity, R.id.tritonLoginEmail, "fan@wallaby.example");
		type(activity, R.id.tritonLoginPassword, "wrong");
		tap(activity, R.id.tritonLoginLoginButton);
		assertEquals("Wrong e-mail or password.", alert(activity.getSupportFragmentManager()));

		tap(activity, R.id.tritonLoginSignUpButton);
		type(activity, R.id.tritonSignupEmailEmail, "fan@wallaby.example");
		type(activity, R.id.tritonSignupEmailPassword, "p");
		type(activity, R.id.tritonSignupEmailConfirmPassword, "p");
		type(activity, R.id.aptivadaSignupFirstName, "Ann");
		type(activity, R.id.aptivadaSignupLastName, "Lee");
		tap(activity, R.id.tritonSignupEmailSubmitButton);
		assertEquals("An account with that e-mail already exists.", alert(activity.getSupportFragmentManager()));
		// After the refusal the flipper still shows page 2, the sign-up page, so the entered
		// fields stay on screen.
		assertEquals(2, ((android.widget.ViewFlipper) login(activity).getView()).getDisplayedChild());
	}

	/**
	 * Types the address into the login e-mail field, opens the forgot-password dialog found by tag
	 * "dialog" in the activity's manager, and confirms it with the positive button.
	 */
	private static void sendReset(ConfiguredMainActivity activity, String email) {
		type(activity, R.id.tritonLoginEmail, email);
		tap(activity, R.id.tritonLoginForgotPassword);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void forgotPasswordSendsOrSaysWhyNot() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		sendReset(activity, "fan@wallaby.example");
		assertEquals(activity.getString(R.string.triton_recover_sent_message), alert(activity.getSupportFragmentManager()));
		// The stub counts resets per address, so one request has reached it for this user.
		assertEquals(Integer.valueOf(1), _server.passwordResets.get("fan@wallaby.example"));
		sendReset(activity, "nobody@wallaby.example");
		assertEquals("No account uses that e-mail.", alert(activity.getSupportFragmentManager()));
		// A malformed address gets the app's own invalid-email string rather than a server
		// message.
		sendReset(activity, "nobody@");
		assertEquals(activity.getString(R.string.triton_login_invalid_email), alert(activity.getSupportFragmentManager()));
	}

	@Test
	public void remindersAndARestoredLoginKeepTheWelcomeAway() {
		// The welcome the system rebuilt answers, with no second one behind it
		ConfiguredMainActivity activity = recreated(_config);
		tap(activity, R.id.auth0WelcomeRemindButton);
		assertNull(login(activity));
		// A fresh start after the reminder also shows no login screen, so the choice outlives the
		// activity.
		assertNull(login(start(_config)));
		// Clearing AptivadaPrefs forgets the reminder, so the welcome returns and Skip can be
		// tested.
		activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		activity = start(_config);
		tap(activity, R.id.auth0WelcomeSkipButton);
		assertNull(login(start(_config)));

		// Seeding a token under "at" and an address under "em" is enough for the next start to
		// skip the welcome and fill the Account screen's e-mail.
		activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).edit().clear()
				.putString("at", "token-saved").putString("em", "fan@wallaby.example").commit();
		activity = start(_config);
		assertNull(login(activity));
		openFeature(activity, "Account");
		assertEquals("fan@wallaby.example", ((EditText) activity.findViewById(R.id.auth0LoyaltyEmail)).getText().toString());
	}
}
