package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2's track selector. */
public class DefaultTrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
