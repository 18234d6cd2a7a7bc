package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/** Stand-in for ExoPlayer 2's media source: what the stand-in player reads, and through what. */
public interface MediaSource {
    Uri getUri();

    DataSource.Factory getDataSourceFactory();
}
