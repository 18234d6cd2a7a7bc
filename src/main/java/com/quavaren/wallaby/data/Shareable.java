package com.quavaren.wallaby.data;

/**
 * Content the user can share: its link and the messages that go with it.
 */
public interface Shareable {
    /**
     * @return whether the link can be opened in a web browser
     */
    boolean isBrowsable();

    /**
     * Shared alongside the messages. Check isBrowsable before opening it in a browser.
     */
    String getLink();

    String getShortMessage();

    String getFullMessage();

    /**
     * @return the e-mail subject, or null for the app's default
     */
    String getSubject();
}
