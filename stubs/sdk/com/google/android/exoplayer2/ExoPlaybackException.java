package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's playback error: here, always a failure of the source.
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(Exception cause) {
        super(cause);
    }
}
