package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Stand-in for ExoPlayer 2's bandwidth-driven track selection. */
public class AdaptiveTrackSelection implements TrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        /**
         * Ignores the meter ExoPlayer adapts to.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
