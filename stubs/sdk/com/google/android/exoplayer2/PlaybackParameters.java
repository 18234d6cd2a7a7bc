package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's playback speed and pitch; the stand-in player never changes them. */
public final class PlaybackParameters {
}
