/*
 * Tests the Auth0 registration flow of ConfiguredMainActivity against a local Auth0Server stub. It
 * covers the welcome, login and sign-up pages held in one ViewFlipper, the reminder that keeps the
 * welcome away, and token restore on restart. The config adds APP_SETTINGS features whose
 * user_level conditions decide which names features(activity) lists, so that list reflects the
 * login state and the user's metadata. State is kept in the Auth0Prefs shared preferences under
 * REMINDER, ID and EMAIL; tests read these keys, or clear the file to return to a logged-out
 * start.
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
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonParser;
import com.quavaren.stubs.Auth0Server;
import com.quavaren.testing.Waiting;
import com.quavaren.wallaby.ConfiguredMainActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.util.TextInputLayoutHelper;
import com.talvetix.activity.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Auth0RegistrationTest {
	private Auth0Server _server;
	private String _config;
	/**
	 * Captured when each test instance is built, before any test changes the default, so tearDown
	 * can restore it.
	 */
	private final TimeZone _timeZone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// The application is granted INTERNET before any activity starts, since the app reaches
		// the stub over HTTP.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		_server = new Auth0Server("wallaby-client");
		_server.addUser("fan@wallaby.example", "secret");
		// The domain is the stub's URL. Per the tests, logged out gives Account and Guests, and
		// logged in with no metadata gives Account and Members. Adding vip true, points 12 and
		// tier Gold Plus brings VIP, Ranked, Gold and Top. With vip false and points 3 the list
		// gives Regulars and Ranked but not Top, since 3 < 10. Odd appears in none of the asserted
		// lists.
		_config = "{\"apis\":[{\"type\":\"AUTH0\",\"settings\":{\"client_id\":\"wallaby-client\",\"domain\":\"" + _server.getUrl() + "\"}}],"
				+ "\"features\":["
				+ "{\"name\":\"Account\",\"type\":\"REGISTRATION\",\"rank\":1,\"settings\":{\"reason_text\":\"Join us\","
				+ "\"legal_button_text\":\"Terms\",\"legal_button_link\":\"http://wallaby.example/terms\"}},"
				+ "{\"name\":\"Members\",\"type\":\"APP_SETTINGS\",\"rank\":2,\"settings\":{\"user_level\":\"loggedin\"}},"
				+ "{\"name\":\"Guests\",\"type\":\"APP_SETTINGS\",\"rank\":3,\"settings\":{\"user_level\":\"loggedout\"}},"
				+ "{\"name\":\"VIP\",\"type\":\"APP_SETTINGS\",\"rank\":4,\"settings\":{\"user_level\":\"true vip\"}},"
				+ "{\"name\":\"Regulars\",\"type\":\"APP_SETTINGS\",\"rank\":5,\"settings\":{\"user_level\":\"false vip\"}},"
				+ "{\"name\":\"Ranked\",\"type\":\"APP_SETTINGS\",\"rank\":6,\"settings\":{\"user_level\":\"has points\"}},"
				+ "{\"name\":\"Gold\",\"type\":\"APP_SETTINGS\",\"rank\":7,\"settings\":{\"user_level\":\"equals tier Gold Plus\"}},"
				+ "{\"name\":\"Top\",\"type\":\"APP_SETTINGS\",\"rank\":8,\"settings\":{\"user_level\":\"compare points >= 10\"}},"
				+ "{\"name\":\"Odd\",\"type\":\"APP_SETTINGS\",\"rank\":9,\"settings\":{\"user_level\":\"sometimes\"}}"
				+ "]}";
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(_timeZone);
		_server.close();
	}

	/**
	 * The login fragment's root is a ViewFlipper whose pages, as asserted below, are 0 welcome, 1
	 * e-mail login and 2 sign-up.
	 */
	private static ViewFlipper flipper(ConfiguredMainActivity activity) {
		return (ViewFlipper) login(activity).getView();
	}

	/**
	 * Begins with the welcome page's e-mail button, so it suits a fresh start only.
	 */
	private static void logIn(ConfiguredMainActivity activity, String email, String password) {
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		type(activity, R.id.tritonLoginEmail, email);
		type(activity, R.id.tritonLoginPassword, password);
		tap(activity, R.id.tritonLoginLoginButton);
	}

	@Test
	public void welcomeOnLaunchThenEmailLoginAndTheLoyaltyScreen() {
		ConfiguredMainActivity activity = start(_config);
		assertEquals(0, flipper(activity).getDisplayedChild());
		assertEquals(Arrays.asList("Account", "Guests"), features(activity));

		logIn(activity, "fan@wallaby.example", "secret");
		Waiting.until(() -> login(activity) == null);
		assertEquals(Arrays.asList("Account", "Members"), features(activity));

		openFeature(activity, "Account");
		assertEquals("fan@wallaby.example", ((EditText) activity.findViewById(R.id.auth0LoyaltyEmail)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.auth0LoyaltyLoginEmailButton).getVisibility());
		tap(activity, R.id.auth0LoyaltyLegalButton);
		// The legal button opens WebActivity with the configured link in the "link" extra.
		Intent website = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), website.getComponent().getClassName());
		assertEquals("http://wallaby.example/terms", website.getStringExtra("link"));

		tap(activity, R.id.auth0LoyaltyLogOutButton);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.auth0LoyaltyLoginEmailButton).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.auth0LoyaltyLogOutButton).getVisibility());
		assertEquals(Arrays.asList("Account", "Guests"), features(activity));
	}

	@Test
	public void remindLaterAndSkipKeepTheWelcomeAwayUntilNoon() {
		// A time zone where it is now afternoon
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset floorMod(15 - hour + 12, 24) - 12 lies in -12..11 and makes local time 15:xx.
		// Example: UTC hour 20 gives floorMod(7, 24) - 12 = -5, so GMT-5 and 15:00; UTC hour 2
		// gives 1 - 12 = -11, so GMT-11 and 15:00 the day before.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", Math.floorMod(15 - hour + 12, 24) - 12)));
		// The welcome the system rebuilt answers, with no second one behind it
		ConfiguredMainActivity activity = recreated(_config);
		tap(activity, R.id.auth0WelcomeRemindButton);
		assertNull(login(activity));
		// Expected reminder: today at 12:00:00.000 in the default zone, moved 30 days on; Remind
		// Later must store exactly this instant.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		noon.add(Calendar.DATE, 30);
		assertEquals(noon.getTimeInMillis(), activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).getLong("REMINDER", 0));
		assertNull(login(start(_config)));

		activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).edit().clear().commit();
		activity = start(_config);
		tap(activity, R.id.auth0WelcomeSkipButton);
		// Skip stores a later reminder, more than 59 days ahead of now.
		long reminder = activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).getLong("REMINDER", 0);
		assertTrue(reminder - System.currentTimeMillis() > TimeUnit.DAYS.toMillis(59));
		assertNull(login(start(_config)));

		// Back on the welcome goes to the activity; on the login page it steps back
		activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).edit().clear().commit();
		activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		// The first back press leaves the login page for the welcome, page 0, and the second
		// finishes the activity.
		activity.onBackPressed();
		assertEquals(0, flipper(activity).getDisplayedChild());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginAlertsForBadInputAndTheServersMessage() {
		ConfiguredMainActivity activity = start(_config);
		logIn(activity, "not-an-email", "secret");
		// Input checks raise alerts in the login fragment's child manager; the server's refusal
		// below appears in the activity's own manager.
		assertEquals(activity.getString(R.string.triton_login_invalid_email), alert(login(activity).getChildFragmentManager()));
		type(activity, R.id.tritonLoginEmail, "fan@wallaby.example");
		type(activity, R.id.tritonLoginPassword, "");
		tap(activity, R.id.tritonLoginLoginButton);
		assertEquals(activity.getString(R.string.triton_login_no_password), alert(login(activity).getChildFragmentManager()));
		type(activity, R.id.tritonLoginPassword, "wrong");
		tap(activity, R.id.tritonLoginLoginButton);
		assertEquals("Wrong email or password.", alert(activity.getSupportFragmentManager()));
		// After the refusal the flipper stays on page 1, the login page.
		assertEquals(1, flipper(activity).getDisplayedChild());
	}

	/**
	 * Reads the error set on the TextInputLayout around a field; null means no error is shown.
	 */
	private static CharSequence error(ConfiguredMainActivity activity, int id) {
		TextInputLayout layout = TextInputLayoutHelper.getTextInputLayout(activity.findViewById(id));
		return layout.getError();
	}

	@Test
	public void signUpMarksEachFieldThenLogsIn() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		tap(activity, R.id.tritonLoginSignUpButton);
		assertEquals(2, flipper(activity).getDisplayedChild());
		type(activity, R.id.auth0SignupEmailEmail, "new@");
		// One submit with a bad address and no password marks both fields at once.
		tap(activity, R.id.auth0SignupEmailSubmitButton);
		assertEquals(activity.getString(R.string.triton_login_invalid_email), error(activity, R.id.auth0SignupEmailEmail).toString());
		assertEquals(activity.getString(R.string.triton_login_no_password), error(activity, R.id.auth0SignupEmailPassword).toString());
		// Editing clears the error; the e-mail's only once it is an address
		type(activity, R.id.auth0SignupEmailEmail, "new@wallaby");
		assertEquals(activity.getString(R.string.triton_login_invalid_email), error(activity, R.id.auth0SignupEmailEmail).toString());
		type(activity, R.id.auth0SignupEmailEmail, "new@wallaby.example");
		assertNull(error(activity, R.id.auth0SignupEmailEmail));
		type(activity, R.id.auth0SignupEmailPassword, "pass1");
		assertNull(error(activity, R.id.auth0SignupEmailPassword));
		// A mismatched confirmation is marked on the confirm field.
		type(activity, R.id.auth0SignupEmailConfirmPassword, "pass2");
		tap(activity, R.id.auth0SignupEmailSubmitButton);
		assertEquals(activity.getString(R.string.triton_signup_passwords_not_equal), error(activity, R.id.auth0SignupEmailConfirmPassword).toString());

		type(activity, R.id.auth0SignupEmailConfirmPassword, "pass1");
		tap(activity, R.id.auth0SignupEmailSubmitButton);
		Waiting.until(() -> login(activity) == null);
		assertTrue(features(activity).contains("Members"));

		// Signing up twice is refused with the server's message
		activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).edit().clear().commit();
		ConfiguredMainActivity again = start(_config);
		tap(again, R.id.auth0WelcomeLogInEmailButton);
		tap(again, R.id.tritonLoginSignUpButton);
		type(again, R.id.auth0SignupEmailEmail, "new@wallaby.example");
		type(again, R.id.auth0SignupEmailPassword, "pass1");
		type(again, R.id.auth0SignupEmailConfirmPassword, "pass1");
		tap(again, R.id.auth0SignupEmailSubmitButton);
		assertEquals("The user already exists.", alert(again.getSupportFragmentManager()));
	}

	private static AlertDialog textDialog(ConfiguredMainActivity activity) {
		// Idles first so the dialog fragment is committed before it is looked up by tag.
		idle();
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	@Test
	public void forgotPasswordChecksTheAddressAndSendsTheReset() {
		ConfiguredMainActivity activity = start(_config);
		tap(activity, R.id.auth0WelcomeLogInEmailButton);
		type(activity, R.id.tritonLoginEmail, "fan@");
		tap(activity, R.id.tritonLoginForgotPassword);
		AlertDialog dialog = textDialog(activity);
		// The address is checked when the dialog is confirmed, and fan@ gets the invalid-email
		// alert.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(activity.getString(R.string.triton_login_invalid_email), alert(activity.getSupportFragmentManager()));

		type(activity, R.id.tritonLoginEmail, "fan@wallaby.example");
		tap(activity, R.id.tritonLoginForgotPassword);
		textDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String sent = alert(activity.getSupportFragmentManager());
		assertEquals(activity.getString(R.string.triton_recover_sent_message), sent);
		assertEquals(Integer.valueOf(1), _server.passwordResets.get("fan@wallaby.example"));
	}

	@Test
	public void restartRestoresTheLoginAndRefreshesAFailingTokenOnce() {
		// Metadata is set before login so that the first profile fetched carries vip, points and
		// tier.
		_server.setMetadata("fan@wallaby.example", new JsonParser().parse(
				"{\"vip\":true,\"points\":12,\"tier\":\"Gold Plus\"}").getAsJsonObject());
		ConfiguredMainActivity activity = start(_config);
		logIn(activity, "fan@wallaby.example", "secret");
		Waiting.until(() -> login(activity) == null);
		// The metadata-driven features appear after the login screen closes, so VIP is awaited on
		// its own.
		Waiting.until(() -> features(activity).contains("VIP"));
		assertEquals(Arrays.asList("Account", "Members", "VIP", "Ranked", "Gold", "Top"), features(activity));

		// The ID token stops working: one delegation gets a new one
		_server.expireIdTokens();
		// The saved ID token is read now so that the wait below can tell when a new one has
		// replaced it.
		String idToken = activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).getString("ID", null);
		ConfiguredMainActivity restored = start(_config);
		// The restored login shows no welcome and lists the same features before the refresh
		// completes; the stored ID then changes once it does.
		assertNull(login(restored));
		assertEquals(Arrays.asList("Account", "Members", "VIP", "Ranked", "Gold", "Top"), features(restored));
		Waiting.until(() -> !idToken.equals(restored.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).getString("ID", null)));

		// Metadata changes come in with the profile
		_server.setMetadata("fan@wallaby.example", new JsonParser().parse("{\"vip\":false,\"points\":3}").getAsJsonObject());
		ConfiguredMainActivity changed = start(_config);
		Waiting.until(() -> features(changed).contains("Regulars"));
		assertEquals(Arrays.asList("Account", "Members", "Regulars", "Ranked"), features(changed));

		// Neither token works: logged out
		_server.expireIdTokens();
		_server.revokeRefreshTokens();
		ConfiguredMainActivity loggedOut = start(_config);
		Waiting.until(() -> features(loggedOut).contains("Guests"));
		assertFalse(loggedOut.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).contains("EMAIL"));
	}
}
