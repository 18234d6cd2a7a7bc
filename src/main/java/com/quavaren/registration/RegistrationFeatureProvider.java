package com.quavaren.registration;

/**
 * What the app's activity does for a registration client.
 */
public interface RegistrationFeatureProvider {
    /**
     * @param showLogin whether the welcome screen should show now
     */
    void onSessionStarted(boolean showLogin);

    void loginStarted();

    /**
     * loggedIn tells whether the login ended with the user logged in.
     */
    void loginFinished(boolean loggedIn);

    /**
     * The user's login or metadata changed, so the features the user may use may have too.
     */
    void onUserLevelChanged();

    void showWebsite(String url, int foreground, int background);
}
