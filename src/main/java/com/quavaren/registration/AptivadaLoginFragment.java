/*
 * Runs a three-screen registration flow held in one ViewFlipper. Child 0 has the log-in-by-email,
 * remind and skip buttons, child 1 is an email login form and child 2 is a sign-up form. A factory
 * stores the starting child in the arguments. onAttach reads it back, and onCreateView shows that
 * child, binds the form fields and styles them from the client's feature colors when a client has
 * been set. A single onClick either flips between children or validates form input and hands it to
 * the AptivadaClient, while onBackPressed walks back through the children.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.DatePickerFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AptivadaLoginFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = AptivadaLoginFragment.class.getSimpleName();
    /**
     * Matches exactly the text that the date picker callback writes onto the birthday button. For
     * example, "DOB: 1990-07-04" gives groups "1990", "07" and "04", and any other button text
     * does not match.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Buttons that applyColors(FeatureColors) wires to this fragment's onClick, and restyles when
     * colors exist.
     */
    private static final int[] BUTTONS = {
            R.id.auth0WelcomeLogInEmailButton,
            R.id.auth0WelcomeRemindButton,
            R.id.auth0WelcomeSkipButton,
            R.id.tritonLoginLoginButton,
            R.id.tritonLoginSignUpButton,
            R.id.tritonSignupEmailSetBirthdayButton,
            R.id.tritonSignupEmailSubmitButton,
    };
    /**
     * Static texts that get the foreground color when colors exist.
     */
    private static final int[] TEXT_VIEWS = {
            R.id.auth0WelcomeOr,
            R.id.tritonLoginTitle,
            R.id.tritonLoginOr,
            R.id.tritonSignupEmailTitle
    };
    /**
     * Divider images tinted with the foreground color by a MULTIPLY filter.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.auth0WelcomeLine1,
            R.id.auth0WelcomeLine2,
            R.id.tritonLoginLine1,
            R.id.tritonLoginLine2
    };

    /**
     * Starts on child 0, which is the only case isWelcomeInstance reports as true.
     */
    static AptivadaLoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static  AptivadaLoginFragment newLoginInstance() {
        return newInstance(1);
    }

    /**
     * startWith is the flipper child shown first. The welcome instance uses 0 and the login
     * instance uses 1.
     */
    private static AptivadaLoginFragment newInstance(int startWith) {
        AptivadaLoginFragment frag = new AptivadaLoginFragment();

        // Sized for the single start-child entry.
        Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", startWith);
        frag.setArguments(args);

        return frag;
    }

    private AptivadaClient aptivadaClient;
    private EventTrackerInterface eventTracker;
    /**
     * Index of the child shown first, read from the arguments in onAttach and 0 when there are
     * none. onBackPressed and isWelcomeInstance both depend on it.
     */
    private int initialFlip;

    private ViewFlipper view;
    private EditText loginEmail;
    private EditText loginPassword;
    private EditText emailEmail;
    private EditText emailPassword;
    private EditText emailConfirmPassword;
    private EditText emailZipCode;
    private Button emailFemaleButton;
    private Button emailMaleButton;
    private Button emailSetBirthdayButton;
    private EditText emailFirstName;
    private EditText emailLastName;

    /**
     * Read in onCreateView for the reason text and colors, and called by the clicks that hand work
     * off, such as remind, skip, log in and submit.
     */
    void setAptivadaClient(AptivadaClient aptivadaClient) {
        this.aptivadaClient = aptivadaClient;
    }

    /**
     * Returns true when it consumed the back press by flipping to an earlier child, and false to
     * let the caller handle it. From sign-up it goes to login, and from login it goes to child 0
     * unless login was the starting child. For example, a login instance showing child 1 returns
     * false.
     */
    public boolean onBackPressed() {
        int current = view.getDisplayedChild();
        switch (current) {
            case 1:
                if (initialFlip == 1) {
                    return false;
                }
                view.setDisplayedChild(0);
                return true;
            case 2:
                view.setDisplayedChild(1);
                return true;
            case 0:
            default:
                return false;
        }
    }

    boolean isWelcomeInstance() {
        return initialFlip == 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement EventTrackerInterface, otherwise this cast throws
        // ClassCastException.
        eventTracker = (EventTrackerInterface) context;
        Bundle args = getArguments();
        initialFlip = args == null ? 0 : args.getInt("com.quavaren.registration.START_WITH", 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewFlipper) inflater.inflate(R.layout.fragment_aptivada_login, container, false);
        // Each newly created view starts from initialFlip, not from the child that was shown
        // before.
        view.setDisplayedChild(initialFlip);

        TextView title = view.findViewById(R.id.auth0WelcomeTitle);
        TextView reasonText = view.findViewById(R.id.auth0ReasonText);
        loginEmail = view.findViewById(R.id.tritonLoginEmail);
        loginPassword = view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = view.findViewById(R.id.tritonLoginForgotPassword);
        // Forgot-password is a TextView outside BUTTONS, so its listener is set here.
        forgotPassword.setOnClickListener(this);

        emailEmail = view.findViewById(R.id.tritonSignupEmailEmail);
        emailPassword = view.findViewById(R.id.tritonSignupEmailPassword);
        emailConfirmPassword = view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        emailZipCode = view.findViewById(R.id.tritonSignupEmailZipCode);
        emailFemaleButton = view.findViewById(R.id.tritonSignupEmailFemale);
        // Female starts selected, and createMember receives this button's selected state, so true
        // means female.
        emailFemaleButton.setSelected(true);
        emailMaleButton = view.findViewById(R.id.tritonSignupEmailMale);
        // Makes the two buttons act as a radio pair: the clicked one becomes selected and the
        // other is cleared. Clicking the already selected one keeps it selected.
        Button.OnClickListener radioGroupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == emailFemaleButton) {
                    emailMaleButton.setSelected(false);
                } else {
                    emailFemaleButton.setSelected(false);
                }
            }
        };
        emailFemaleButton.setOnClickListener(radioGroupListener);
        emailMaleButton.setOnClickListener(radioGroupListener);
        emailSetBirthdayButton = view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);
        emailFirstName = view.findViewById(R.id.aptivadaSignupFirstName);
        emailLastName = view.findViewById(R.id.aptivadaSignupLastName);

        String reason = null;
        FeatureColors colors = null;
        // Without a client, reason and colors stay null, so the reason view is hidden and only
        // click listeners get wired.
        if (aptivadaClient != null) {
            Registration feature = aptivadaClient.getFeature();
            reason = feature.getReasonText();
            colors = feature.getColors();
        }

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // Also attaches the click listeners for BUTTONS, so it must run even when colors is null.
        applyColors(colors);
        applyColors(colors, title, reasonText,
                loginEmail, loginPassword, forgotPassword,
                emailEmail, emailPassword, emailConfirmPassword, emailZipCode,emailFirstName, emailLastName);
        // The sex buttons use the inverse scheme so that their selected state stands out.
        applyInverseColors(colors, emailFemaleButton, emailMaleButton);

        return view;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.auth0WelcomeLogInEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            view.setDisplayedChild(1);
        } else if (id == R.id.auth0WelcomeRemindButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            aptivadaClient.remindLater();
        } else if (id == R.id.auth0WelcomeSkipButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            aptivadaClient.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            // The window token from loginEmail works for every child because they all share the
            // fragment's window.
            setImeVisibility(false, loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, loginEmail);
            // Passes the field itself rather than its text.
            aptivadaClient.showRecoverPassword(loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, loginEmail);
            view.setDisplayedChild(2);
        } else if (id == R.id.tritonSignupEmailSetBirthdayButton) {
            doSetBirthday(emailSetBirthdayButton);
        } else if (id == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(false, loginEmail);
            doEmailSubmit();
        }
    }

    private void doSetBirthday(final Button button) {
        // Defaults to today unless the button text already holds a date.
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        // Start from today unless the button already shows a date
        Matcher matcher = BIRTHDAY_PATTERN.matcher(button.getText().toString());
        if (matcher.matches()) {
            try {
                year = Integer.parseInt(matcher.group(1));
                // Calendar months are zero-based, so "07" becomes 6.
                month = Integer.parseInt(matcher.group(2)) - 1; // Jan = 0, Feb = 1 ...
                dayOfMonth = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException parsing DOB: " + button.getText().toString(), e);
            }
        }

        DatePickerFragment frag = DatePickerFragment.newInstance(0, year, month, dayOfMonth);
        frag.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int dayOfMonth) {
                // Converts the picker's zero-based month back, e.g. (1990, 6, 4) gives "DOB:
                // 1990-07-04", which BIRTHDAY_PATTERN matches on the next open and on submit.
                // Locale.US keeps the digits ASCII.
                String s = String.format(Locale.US, "DOB: %04d-%02d-%02d", year, (month + 1), dayOfMonth);
                button.setText(s);
            }
        });
        frag.show(getChildFragmentManager(), "dialog");
    }


    /**
     * Checks run in order and the first failure wins: first the email format, then an empty
     * password.
     */
    private void doLogIn() {
        final String email = loginEmail.getText().toString();
        final String password = loginPassword.getText().toString();

        // 0 means no error; any other value is the string resource shown in the alert.
        int error = 0;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            error = R.string.triton_login_no_password;
        }

        if (error != 0) {
            AlertDialogFragment.newInstance(error, false).show(getChildFragmentManager(), "alert");
        } else {
            aptivadaClient.verifyMemberCredentials(email, password);
        }
    }


    /**
     * Validates in order: email format, non-empty password, matching confirmation, and both names
     * present. The birthday is optional, so text that does not match leaves birthdayDate null and
     * the submit still goes ahead. The zip code is passed on unchecked.
     */
    private void doEmailSubmit() {
        final String email = emailEmail.getText().toString();
        final String password = emailPassword.getText().toString();
        final String passwordConfirm = emailConfirmPassword.getText().toString();
        final String zip = emailZipCode.getText().toString();
        final String birthday = emailSetBirthdayButton.getText().toString();
        final String firstName = emailFirstName.getText().toString();
        final String lastName = emailLastName.getText().toString();

        Matcher matcher = BIRTHDAY_PATTERN.matcher(birthday);

        int error = 0;
        String birthdayDate = null;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            error = R.string.triton_login_no_password;
        } else if (!password.equals(passwordConfirm)) {
            error = R.string.triton_signup_passwords_not_equal;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            error = R.string.aptivada_login_no_name;
        } else if (matcher.matches()) {
            // Strips the "DOB: " prefix, e.g. "DOB: 1990-07-04" becomes "1990-07-04".
            birthdayDate = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }

        if (error != 0) {
            AlertDialogFragment.newInstance(error, false).show(getChildFragmentManager(), "alert");
        } else {
            aptivadaClient.createMember(email, password, emailFemaleButton.isSelected(), zip, birthdayDate, firstName, lastName);
        }
    }

    /**
     * Does nothing when the fragment is detached or no input method service is returned.
     */
    private void setImeVisibility(boolean show, View v) {
        InputMethodManager imm = null;
        if (getActivity() != null) {
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null) {
            if (show) {
                imm.showSoftInput(v, 0);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * With null colors it only wires BUTTONS to onClick. Otherwise it also sets the flipper
     * background, button text and backgrounds, text colors and divider tints.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                view.findViewById(id).setOnClickListener(this);
            }
            return;
        }

        view.setBackgroundColor(colors.getBackground());
        ColorStateList buttonText = colors.getButtonText();

        for (int id : BUTTONS) {
            Button button = view.findViewById(id);
            button.setTextColor(buttonText);
            button.setBackground(colors.getButtonBackgroundDrawable());
            button.setOnClickListener(this);
        }

        int foreground = colors.getForeground();
        for (int id : TEXT_VIEWS) {
            TextView textView = view.findViewById(id);
            textView.setTextColor(foreground);
        }

        for (int id : IMAGE_VIEWS) {
            ImageView divider = view.findViewById(id);
            divider.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Sets the foreground as text color and a hint color derived from it by createHintColor, and
     * does nothing for null colors.
     */
    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors != null) {
            int foreground = colors.getForeground();
            int hint = FeatureColors.createHintColor(foreground);
            for (TextView view : views) {
                view.setTextColor(foreground);
                view.setHintTextColor(hint);
            }
        }
    }

    /**
     * Builds a text color list where the first matching state wins: selected or pressed uses the
     * normal button text color, and the empty state set is the fallback with buttonNormal. So a
     * selected button shows the normal text color, while an unselected one shows text in the same
     * buttonNormal color that tints its background.
     */
    private static void applyInverseColors(FeatureColors colors, Button... buttons) {
        if (colors != null) {
            int buttonNormal = colors.getButtonNormal();
            int normalText = colors.getButtonText().getDefaultColor();
            int[][] states = {
                    new int[] { android.R.attr.state_selected },
                    new int[] { android.R.attr.state_pressed },
                    new int[]{}
            };

            int[] textColors = {
                    normalText, normalText,
                    buttonNormal,
            };

            ColorStateList buttonText =new ColorStateList(states, textColors);

            for (Button b : buttons) {
                b.setTextColor(buttonText);
                Drawable background = b.getBackground();
                background.setColorFilter(buttonNormal, PorterDuff.Mode.MULTIPLY);
            }
        }
    }
}
