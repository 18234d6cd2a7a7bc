package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's playback error: here, always the source's IOException.
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(IOException cause) {
        super(cause);
    }
}
