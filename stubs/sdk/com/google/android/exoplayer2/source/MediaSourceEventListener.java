package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer 2's media source events; the stand-in sources send none. */
public interface MediaSourceEventListener {
}
