package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2's track selection; the stand-in player plays the one stream. */
public interface TrackSelection {
    interface Factory {
    }
}
