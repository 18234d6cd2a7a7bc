package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's buffering policy: the stand-in player reads as the source sends. */
public class DefaultLoadControl {
}
