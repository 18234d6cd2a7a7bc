/*
 * Hosts a three-page sign-in flow in a ViewFlipper: welcome (0), email login (1) and email sign-up
 * (2). The start page comes from the fragment arguments set by the factory methods and is read
 * back in onAttach. onCreateView wires the pages, applies the feature colours and reason text
 * taken from the Auth0Client, and attaches the click listeners. onClick logs events, flips pages
 * and validates input, then hands valid input to the client. onBackPressed lets the host step back
 * through the pages.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ErrorTextWatcher;
import com.quavaren.wallaby.util.TextInputLayoutHelper;
import com.talvetix.view.AlertDialogFragment;

public class Auth0LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Buttons across all three pages. applyColors gives each one this fragment as its click
     * listener and, when colours exist, the button text colours and background, so a button
     * missing from this list never reacts to taps.
     */
    private static final int[] BUTTONS = new int[]{
            R.id.auth0WelcomeLogInEmailButton, R.id.auth0WelcomeRemindButton, R.id.auth0WelcomeSkipButton,
            R.id.tritonLoginLoginButton, R.id.tritonLoginSignUpButton, R.id.auth0SignupEmailSubmitButton
    };
    /**
     * Page titles and "or" separators that take the plain foreground colour; unlike the fields
     * recoloured in onCreateView, they get no hint colour.
     */
    private static final int[] TEXT_VIEWS = new int[]{
            R.id.auth0WelcomeOr, R.id.tritonLoginTitle, R.id.tritonLoginOr, R.id.auth0SignupEmailTitle
    };
    /**
     * Divider lines are tinted with an SRC_IN colour filter, which keeps each image's shape but
     * replaces its colour with the foreground colour.
     */
    private static final int[] IMAGE_VIEWS = new int[]{
            R.id.auth0WelcomeLine1, R.id.auth0WelcomeLine2, R.id.tritonLoginLine1, R.id.tritonLoginLine2
    };

    private Auth0Client _auth0Client;

    private ViewFlipper _view;

    private EditText _loginEmail;
    private EditText _loginPassword;

    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;

    private EventTrackerInterface _eventTracker;

    /**
     * Page index the flipper opens on (0 welcome, 1 login), read from the arguments in onAttach;
     * it also decides whether back on the login page is handled here.
     */
    private int _initialFlip;

    public static Auth0LoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static Auth0LoginFragment newLoginInstance() {
        return newInstance(1);
    }

    /**
     * The start page is kept in the arguments bundle, which survives the system recreating the
     * fragment; onAttach reads it back with 0 as the default.
     */
    private static Auth0LoginFragment newInstance(int startWith) {
        Auth0LoginFragment result = new Auth0LoginFragment();
        Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", startWith);
        result.setArguments(args);
        return result;
    }

    public void setAuth0Client(Auth0Client auth0Client) {
        _auth0Client = auth0Client;
    }

    /**
     * Returns true when the press was handled by flipping back one page. Example: newLoginInstance
     * opens on page 1, so back there returns false and the host handles it. From sign-up (page 2)
     * it always goes to page 1 and returns true. It needs _view, so it must run after
     * onCreateView.
     */
    public boolean onBackPressed() {
        switch (_view.getDisplayedChild()) {
            case 0:
                return false;

            case 1:
                if (_initialFlip == 1) {
                    return false;
                }

                _view.setDisplayedChild(0);
                return true;

            case 2:
                _view.setDisplayedChild(1);
                return true;
        }

        return false;
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventTrackerInterface, or this cast throws a
        // ClassCastException while attaching.
        _eventTracker = (EventTrackerInterface) context;
        _initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flipper's children are indexed 0 welcome, 1 email login and 2 email sign-up,
        // matching the values used by onBackPressed and onClick.
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_auth0_login, container, false);
        _view.setDisplayedChild(_initialFlip);

        TextView welcomeTitle = _view.findViewById(R.id.auth0WelcomeTitle);
        TextView reasonText = _view.findViewById(R.id.auth0ReasonText);

        _loginEmail = _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = _view.findViewById(R.id.tritonLoginForgotPassword);
        // Forgot-password is a TextView outside BUTTONS, so it needs its own listener here.
        forgotPassword.setOnClickListener(this);

        _emailEmail = _view.findViewById(R.id.auth0SignupEmailEmail);
        ErrorTextWatcher.watch(_emailEmail, true);

        _emailPassword = _view.findViewById(R.id.auth0SignupEmailPassword);
        ErrorTextWatcher.watch(_emailPassword, false);

        _emailConfirmPassword = _view.findViewById(R.id.auth0SignupEmailConfirmPassword);
        ErrorTextWatcher.watch(_emailConfirmPassword, false);

        FeatureColors colors = null;
        String reason = null;
        // setAuth0Client may not have been called; a fragment the system recreates gets its client
        // from startSession. Without one the default layout colours are kept and the reason text
        // is hidden.
        if (_auth0Client != null) {
            Registration feature = _auth0Client.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
        }

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // This runs even with null colours, because this overload is also what attaches the click
        // listeners to every entry in BUTTONS.
        applyColors(colors);
        applyColors(colors, welcomeTitle, reasonText, _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword);
        // Only the three sign-up fields also get TextInputLayoutHelper colouring; the two login
        // fields keep only the plain text and hint colours applied above.
        if (colors != null) {
            int foregroundColor = colors.getForeground();
            TextInputLayoutHelper.setColor(_emailEmail, foregroundColor);
            TextInputLayoutHelper.setColor(_emailPassword, foregroundColor);
            TextInputLayoutHelper.setColor(_emailConfirmPassword, foregroundColor);
        }

        return _view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.auth0WelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);
        } else if (id == R.id.auth0WelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _auth0Client.remindLater();
        } else if (id == R.id.auth0WelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _auth0Client.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            // _loginEmail only supplies the window token for hiding the keyboard. It shares the
            // window with the fields on the other pages, so this also works from the sign-up page.
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _auth0Client.showRecoverPassword(_loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(2);
        } else if (id == R.id.auth0SignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        }
    }

    /**
     * Validates in order and reports only the first problem, in a dialog. For example, an invalid
     * email with an empty password shows only the invalid-email message. errorResId 0 means no
     * error, since Android resource IDs are never 0. Credentials reach the client only when both
     * checks pass.
     */
    private void doLogIn() {
        String email = _loginEmail.getText().toString();
        String password = _loginPassword.getText().toString();

        int errorResId = 0;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorResId = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            errorResId = R.string.triton_login_no_password;
        }

        if (errorResId != 0) {
            AlertDialogFragment.newInstance(errorResId, false).show(getChildFragmentManager(), "alert");
        } else {
            _auth0Client.verifyMemberCredentials(email, password);
        }
    }

    /**
     * Unlike doLogIn, this checks every field, marks each failure inline and moves focus to the
     * first failing field. Example: a bad email plus an empty password sets two errors and focuses
     * the email field. The confirm field is compared only when the password is not empty.
     */
    private void doEmailSubmit() {
        String email = _emailEmail.getText().toString();
        String password = _emailPassword.getText().toString();
        String confirm = _emailConfirmPassword.getText().toString();
        boolean hasError = false;

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            TextInputLayoutHelper.setError(_emailEmail, getString(R.string.triton_login_invalid_email));
            hasError = true;
            _emailEmail.requestFocus();
        }

        if (TextUtils.isEmpty(password)) {
            TextInputLayoutHelper.setError(_emailPassword, getString(R.string.triton_login_no_password));
            if (!hasError) {
                _emailPassword.requestFocus();
            }

            hasError = true;
        } else if (!password.equals(confirm)) {
            TextInputLayoutHelper.setError(_emailConfirmPassword, getString(R.string.triton_signup_passwords_not_equal));
            if (!hasError) {
                _emailConfirmPassword.requestFocus();
            }

            hasError = true;
        }

        if (!hasError) {
            _auth0Client.createMember(email, password);
        }
    }

    /**
     * Does nothing when the input method service is unavailable; within this class only the hide
     * path is used.
     */
    private void setImeVisibility(boolean visible, View focused) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (visible) {
                imm.showSoftInput(focused, 0);
            } else {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    /**
     * With null colours, only the button listeners are attached and the layout keeps its own
     * colours. Otherwise the background, buttons, text views and lines are recoloured. It needs
     * _view, so it runs after inflation.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }

            return;
        }

        _view.setBackgroundColor(colors.getBackground());
        ColorStateList textColors = colors.getButtonText();
        for (int id : BUTTONS) {
            Button button = _view.findViewById(id);
            button.setTextColor(textColors);
            setBackground(button, colors.getButtonBackgroundDrawable());
            button.setOnClickListener(this);
        }

        int foregroundColor = colors.getForeground();
        for (int id : TEXT_VIEWS) {
            TextView view = _view.findViewById(id);
            view.setTextColor(foregroundColor);
        }

        for (int id : IMAGE_VIEWS) {
            ImageView view = _view.findViewById(id);
            view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The hint colour is derived from the foreground colour for the given views; null colours
     * leave the views untouched.
     */
    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors != null) {
            int color = colors.getForeground();
            int hint = FeatureColors.createHintColor(color);

            for (TextView view : views) {
                view.setTextColor(color);
                view.setHintTextColor(hint);
            }
        }
    }

    private static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
