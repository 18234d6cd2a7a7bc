/*
 * Connects the app's registration feature to Auth0 database-connection login. It restores a saved
 * email and user metadata from SharedPreferences, logs members in or signs them up, and then
 * fetches their profile by ID token. If that fetch fails once, it exchanges the refresh token for
 * a new ID token and retries. It also decides feature visibility from rule strings matched against
 * the user metadata. State is shared across the flow: _email marks the login, and one progress
 * dialog serves every request. Network callbacks post their UI work through _handler, and
 * startSession must run before showEmailLogin can add a screen.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.collection.ArrayMap;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.Delegation;
import com.auth0.android.result.UserProfile;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted state lives in the "Auth0Prefs" preferences under the keys EMAIL, ID, ACCESS, REFRESH,
 * METADATA and REMINDER; the in-memory login is just whether _email is non-null.
 */
public class Auth0Client extends RegistrationClient {
    private static final String TAG = "Auth0Client";

    private final FragmentActivity _activity;
    private final RegistrationFeatureProvider _provider;
    private final Registration _feature;
    private final SharedPreferences _sharedPreferences;
    private final AuthenticationAPIClient _authenticationClient;
    private final String _databaseConnection;
    private final boolean _shouldShowOnLaunch;

    /**
     * One dialog is reused by every request; each show first checks isAdded so overlapping
     * requests never add it twice.
     */
    private ProgressDialogFragment _loading;
    /**
     * At most one credentials request and one profile request are tracked; starting another
     * cancels the tracked one first.
     */
    private CredentialsListener _credentialsListener;
    private UserProfileListener _userProfileListener;
    private Auth0LoyaltyFragment _loyaltyFragment;
    private Auth0LoginFragment _loginFragment;
    /**
     * Stays zero until startSession stores the container, and showEmailLogin does nothing while it
     * is zero.
     */
    private int _loginFragmentContainerId;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the client; callbacks
     * post their dialog and fragment work through it.
     */
    private final Handler _handler = new Handler();

    private String _email;
    /**
     * Null when nothing was saved or the saved JSON failed to parse, which makes every metadata
     * rule in isFeatureAvailable evaluate to false.
     */
    private Map<String,Object> _userMetadata;

    /**
     * Lets only the first startSession decide whether login is shown on launch.
     */
    private boolean _didStartSession = false;

