package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/** Stand-in for ExoPlayer 2's HLS media source: the stand-in player reads the playlist URI itself. */
public class HlsMediaSource implements MediaSource {
    private final Uri _uri;
    private final DataSource.Factory _dataSourceFactory;

    /**
     * Ignores handler and listener; unlike ExoPlayer, nothing here parses the playlist or loads
     * segments.
     */
    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, MediaSourceEventListener eventListener) {
        _uri = uri;
        _dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return _uri;
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return _dataSourceFactory;
    }
}
