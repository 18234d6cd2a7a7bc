/*
 * Signs users in, signs them up, resets passwords and logs them out against a remote account
 * service reached through Retrofit, and reports each outcome to a RegistrationFeatureProvider. The
 * access token and email live in fields mirrored into private SharedPreferences, and the
 * constructor loads them so isLoggedIn is correct before any session call. startSession has to run
 * before showEmailLogin can work, because it records the container that login screens are added
 * to. Login and loyalty fragments are linked back through setAptivadaClient and drive the
 * package-private methods. Each request replaces any earlier one in the same slot, shows one
 * shared progress dialog, and on completion either closes the login screen or shows an alert.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.AptivadaService.ResetPasswordResponse;
import com.quavaren.registration.AptivadaService.UpdateUserResponse;
import com.quavaren.registration.AptivadaService.UserResponse;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Registration client that keeps the login state, the two on-screen fragments and the calls in
 * flight for one activity.
 */
public class AptivadaClient extends RegistrationClient {

    private static final String TAG = AptivadaClient.class.getSimpleName();

    /**
     * Receives the lifecycle callbacks: loginStarted, loginFinished, onSessionStarted,
     * onUserLevelChanged and showWebsite.
     */
    private final RegistrationFeatureProvider provider;

    private final FragmentActivity activity;

    private final Registration feature;

    /**
     * The first argument of every service call.
     */
    private final String apiKey;
    /**
     * Sent in the body of every request.
     */
    private final String accountId;
    /**
     * The optional custom attribute pair is used only when both key and value are non-null and
     * non-empty; otherwise sign-up and setUserAttributes send nothing for it.
     */
    private final String regAttributeKey;
    private final String regAttributeValue;
    /**
     * Only gates the launch prompt for users who are not logged in; see initializeSession.
     */
    private final boolean shouldShowOnLaunch;
    private final AptivadaService service;

    private final SharedPreferences sharedPreferences;

    /**
     * Created with no Looper argument, so it posts to the thread that built this client;
     * ShowDialogFragmentRunnable uses it to defer alerts.
     */
    private final Handler handler = new Handler();

    /**
     * Makes initializeSession run at most once per client instance, even though startSession is
     * called again when the activity is rebuilt.
     */
    private boolean didStartSession;
    private String email;
    /**
     * A non-null value is the only test for being logged in.
     */
    private String accessToken;
    /**
     * One progress dialog is shared by every request; the isAdded checks around show and dismiss
     * keep it from being added twice or dismissed when absent.
     */
    private ProgressDialogFragment loading;

    private AptivadaLoginFragment loginFragment;
    private AptivadaLoyaltyFragment loyaltyFragment;
    /**
     * Stays zero until startSession, and showEmailLogin does nothing while it is zero.
     */
    private int loginFragmentContainerId;

    /**
     * Shared by sign-in and sign-up, so starting either one cancels the other. The field is
     * cleared on any response and on any failure that was not a cancel.
     */
    private Call<UserResponse> userCall;
    private Call<ResetPasswordResponse> resetPasswordCall;

    public AptivadaClient(@NonNull FragmentActivity activity,
                          @NonNull RegistrationFeatureProvider provider,
                          @NonNull Registration feature,
                          @NonNull String apiKey,
                          @NonNull String accountId,
                          @Nullable String regAttributeKey,
                          @Nullable String regAttributeValue,
                          boolean shouldShowOnLaunch,
                          @NonNull String baseUrl) {
        this.provider = provider;
        this.activity = activity;
        this.feature = feature;
        this.apiKey = apiKey;
        this.accountId = accountId;
        this.regAttributeKey = regAttributeKey;
        this.regAttributeValue = regAttributeValue;
        this.shouldShowOnLaunch = shouldShowOnLaunch;

        // Retrofit requires the base URL to end in "/" when it contains a path; JSON bodies are
        // converted with Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        service = retrofit.create(AptivadaService.class);

        // Not cancelable, so the user cannot dismiss it while a call runs; only the callbacks and
        // ShowDialogFragmentRunnable dismiss it.
        loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        loading.setIndeterminate(true);
        loading.setCancelable(false);

        sharedPreferences = activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE);

