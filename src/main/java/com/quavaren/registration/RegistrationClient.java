package com.quavaren.registration;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Feature;

/**
 * A user registration service as the app's activity drives it: a session started with the
 * activity, a welcome screen, a loyalty screen, and which features the user may use.
 */
public abstract class RegistrationClient {
    public abstract boolean isLoggedIn();

    /**
     * @return true when the client used the back press
     */
    public abstract boolean onBackPressed();

    /**
     * The activity passes its own results on here.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Starts the session; the provider hears onSessionStarted, with whether to show the welcome.
     *
     * @param containerId the view the login screens are added to
     */
    public abstract void startSession(int containerId);

    /**
     * containerId is the same view as for startSession.
     */
    public abstract void showWelcome(int containerId);

    public abstract Fragment getLoyaltyFragment();

    public abstract void endSession();

    /**
     * @return whether the user may use the feature; every feature by default
     */
    public boolean isFeatureAvailable(Feature feature) {
        // Override to restrict features; the provider hears onUserLevelChanged when the answer may
        // change.
        return true;
    }
}
