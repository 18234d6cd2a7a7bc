package com.quavaren.media;

import android.net.Uri;
import android.os.Bundle;

/**
 * Optional hooks for play requests. Each default returns false, meaning the request is not
 * handled.
 */
public abstract class MediaSessionDelegate {
    /**
     * Play a specific media item. Return true if it can be handled, false if not.
     *
     * @param mediaId The id of the media item to play.
     * @param extras Optional parameters that may be used to provide more information about how
     *               to play.
     */
    public boolean onPlayFromMediaId(String mediaId, Bundle extras) { return false; }

    /**
     * Play a specific media item represented by a URI.
     * Return true if it can be handled, false if not.
     *
     * @param uri A URI that represents the specific media item to play.
     * @param extras Optional parameters that may be used to provide more information about how
     *               to play.
     */
    public boolean onPlayFromUri(Uri uri, Bundle extras) { return false; }

    /**
     * Play a media item found by a search.
     * Return true if it can be handled, false if not.
     *
     * @param query The search query.
     * @param extras Optional parameters that may be used to provide more information about how
     *               to play.
     */
    public boolean onPlayFromSearch(String query, Bundle extras) { return false; }
}
