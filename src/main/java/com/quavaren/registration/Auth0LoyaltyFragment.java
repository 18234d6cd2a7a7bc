/*
 * Shows either a signed-in state (logged-in label, email, log-out button and an optional
 * legal-link button) or a log-in prompt with a reason text, switching between them through
 * showLoggedIn. The Auth0Client set through setAuth0Client supplies the email, colours, reason and
 * legal link while the view is built. It also receives the button actions in onClick and is told
 * when the fragment is destroyed. onUserLoggedIn and onUserLoggedOut change the screen only after
 * onCreateView has run, which they detect through _email being set.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class Auth0LoyaltyFragment extends Fragment implements View.OnClickListener {
    private Auth0Client _auth0Client;
    private TextView _email;
    private Button _logInEmailButton;
    /**
     * Views shown together when logged in: the label, email and log-out button at indexes 0 to 2,
     * plus the legal button at index 3 only when one is configured.
     */
    private View[] _loggedInViews;
    private TextView _reasonText;
    private EventTrackerInterface _eventTracker;

    public void setAuth0Client(Auth0Client auth0Client) {
        _auth0Client = auth0Client;
    }

    /**
     * Before the view exists this call is ignored; onCreateView then takes the email from the
     * client instead.
     */
    public void onUserLoggedIn(String email) {
        if (_email != null) {
            _email.setText(email);
            showLoggedIn(true);
        }
    }

    public void onUserLoggedOut() {
        if (_email != null) {
            showLoggedIn(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth0_loyalty, container, false);
        String email = null;
        String reason = null;
        FeatureColors colors = null;
        Button legalButton = null;
        String legalButtonText;
        String legalButtonLink;
        // Without a client nothing is configured: the legal button is hidden, and the email,
        // reason and colours stay null.
        if (_auth0Client != null) {
            email = _auth0Client.getEmail();
            Registration feature = _auth0Client.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
            legalButtonText = feature.getLegalButtonText();
            legalButtonLink = feature.getLegalButtonLink();

            // The legal button needs both text and link. Its link travels in the view tag and is
            // read back in onClick.
            if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(legalButtonLink)) {
                legalButton = view.findViewById(R.id.auth0LoyaltyLegalButton);
                legalButton.setText(legalButtonText);
                legalButton.setTag(legalButtonLink);
            } else {
                view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
        }

        TextView title = view.findViewById(R.id.auth0LoyaltyTitle);
        _reasonText = view.findViewById(R.id.auth0LoyaltyReasonText);
        TextView loggedIn = view.findViewById(R.id.auth0LoyaltyLoggedInAs);
        _email = view.findViewById(R.id.auth0LoyaltyEmail);
        if (!TextUtils.isEmpty(email)) {
            _email.setText(email);
        }

        if (legalButton != null) {
            _loggedInViews = new View[4];
            _loggedInViews[3] = legalButton;
        } else {
            _loggedInViews = new View[3];
        }

        _loggedInViews[0] = loggedIn;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.auth0LoyaltyLogOutButton);

        _logInEmailButton = view.findViewById(R.id.auth0LoyaltyLoginEmailButton);

        if (reason == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reason);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }

        applyColors(colors, title, _reasonText, loggedIn, _email);
        if (legalButton != null) {
            // Index 2 holds the log-out view, cast to Button so it gets button colours and this
            // fragment as listener alongside the other buttons.
            applyColors(colors, this, legalButton, (Button) _loggedInViews[2], _logInEmailButton);
        } else {
            applyColors(colors, this, (Button) _loggedInViews[2], _logInEmailButton);
        }
        // The initial state comes from the client. With no client the log-in prompt shows, but
        // onClick ignores its taps.
        showLoggedIn(_auth0Client != null && _auth0Client.isLoggedIn());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_auth0Client != null) {
            // The client is told of the close only when one was set.
            _auth0Client.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onClick(View view) {
        if (_auth0Client == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.auth0LoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _auth0Client.showEmailLogin();
        } else if (id == R.id.auth0LoyaltyLogOutButton) {
            _auth0Client.logout();
        } else if (id == R.id.auth0LoyaltyLegalButton) {
            // Only a String tag opens a website, and onCreateView sets the tag only when a legal
            // link was configured.
            if (view.getTag() instanceof String) {
                _auth0Client.showWebsite((String) view.getTag());
            }
        }
    }

    /**
     * Relies on onCreateView having filled _loggedInViews and the other view fields. On logout the
     * reason text is shown again only if it holds text, so a reason field left empty stays hidden.
     */
    private void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View v : _loggedInViews) {
                v.setVisibility(View.VISIBLE);
            }

            _logInEmailButton.setVisibility(View.GONE);
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View v : _loggedInViews) {
                v.setVisibility(View.GONE);
            }

            _logInEmailButton.setVisibility(View.VISIBLE);
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);

            }
        }
    }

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

    /**
     * Listeners are attached whether or not colours exist; null colours skip only the text and
     * background styling.
     */
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }

            return;
        }

        ColorStateList textColors = colors.getButtonText();

        for (Button button : buttons) {
            button.setTextColor(textColors);
            setBackground(button, colors.getButtonBackgroundDrawable());

            button.setOnClickListener(listener);
        }
    }

    /**
     * View.setBackground exists from API 16 (JELLY_BEAN). Older versions use the deprecated
     * setBackgroundDrawable, hence the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
