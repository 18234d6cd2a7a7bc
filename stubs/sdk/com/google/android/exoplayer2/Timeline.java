package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2's timeline; the stand-in player reports none. */
public abstract class Timeline {
}
