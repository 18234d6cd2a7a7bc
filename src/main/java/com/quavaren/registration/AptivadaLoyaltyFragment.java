/*
 * Shows a panel with two states. Logged in, it shows a label, the user's email, a log-out button
 * and an optional legal-link button. Logged out, it shows the log-in button and any reason text
 * instead. onCreateView fills it from the AptivadaClient's email, feature texts and colors.
 * onUserLoggedIn and onUserLoggedOut toggle it later, but only once the view exists. Clicks are
 * forwarded to the client, and onDestroy reports the fragment's end to the client.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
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

public class AptivadaLoyaltyFragment extends Fragment implements View.OnClickListener {

    void setAptivadaClient(AptivadaClient aptivadaClient) {
        this.aptivadaClient = aptivadaClient;
    }

    private AptivadaClient aptivadaClient;
    private EventTrackerInterface eventTracker;
    /**
     * Views shown only while logged in: label, email, log-out button, and the legal button at
     * index 3 when it exists.
     */
    private View[] loggedInViews;
    private TextView reasonText;
    private TextView email;
    private Button logInEmailButton;

    /**
     * email stays null until onCreateView runs, so calls made before that are ignored.
     */
    void onUserLoggedIn(String emailValue) {
        if (email != null) {
            email.setText(emailValue);
            showLoggedIn(true);
        }
    }

    void onUserLoggedOut() {
        if (email != null) {
            showLoggedIn(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement EventTrackerInterface, otherwise this cast throws
        // ClassCastException.
        eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth0_loyalty, container, false);
        String emailValue = null;
        FeatureColors colors = null;
        String reasonTextValue = null;
        String legalText = null;
        String legalLink = null;
        if (aptivadaClient != null) {
            emailValue = aptivadaClient.getEmail();
            Registration feature = aptivadaClient.getFeature();
            colors = feature.getColors();
            reasonTextValue = feature.getReasonText();
            legalText = feature.getLegalButtonText();
            legalLink = feature.getLegalButtonLink();
        }

        Button legalButton = null;

        // Both the text and the link must be non-empty, otherwise the legal button stays hidden in
        // both states because it never joins loggedInViews.
        if (TextUtils.isEmpty(legalText) || TextUtils.isEmpty(legalLink)) {
            view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
        } else {
            legalButton = view.findViewById(R.id.auth0LoyaltyLegalButton);
            legalButton.setText(legalText);
            // onClick reads the link back from this tag.
            legalButton.setTag(legalLink);
        }

        TextView title = view.findViewById(R.id.auth0LoyaltyTitle);
        reasonText = view.findViewById(R.id.auth0LoyaltyReasonText);
        TextView loggedInAs = view.findViewById(R.id.auth0LoyaltyLoggedInAs);
        email = view.findViewById(R.id.auth0LoyaltyEmail);
        if (!TextUtils.isEmpty(emailValue)) {
            email.setText(emailValue);
        }


        if (legalButton != null) {
            // The array length decides whether showLoggedIn toggles the legal button too.
            loggedInViews = new View[4];
            loggedInViews[3] = legalButton;
        } else {
            loggedInViews = new View[3];
        }

        loggedInViews[0] = loggedInAs;
        loggedInViews[1] = email;
        loggedInViews[2] = view.findViewById(R.id.auth0LoyaltyLogOutButton);

        logInEmailButton = view.findViewById(R.id.auth0LoyaltyLoginEmailButton);

        if (reasonTextValue == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reasonTextValue);
        }

        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }

        applyColors(colors, title, reasonText, loggedInAs, email);

        if (legalButton != null) {
            // This overload also attaches the click listeners, so it runs whether or not colors
            // exist.
            applyColors(colors, this, legalButton, (Button) loggedInViews[2], logInEmailButton);
        } else {
            applyColors(colors, this, (Button) loggedInViews[2], logInEmailButton);
        }

        // Sets the starting state; without a client the panel opens logged out.
        showLoggedIn(aptivadaClient != null && aptivadaClient.isLoggedIn());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aptivadaClient != null) {
            aptivadaClient.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until a client is set.
        if (aptivadaClient == null) {
            return;
        }

        final int id = v.getId();

        if (id == R.id.auth0LoyaltyLoginEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            aptivadaClient.showEmailLogin();
        } else if (id == R.id.auth0LoyaltyLogOutButton) {
            aptivadaClient.logout();
        } else if (id == R.id.auth0LoyaltyLegalButton) {
            Object tag = v.getTag();
            if (tag instanceof String) {
                aptivadaClient.showWebsite((String) tag);
            }
        }
    }

    private void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View view : loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            logInEmailButton.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        } else {
            for (View view : loggedInViews) {
                view.setVisibility(View.GONE);
            }
            logInEmailButton.setVisibility(View.VISIBLE);
            // The reason reappears only if it holds text, while in the logged-in state it is
            // always hidden.
            if (reasonText.length() > 0) {
                reasonText.setVisibility(View.VISIBLE);
            }
        }
    }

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
     * Listeners are attached in both branches, and styling happens only when colors exist.
     */
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
            return;
        }

        ColorStateList buttonText = colors.getButtonText();

        for (Button button : buttons) {
            button.setTextColor(buttonText);
            button.setBackground(colors.getButtonBackgroundDrawable());
            button.setOnClickListener(listener);
        }
    }
}
