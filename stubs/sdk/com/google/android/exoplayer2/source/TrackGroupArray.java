package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2's track groups; the stand-in player reports none. */
public final class TrackGroupArray {
}
