package com.quavaren.volley;

import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by an activity that hands its fragments the app's image loader.
 */
public interface VolleyProvider {
    /**
     * Fragments call this to load images through the host activity's loader.
     */
    ImageLoader getImageLoader();
}