    public Auth0Client(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                       String clientId, String domain, String databaseConnection, boolean shouldShowOnLaunch) {
        _activity = activity;
        _provider = provider;
        _feature = feature;
        _sharedPreferences = activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE);
        Auth0 auth0 = new Auth0(clientId, domain);
        _authenticationClient = new AuthenticationAPIClient(auth0);
        _databaseConnection = databaseConnection;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        // Created once, indeterminate and not cancelable by the user, so only code can dismiss it.
        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);

        // The empty default makes a missing key and an empty saved email both mean logged out.
        String email = _sharedPreferences.getString("EMAIL", "");
        if (!TextUtils.isEmpty(email)) {
            _email = email;
            // Restore the saved user metadata
            if (_sharedPreferences.contains("METADATA")) {
                try {
                    // Each top-level key is copied into an ArrayMap sized to the key count;
                    // org.json returns nested objects and arrays as JSONObject and JSONArray
                    // values.
                    JSONObject jsonMetadata = new JSONObject(_sharedPreferences.getString("METADATA", null));
                    _userMetadata = new ArrayMap<>(jsonMetadata.length());
                    Iterator<String> iter = jsonMetadata.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = jsonMetadata.get(key);
                        _userMetadata.put(key, value);
                    }
                } catch (JSONException e) {
                    // Only the metadata is dropped on bad JSON; the email stays, so the user is
                    // still logged in.
                    Log.w(TAG, "Error parsing user metadata: " + e.getMessage(), e);
                    _userMetadata = null;
                }
            }
            // Refreshes the profile quietly with no loading dialog; if the server's metadata
            // differs from what was restored, it replaces it and notifies the provider.
            loadUserProfile(false);
        }
    }

    /**
     * Rule grammar: an empty rule is always available; "equals key value" compares text; otherwise
     * the rule is split on single spaces into "loggedin", "loggedout", "has key", "true key",
     * "false key" or "compare key op number". Any other shape returns false.
     */
    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isFeatureAvailable(Feature feature) {
        String userLevel = feature.getUserLevel();
        if (TextUtils.isEmpty(userLevel)) {
            return true;
        }

        if (userLevel.startsWith("equals ")) {
            // Key must match the given value
            String[] params = userLevel.split(" ", 3);
            if (params.length != 3) {
                return false;
            }
            Object value = _userMetadata == null ? null : _userMetadata.get(params[1]);
            // The comparison uses the metadata value's string form, so a Boolean true matches
            // "true" and an Integer 5 matches "5".
            return value != null && params[2].equals(value.toString());
        }

        String[] params = userLevel.split(" ");
        switch (params.length) {
            case 1:
                if ("loggedin".equals(userLevel)) {
                    return isLoggedIn();
                }
                if ("loggedout".equals(userLevel)) {
                    return !isLoggedIn();
                }
                // Otherwise invalid user level
                return false;
            case 2:
                switch (params[0]) {
                    case "has":
                        return _userMetadata != null && _userMetadata.containsKey(params[1]);
                    case "true":
                        Object value = _userMetadata == null ? null : _userMetadata.get(params[1]);
                        // Only a real Boolean counts; a metadata string "true" fails the "true
                        // key" rule.
                        return value instanceof Boolean && (Boolean) value;
                    case "false":
                        value = _userMetadata == null ? null : _userMetadata.get(params[1]);
                        return value instanceof Boolean && !(Boolean) value;
                }
                return false;
            case 4:
                if (!"compare".equals(params[0])) {
                    return false;
                }
                Object value = _userMetadata == null ? null : _userMetadata.get(params[1]);
                if (value instanceof Number) {
                    // intValue drops any fraction, so a metadata value of 4.9 is compared as 4.
                    int userValue = ((Number) value).intValue();
                    int checkValue;
                    try {
                        // A check value that is not an integer makes the rule fail instead of
                        // throwing.
                        checkValue = Integer.parseInt(params[3]);
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Error parsing check value from user level: " + userLevel, e);
                        return false;
                    }
                    // Each case returns false when its comparison fails and breaks otherwise to
                    // reach true. For example, "compare points >= 100" with points 150 skips the
                    // early return, so the feature is available.
                    switch (params[2]) {
                        case "<":
                            if (userValue >= checkValue) {
                                return false;
                            }
                            break;
                        case ">":
                            if (userValue <= checkValue) {
                                return false;
                            }
                            break;
                        case "<=":
                            if (userValue > checkValue) {
                                return false;
                            }
                            break;
                        case ">=":
                            if (userValue < checkValue) {
                                return false;
                            }
                            break;
                        case "=":
                            if (userValue != checkValue) {
                                return false;
                            }
                            break;
                        case "!=":
                            if (userValue == checkValue) {
                                return false;
                            }
                            break;
                        default:
                            return false;
                    }
                    return true;
                }
                // A missing or non-numeric metadata value fails every compare rule.
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean isLoggedIn() {
        return _email != null;
    }

    @Override
    public boolean onBackPressed() {
        if (_loginFragment != null) {
            if (!_loginFragment.onBackPressed()) {
                if (_loginFragment.isWelcomeInstance()) {
                    return false;
                }
                closeLogin();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void startSession(int containerId) {
        Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));
        _loginFragmentContainerId = containerId;
        // A login screen the system restored with the activity gets this client back.
        Fragment restored = _activity.getSupportFragmentManager().findFragmentById(containerId);
        if (restored instanceof Auth0LoginFragment) {
            _loginFragment = (Auth0LoginFragment) restored;
            _loginFragment.setAuth0Client(this);
        }
        // Later calls, such as after the activity is recreated, only report the session as started
        // and never show login again.
        if (!_didStartSession) {
            _didStartSession = true;
            initializeSession();
        } else {
            _provider.onSessionStarted(false);
        }
    }

    @Override
    public void showWelcome(int containerId) {
        // A restored login screen stays instead of a second one stacking on it.
        if (_loginFragment != null) {
            _provider.loginStarted();
            return;
        }
        // commitAllowingStateLoss lets the screen be added even after the activity has saved its
        // state.
        _loginFragment = Auth0LoginFragment.newWelcomeInstance();
        _loginFragment.setAuth0Client(this);
        _activity.getSupportFragmentManager()
                .beginTransaction()
                .add(containerId, _loginFragment)
                .commitAllowingStateLoss();
        _provider.loginStarted();
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // A new fragment is created on every call, and only the latest one receives login and
        // logout updates.
        _loyaltyFragment = new Auth0LoyaltyFragment();
        _loyaltyFragment.setAuth0Client(this);
        return _loyaltyFragment;
    }

    @Override
    public void endSession() {
        // Cancelling dismisses the loading dialog if the request was unfinished; its callbacks
        // then see the cancel flag and return early.
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
            _credentialsListener = null;
        }
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
            _userProfileListener = null;
        }

        // Only the in-memory login is cleared; saved credentials stay
        _email = null;
    }

    public Registration getFeature() {
        return _feature;
    }

    public String getEmail() {
        return _email;
    }

    public void remindLater() {
        // Thirty days for "remind me later" and sixty for skipping; both close the login screen.
        remindLater(30);
    }

    public void skipLogin() {
        remindLater(60);
    }

    /**
     * Stores noon today plus numDays. initializeSession shows login only when that time is
     * strictly before noon of the launch day: remindLater(30) on day D stores noon of D+30, so on
     * D+30 nothing is shown and from D+31 login appears again.
     */
    public void remindLater(int numDays) {
        Calendar reminderDate = noonToday();
        reminderDate.add(Calendar.DATE, numDays);
        _sharedPreferences
                .edit()
                .putLong("REMINDER", reminderDate.getTimeInMillis())
                .apply();
        closeLogin();
    }

    /**
     * Prefills the dialog from the given field; a valid address is written back to that field and
     * a reset email is requested on the database connection.
     */
    public void showRecoverPassword(final EditText emailField) {
        TextDialogFragment textDialog = TextDialogFragment.newInstance(R.string.auth0_reset_password_title,
                R.string.auth0_reset_password_message, R.string.triton_send_password_button, android.R.string.cancel);
        textDialog.setConfigurator(new TextDialogFragment.TextDialogConfigurator() {
            @Override
            public void onConfigureTextDialog(TextDialogFragment dialog, EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editText.setText(emailField.getText().toString());
            }
        });
        textDialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment fragment, String enteredText) {
                // An invalid address only shows an alert, and no request is sent.
                if (!Patterns.EMAIL_ADDRESS.matcher(enteredText).matches()) {
                    AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                            .show(_activity.getSupportFragmentManager(), "alert");
                } else {
                    emailField.setText(enteredText);
                    if (!_loading.isAdded()) {
                        _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
                    }
                    _authenticationClient.resetPassword(enteredText, _databaseConnection)
                            .start(new BaseCallback<Void, AuthenticationException>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    // Both outcomes go through ShowDialogFragmentRunnable, which
                                    // dismisses the loading dialog before showing the result.
                                    new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                                            R.string.triton_recover_sent_message, false)).post();
                                }

                                @Override
                                public void onFailure(AuthenticationException e) {
                                    new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(
                                            _activity.getString(R.string.triton_recover_not_sent), e.getDescription(), false)).post();
                                }
                            });
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment fragment) {
            }
        });
        textDialog.show(_activity.getSupportFragmentManager(), "dialog");
    }

    public void closeLogin() {
        // Also called when no screen is open; loginFinished is reported with the current login
        // state either way.
        Log.d(TAG, "closeLogin " + (_loginFragment != null ? "had login fragment" : ""));
        if (_loginFragment != null) {
            _activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(_loginFragment)
                    .commitAllowingStateLoss();
            _loginFragment = null;
        }
        _provider.loginFinished(isLoggedIn());
    }

    public void logout() {
        // A profile still loading would bring the metadata back after the logout
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
            _userProfileListener = null;
        }
        _email = null;
        _userMetadata = null;
        // REMINDER is removed too, so the next launch reads 0, which falls before noon today, and
        // login shows again when shouldShowOnLaunch is set.
        _sharedPreferences
                .edit()
                .remove("EMAIL")
                .remove("ID")
                .remove("ACCESS")
                .remove("REFRESH")
                .remove("METADATA")
                .remove("REMINDER")
                .apply();
        // Only the most recently created loyalty fragment is told about the logout.
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }
        _provider.onUserLevelChanged();
    }

    public void showWebsite(String url) {
        // The website is opened with the feature's own foreground and background colors.
        FeatureColors colors = _feature.getColors();
        _provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    public void onLoyaltyFragmentClosed(Auth0LoyaltyFragment fragment) {
        // The reference is cleared only for the same instance, so an older fragment closing late
        // keeps the newer one.
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    /**
     * A previous login or signup still in flight is cancelled, so only the latest attempt's result
     * is acted on.
     */
    public void verifyMemberCredentials(String email, String password) {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        _credentialsListener = new CredentialsListener(email, password).verify();
    }

    public void createMember(String email, String password) {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        _credentialsListener = new CredentialsListener(email, password).register();
    }

    /**
     * Adds the email login screen only after startSession and only when no login screen is
     * showing. Plain commit throws if the activity has already saved its state.
     */
    void showEmailLogin() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = Auth0LoginFragment.newLoginInstance();
            _loginFragment.setAuth0Client(this);
            _activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(_loginFragmentContainerId, _loginFragment)
                    .commit();
            _provider.loginStarted();
        }
    }

    /**
     * Saves the email and all three tokens, then loads the profile with the loading dialog; the
     * login screen is closed from onUserProfileLoaded.
     */
    private void onUserLoggedIn(String email, Credentials credentials) {
        _email = email;
        _sharedPreferences
                .edit()
                .putString("EMAIL", email)
                .putString("ID", credentials.getIdToken())
                .putString("ACCESS", credentials.getAccessToken())
                .putString("REFRESH", credentials.getRefreshToken())
                .apply();

        loadUserProfile(true);
    }

    /**
     * Runs for background refreshes too, so the provider also receives loginFinished when no login
     * screen was open.
     */
    private void onUserProfileLoaded(UserProfile userProfile) {
        updateCurrentUserView(_email);

        Map<String, Object> userMetadata = userProfile.getUserMetadata();
        // Map.equals avoids rewriting preferences and re-notifying the provider when the metadata
        // is unchanged.
        if (!userMetadata.equals(_userMetadata)) {
            JSONObject jsonMetadata = new JSONObject(userMetadata);
            _sharedPreferences
                    .edit()
                    .putString("METADATA", jsonMetadata.toString())
                    .apply();
            _userMetadata = userMetadata;

            _provider.onUserLevelChanged();
        }

        closeLogin();
    }

    private void initializeSession() {
        // A restored email skips login. Otherwise a missing REMINDER reads as 0, which is before
        // noon today, so first launches show login when shouldShowOnLaunch is set.
        if (_email != null) {
            // We're already logged in from restored preference, finish session
            updateCurrentUserView(_email);
            finishStartSession(false);
        } else {
            Calendar reminder = Calendar.getInstance();
            reminder.setTimeInMillis(_sharedPreferences.getLong("REMINDER", 0));
            finishStartSession(_shouldShowOnLaunch && reminder.before(noonToday()));
        }
    }

    /**
     * Uses the saved ID and refresh tokens, or empty strings when they are missing; isLoggingIn
     * controls both the loading dialog and the error alert on final failure.
     */
    private void loadUserProfile(boolean isLoggingIn) {
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
        }
        _userProfileListener = new UserProfileListener(
                _sharedPreferences.getString("ID", ""),
                _sharedPreferences.getString("REFRESH", ""),
                isLoggingIn).start();
    }

    private void finishStartSession(boolean showLogin) {
        _provider.onSessionStarted(showLogin);
    }

    private void updateCurrentUserView(String email) {
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedIn(email);
        }
    }

    /**
     * Uses the default time zone, so reminders fall at local noon.
     */
    private static Calendar noonToday() {
        Calendar noonToday = Calendar.getInstance();
        noonToday.set(Calendar.HOUR_OF_DAY, 12);
        noonToday.set(Calendar.MINUTE, 0);
        noonToday.set(Calendar.SECOND, 0);
        noonToday.set(Calendar.MILLISECOND, 0);
        return noonToday;
    }

    /**
     * The scope asks for openid and offline_access so a refresh token is returned; the device is
     * the phone model, or "Android" when the model is empty.
     */
    private static Map<String,Object> buildAuthParams() {
        Map<String,Object> params = new HashMap<>(2);
        params.put("scope", "openid offline_access");
        params.put("device", TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL);
        return params;
    }

    /**
     * Wraps one login or signup call. _isComplete makes cancel a no-op after a result, and
     * _isCanceled makes late results ignored.
     */
    private class CredentialsListener implements BaseCallback<Credentials, AuthenticationException> {
        private final String _email;
        private final String _password;
        private boolean _isCanceled;
        private boolean _isComplete;

        public CredentialsListener(String email, String password) {
            _email = email;
            _password = password;
        }

        /**
         * Returns false when the request already finished, leaving the dialog untouched.
         */
        public boolean cancel() {
            if (_isComplete) {
                return false;
            }
            _loading.dismissAllowingStateLoss();
            _isCanceled = true;
            _isComplete = true;
            return true;
        }

        /**
         * Returns itself so the caller can store it as the tracked request.
         */
        public CredentialsListener register() {
            _isComplete = false;
            _isCanceled = false;
            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }
            _authenticationClient.signUp(_email, _password, _databaseConnection)
                    .addAuthenticationParameters(buildAuthParams())
                    .start(this);
            return this;
        }

        public CredentialsListener verify() {
            _isComplete = false;
            _isCanceled = false;
            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }
            _authenticationClient.login(_email, _password, _databaseConnection)
                    .addAuthenticationParameters(buildAuthParams())
                    .start(this);
            return this;
        }

        @Override
        public void onSuccess(final Credentials payload) {
            Log.d(TAG, "onSuccess from login/registration: TYPE = " + payload.getType());
            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }
            _isComplete = true;
            // Clearing the client's reference prevents a later cancel from dismissing the dialog
            // the profile load is about to reuse.
            _credentialsListener = null;

            // The loading dialog is left showing here; loadUserProfile(true) finds it already
            // added and dismisses it once the profile arrives.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // _email here is this listener's field, the submitted address, and not the
                    // client's field.
                    onUserLoggedIn(_email, payload);
                }
            });
        }

        @Override
        public void onFailure(AuthenticationException e) {
            Log.d(TAG, "onFailure during login/registration: " + e.getDescription() +
                    " (" + e.getCode() + ":" + e.getStatusCode() + ")", e);
            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }
            _isComplete = true;
            _credentialsListener = null;

            // The server's description is shown, and the posted runnable also dismisses the
            // loading dialog.
            AlertDialogFragment df = AlertDialogFragment.newInstance(e.getDescription(), false);
            new ShowDialogFragmentRunnable(df).post();
        }
    }

    /**
     * Fetches the profile with the saved ID token. On the first failure it trades the refresh
     * token for a new ID token and retries with this same listener; the next failure logs the user
     * out.
     */
    private class UserProfileListener implements BaseCallback<UserProfile, AuthenticationException> {
        private final String _idToken;
        private final String _refreshToken;

        private final boolean _showLoading;
        private boolean _isCanceled;
        private boolean _isComplete;
        private BaseCallback<Delegation, AuthenticationException> _delegationCallback;

        public UserProfileListener(String idToken, String refreshToken, boolean showLoading) {
            _idToken = idToken;
            _refreshToken = refreshToken;
            _showLoading = showLoading;
        }

        /**
         * Only listeners that showed the dialog dismiss it, so a quiet refresh never closes a
         * dialog another request opened.
         */
        public boolean cancel() {
            if (_isComplete) {
                return false;
            }
            if (_showLoading && _loading.isAdded()) {
                _loading.dismissAllowingStateLoss();
            }
            _isCanceled = true;
            _isComplete = true;
            return true;
        }

        public UserProfileListener start() {
            if (_showLoading && !_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }
            _authenticationClient.tokenInfo(_idToken).start(this);
            return this;
        }

        @Override
        public void onSuccess(final UserProfile userProfile) {
            Log.d(TAG, "onSuccess from get user profile: " + userProfile.getId());
            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }
            _isComplete = true;
            _userProfileListener = null;

            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // The dialog is dismissed on the handler before the profile is applied,
                    // keeping both steps in the same posted run.
                    if (_showLoading && _loading.isAdded()) {
                        _loading.dismissAllowingStateLoss();
                    }
                    onUserProfileLoaded(userProfile);
                }
            });
        }

        @Override
        public void onFailure(final AuthenticationException error) {
            Log.d(TAG, "onFailure while getting profile: " +
                    error.getDescription() + " (" + error.getCode() + ":" + error.getStatusCode() + ")", error);
            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }
            // A null delegation callback means this is the first failure, so a refresh is
            // attempted.
            if (_delegationCallback == null) {
                _delegationCallback = new BaseCallback<Delegation, AuthenticationException>() {
                    @Override
                    public void onSuccess(Delegation delegationResponse) {
                        Log.d(TAG, "onSuccess from refresh token delegation");
                        if (_isCanceled) {
                            Log.d(TAG, "get user profile canceled");
                            return;
                        }
                        String idToken = delegationResponse.getIdToken();
                        // The new ID token is saved before retrying, so later profile loads start
                        // from it.
                        _sharedPreferences.edit().putString("ID", idToken).apply();
                        _authenticationClient.tokenInfo(idToken).start(UserProfileListener.this);
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        Log.d(TAG, "onFailure while refresh token delegation");
                        // The delegation failure is forwarded to the outer handler; since the
                        // callback is now set, it takes the logout branch.
                        UserProfileListener.this.onFailure(error);
                    }
                };
                _authenticationClient.delegationWithRefreshToken(_refreshToken).start(_delegationCallback);
            } else {
                // Reached on the second failure, whether the retried token lookup or the
                // delegation itself failed.
                _isComplete = true;
                _userProfileListener = null;

                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // logout clears every saved token, so a failed quiet refresh ends the
                        // login silently; the alert appears only for a login in progress.
                        logout();
                        if (_showLoading && _loading.isAdded()) {
                            _loading.dismissAllowingStateLoss();
                        }
                        if (_showLoading) {
                            AlertDialogFragment df = AlertDialogFragment.newInstance(error.getDescription(), false);
                            df.show(_activity.getSupportFragmentManager(), "alert");
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs on the handler and dismisses the shared loading dialog before showing its own dialog,
     * so a result never appears under the spinner.
     */
    private class ShowDialogFragmentRunnable implements Runnable {
        private final DialogFragment _dialogFragment;

        public ShowDialogFragmentRunnable(DialogFragment dialogFragment) {
            _dialogFragment = dialogFragment;
        }

        public void post() {
            _handler.post(this);
        }

        @Override
        public void run() {
            _loading.dismissAllowingStateLoss();
            _dialogFragment.show(_activity.getSupportFragmentManager(), "alert");
        }
    }
}
