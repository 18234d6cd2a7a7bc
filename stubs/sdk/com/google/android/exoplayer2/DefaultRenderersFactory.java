package com.google.android.exoplayer2;

import android.content.Context;

/** Stand-in for ExoPlayer 2's renderers: the stand-in player renders no audio. */
public class DefaultRenderersFactory {
    /**
     * Ignores the context, unlike ExoPlayer.
     */
    public DefaultRenderersFactory(Context context) {
    }
}