        // Runs in the constructor so isLoggedIn and getEmail reflect the stored user before
        // startSession.
        loadUserFromPrefs();
    }

    @Override
    public boolean isLoggedIn() {
        return accessToken != null;
    }

    /**
     * Returns true when the back press was consumed. If the login fragment handles the press
     * itself, or the screen is a non-welcome login screen that gets closed, the result is true. A
     * welcome screen that does not handle the press returns false, and so does having no login
     * fragment, so the activity handles the press.
     */
    @Override
    public boolean onBackPressed() {
        if (loginFragment != null) {
            if (!loginFragment.onBackPressed()) {
                if (!loginFragment.isWelcomeInstance()) {
                    closeLogin();
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void startSession(int loginFragmentContainerId) {
        Log.d(TAG, "startSession " + (didStartSession ? "already started" : "first time"));
        this.loginFragmentContainerId = loginFragmentContainerId;
        // A login screen the system restored with the activity gets this client back.
        Fragment restored = activity.getSupportFragmentManager().findFragmentById(loginFragmentContainerId);
        if (restored instanceof AptivadaLoginFragment) {
            loginFragment = (AptivadaLoginFragment) restored;
            loginFragment.setAptivadaClient(this);
        }
        // Only the first call can prompt for login. Later calls report a started session without
        // asking again.
        if (!didStartSession) {
            didStartSession = true;
            initializeSession();
        } else {
            provider.onSessionStarted(false);
        }
    }

    @Override
    public void showWelcome(int loginFragmentContainerId) {
        // A restored login screen stays instead of a second one stacking on it.
        if (loginFragment != null) {
            provider.loginStarted();
            return;
        }
        // The welcome instance differs from the login instance in onBackPressed: an unhandled back
        // press on it is passed to the activity instead of closing it. commitAllowingStateLoss
        // keeps the add from throwing if the activity state is already saved.
        loginFragment = AptivadaLoginFragment.newWelcomeInstance();
        loginFragment.setAptivadaClient(this);
        activity.getSupportFragmentManager().beginTransaction()
                .add(loginFragmentContainerId, loginFragment)
                .commitAllowingStateLoss();
        provider.loginStarted();
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Every call builds a new fragment and replaces the reference that updateCurrentUserView
        // and logout notify.
        loyaltyFragment = new AptivadaLoyaltyFragment();
        loyaltyFragment.setAptivadaClient(this);
        return loyaltyFragment;
    }

    /**
     * Cancelled Retrofit calls still reach onFailure, but with isCanceled true, and the callbacks
     * ignore them, so no alert appears after the session ends. The setUserAttributes call is not
     * kept in a field, so this does not cancel it.
     */
    @Override
    public void endSession() {
        if (userCall != null) {
            userCall.cancel();
            userCall = null;
        }
        if (resetPasswordCall != null) {
            resetPasswordCall.cancel();
            resetPasswordCall = null;
        }
    }

    public Registration getFeature() {
        return feature;
    }

    String getEmail() {
        return email;
    }

    /**
     * Closes the login screen and postpones the launch prompt by 30 days; skipLogin does the same
     * with 60 days.
     */
    void remindLater() {
        remindLater(30);
    }

    void skipLogin() {
        remindLater(60);
    }

    /**
     * The identity check stops an older fragment that closes late from clearing the reference to a
     * newer one.
     */
    void onLoyaltyFragmentClosed(AptivadaLoyaltyFragment fragment) {
        if (loyaltyFragment == fragment) {
            loyaltyFragment = null;
        }
    }

    /**
     * Passes the feature's foreground and background colors so the provider can style the page.
     */
    void showWebsite(String url) {
        FeatureColors colors = feature.getColors();
        provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    /**
     * Prefills the dialog from the login form's email field. A valid address is written back to
     * that field and sent as a reset request. An invalid address only shows an alert and sends
     * nothing.
     */
    void showRecoverPassword(final EditText emailField) {
        TextDialogFragment dialog = TextDialogFragment.newInstance(
                R.string.aptivada_reset_password_title,
                R.string.aptivada_reset_password_message,
                R.string.triton_send_password_button,
                android.R.string.cancel);
        dialog.setConfigurator(new TextDialogFragment.TextDialogConfigurator() {
            @Override
            public void onConfigureTextDialog(TextDialogFragment dialog, EditText text) {
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                text.setText(emailField.getText().toString());
            }
        });
        dialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment dialog, String text) {
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    emailField.setText(text);
                    if (!loading.isAdded()) {
                        loading.show(activity.getSupportFragmentManager(), "aptivada loading");
                    }
                    // Cancelling the previous request means only the latest one can show a result;
                    // the cancelled one is ignored in onFailure.
                    if (resetPasswordCall != null) {
                        resetPasswordCall.cancel();
                    }
                    resetPasswordCall = service.resetPassword(apiKey,
                            new AptivadaService.ResetPasswordRequest(text, accountId));
                    resetPasswordCall.enqueue(new Callback<AptivadaService.ResetPasswordResponse>() {
                        @Override
                        public void onResponse(Call<ResetPasswordResponse> call,
                                               Response<ResetPasswordResponse> response) {
                            // There are three outcomes. A success shows the sent dialog. A failure
                            // body with a server message shows that message. Anything else,
                            // including an empty body or a non-2xx status, shows the generic
                            // failure text.
                            resetPasswordCall = null;
                            if (response.isSuccessful()) {
                                ResetPasswordResponse resetResponse = response.body();
                                if (resetResponse != null && resetResponse.isSuccess()) {
                                    // Posted through the handler, so loading is dismissed and the
                                    // alert shown on a later pass of the message loop rather than
                                    // inside the callback.
                                    new ShowDialogFragmentRunnable(
                                            AlertDialogFragment.newInstance(
                                                    R.string.triton_recover_sent_title,
                                                    R.string.triton_recover_sent_message, false))
                                            .post();
                                } else if (resetResponse != null && resetResponse.getMessage() != null) {
                                    new ShowDialogFragmentRunnable(
                                            AlertDialogFragment.newInstance(
                                                    activity.getString(R.string.triton_recover_not_sent),
                                                    resetResponse.getMessage(), false))
                                            .post();
                                } else {
                                    new ShowDialogFragmentRunnable(
                                            AlertDialogFragment.newInstance(R.string.triton_recover_not_sent,
                                                    R.string.triton_recover_failed, false))
                                            .post();
                                }
                            } else {
                                Log.w(TAG, "Reset Password Failed: " + response.code() + " " + response.message());
                                new ShowDialogFragmentRunnable(
                                        AlertDialogFragment.newInstance(R.string.triton_recover_not_sent,
                                                R.string.triton_recover_failed, false))
                                        .post();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResetPasswordResponse> call, Throwable t) {
                            // A cancelled call leaves the field alone, because the field already
                            // points to the replacement call, or is null after endSession.
                            if (!call.isCanceled()) {
                                resetPasswordCall = null;
                                Log.w(TAG, "Reset Password Failed", t);
                                new ShowDialogFragmentRunnable(
                                        AlertDialogFragment.newInstance(R.string.triton_recover_not_sent,
                                                R.string.triton_recover_failed, false))
                                        .post();
                            }
                        }
                    });
                } else {
                    AlertDialogFragment.newInstance(
                            R.string.triton_login_invalid_email, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment fragment) {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Reports the current login state, so the provider gets true after a successful sign-in or
     * sign-up and false after a reminder, a skip or a back press.
     */
    private void closeLogin() {
        Log.d(TAG, "closeLogin " + (loginFragment != null ? "had login fragment" : ""));
        if (loginFragment != null) {
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(loginFragment)
                    .commitAllowingStateLoss();
            loginFragment = null;
        }
        provider.loginFinished(isLoggedIn());
    }

    /**
     * Removing "re" along with the user keys resets the reminder. initializeSession then reads the
     * default 0, which is the epoch and before noon today, so the next session prompts again when
     * shouldShowOnLaunch is set.
     */
    void logout() {
        email = null;
        accessToken = null;
        sharedPreferences.edit()
                .remove("re")
                .remove("em")
                .remove("at")
                .apply();

        if (loyaltyFragment != null) {
            loyaltyFragment.onUserLoggedOut();
        }
        provider.onUserLevelChanged();
    }

    /**
     * Any sign-in or sign-up still in flight is cancelled first, so only this request's callback
     * acts on the result.
     */
    void verifyMemberCredentials(String emailAddress, String password) {
        if (userCall != null) {
            userCall.cancel();
        }
        if (!loading.isAdded()) {
            loading.show(activity.getSupportFragmentManager(), "aptivada loading");
        }
        userCall = service.signIn(apiKey,
                new AptivadaService.UserCredentials(accountId, emailAddress, password));
        userCall.enqueue(new Callback<AptivadaService.UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                userCall = null;
                if (response.isSuccessful()) {
                    UserResponse userResponse = response.body();
                    // Success needs a body, isSuccess and a user. The token is stored first
                    // because setUserAttributes and closeLogin both depend on isLoggedIn.
                    // closeLogin runs last so loginFinished sees true.
                    if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                        onUserLoggedIn(userResponse.getUser().getEmail(), userResponse.getAccessToken());
                        setUserAttributes();
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        updateCurrentUserView();
                        provider.onUserLevelChanged();
                        closeLogin();
                    } else if (userResponse != null && userResponse.getMessage() != null) {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(userResponse.getMessage(), false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    } else {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    }
                } else {
                    Log.w(TAG, "Verify Credentials Failed: " + response.code() + " " + response.message());
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                // Cancelled calls are ignored because the newer call, or endSession, already owns
                // userCall.
                if (!call.isCanceled()) {
                    userCall = null;
                    Log.w(TAG, "Verify Credentials Failed", t);
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }
        });
    }

    void createMember(String email, String password,
                      boolean female, String zip, String birthday,
                      String firstName, String lastName) {
        if (userCall != null) {
            userCall.cancel();
        }
        if (!loading.isAdded()) {
            loading.show(activity.getSupportFragmentManager(), "aptivada loading");
        }
        // Null unless both halves of the attribute pair are present. When present it is an
        // immutable one-entry map sent as the new user's custom data.
        Map<String, String> custom = null;
        if (regAttributeKey != null && !regAttributeKey.isEmpty() &&
                regAttributeValue != null && !regAttributeValue.isEmpty()) {
            custom = Collections.singletonMap(regAttributeKey, regAttributeValue);
        }
        userCall = service.signUp(apiKey,
                new AptivadaService.NewUserRequest(accountId,
                        new AptivadaService.NewUser(
                                firstName,
                                lastName,
                                email,
                                password,
                                zip,
                                birthday,
                                female,
                                custom)));
        userCall.enqueue(new Callback<AptivadaService.UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                userCall = null;
                if (response.isSuccessful()) {
                    UserResponse userResponse = response.body();
                    // Unlike sign-in, this path does not call setUserAttributes, because the
                    // attribute was already sent in the sign-up body.
                    if (userResponse != null && userResponse.isSuccess() && userResponse.getUser() != null) {
                        onUserLoggedIn(userResponse.getUser().getEmail(), userResponse.getAccessToken());
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        updateCurrentUserView();
                        provider.onUserLevelChanged();
                        closeLogin();
                    } else if (userResponse != null && userResponse.getMessage() != null) {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(userResponse.getMessage(), false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    } else {
                        if (loading.isAdded()) {
                            loading.dismissAllowingStateLoss();
                        }
                        AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                                .show(activity.getSupportFragmentManager(), "alert");
                    }
                } else {
                    // The sign-up failure paths mirror verifyMemberCredentials, including its log
                    // text and its generic login-failed alert.
                    Log.w(TAG, "Verify Credentials Failed: " + response.code() + " " + response.message());
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                if (!call.isCanceled()) {
                    userCall = null;
                    Log.w(TAG, "Verify Credentials Failed", t);
                    if (loading.isAdded()) {
                        loading.dismissAllowingStateLoss();
                    }
                    AlertDialogFragment.newInstance(R.string.aptivada_login_failed, false)
                            .show(activity.getSupportFragmentManager(), "alert");
                }
            }
        });
    }

    /**
     * Does nothing before startSession or while a login screen is already attached. It uses
     * commit, which throws IllegalStateException if the activity state has already been saved, so
     * it must be called while the activity is active.
     */
    void showEmailLogin() {
        if (loginFragmentContainerId != 0 && loginFragment == null) {
            loginFragment = AptivadaLoginFragment.newLoginInstance();
            loginFragment.setAptivadaClient(this);
            activity.getSupportFragmentManager().beginTransaction()
                    .add(loginFragmentContainerId, loginFragment)
                    .commit();
            provider.loginStarted();
        }
    }

    /**
     * Stores noon of today plus daysToAdd under "re" as epoch millis. For example, remindLater(30)
     * on day D at 09:00 stores noon of day D+30. initializeSession prompts only when the stored
     * time is strictly before noon today, so the prompt returns on day D+31.
     */
    private void remindLater(int daysToAdd) {
        Calendar reminderDate = noonToday();
        reminderDate.add(Calendar.DATE, daysToAdd);
        sharedPreferences.edit()
                .putLong("re", reminderDate.getTimeInMillis())
                .apply();
        closeLogin();
    }

    /**
     * Only a loyalty fragment that is currently attached is told; otherwise it picks up the email
     * when it is created.
     */
    private void updateCurrentUserView() {
        if (loyaltyFragment != null) {
            loyaltyFragment.onUserLoggedIn(email);
        }
    }

    /**
     * apply writes the preferences asynchronously, but the fields change immediately, so
     * isLoggedIn is true as soon as this returns.
     */
    private void onUserLoggedIn(String email, String accessToken) {
        this.email = email;
        this.accessToken = accessToken;
        sharedPreferences.edit()
                .putString("em", email)
                .putString("at", accessToken)
                .apply();
    }

    /**
     * Sends the request and forgets it: the outcome is only logged, nothing in the login flow
     * waits on it, and a failure leaves the user logged in.
     */
    private void setUserAttributes() {
        if (accessToken != null &&
                regAttributeKey != null && !regAttributeKey.isEmpty() &&
                regAttributeValue != null && !regAttributeValue.isEmpty()) {
            // The token is sent as an authorization header built by the request class, along with
            // the same one-entry attribute map used at sign-up.
            service.updateUser(apiKey, AptivadaService.UpdateUserRequest.authorizationHeader(accessToken),
                    new AptivadaService.UpdateUserRequest(accountId,
                            Collections.singletonMap(regAttributeKey, regAttributeValue)))
                    .enqueue(new Callback<AptivadaService.UpdateUserResponse>() {
                        @Override
                        public void onResponse(Call<UpdateUserResponse> call,
                                               Response<UpdateUserResponse> response) {
                            if (response.isSuccessful()) {
                                UpdateUserResponse body = response.body();
                                if (body != null) {
                                    Log.d(TAG, "setUserAttributes: " + (body.isSuccess() ?
                                            "success" : "failed - " + body.getMessage()));
                                } else {
                                    Log.d(TAG, "setUserAttributes: null response");
                                }
                            } else {
                                Log.d(TAG, "setUserAttributes: failed - " + response.code() + " " +
                                        response.message());
                            }
                        }

                        @Override
                        public void onFailure(Call<UpdateUserResponse> call, Throwable t) {
                            if (!call.isCanceled()) {
                                Log.d(TAG, "setUserAttributes: failed", t);
                            }
                        }
                    });
        }
    }

    /**
     * A stored token means no prompt and an immediate view refresh. Otherwise a missing "re" reads
     * as 0, the epoch, so a user who never deferred is prompted whenever shouldShowOnLaunch is
     * set.
     */
    private void initializeSession() {
        if (accessToken != null) {
            updateCurrentUserView();
            provider.onSessionStarted(false);
        } else {
            Calendar reminderDate = Calendar.getInstance();
            reminderDate.setTimeInMillis(sharedPreferences.getLong("re", 0));
            provider.onSessionStarted(shouldShowOnLaunch && reminderDate.before(noonToday()));
        }
    }

    /**
     * The email is read only when a token exists, and falls back to an empty string if its key is
     * absent.
     */
    private void loadUserFromPrefs() {
        accessToken = sharedPreferences.getString("at", null);
        if (accessToken != null) {
            email = sharedPreferences.getString("em", "");
        }
    }

    /**
     * Today's date at 12:00:00.000 in the default time zone. Fixing the time of day makes the
     * reminder comparison depend on the date alone, not on the hour the app was opened.
     */
    private static Calendar noonToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Defers showing an alert through the handler. The reset-password callbacks use it so the
     * progress dialog and the alert change on the activity's thread after the callback returns.
     */
    private class ShowDialogFragmentRunnable implements Runnable {

        private final DialogFragment dialogFragment;

        ShowDialogFragmentRunnable(DialogFragment dialogFragment) {
            this.dialogFragment = dialogFragment;
        }

        void post() {
            handler.post(this);
        }

        @Override
        public void run() {
            // Dismissed without an isAdded check, and with state loss allowed, so the alert
            // replaces the progress dialog even if state was already saved.
            loading.dismissAllowingStateLoss();
            dialogFragment.show(activity.getSupportFragmentManager(), "alert");
        }
    }
}
