package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2's selected tracks; the stand-in player reports none. */
public final class TrackSelectionArray {
}
