package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Stand-in for ExoPlayer 2's description of what a data source is to read. */
public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
