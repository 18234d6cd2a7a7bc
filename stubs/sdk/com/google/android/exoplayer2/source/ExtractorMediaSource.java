package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/** Stand-in for ExoPlayer 2's progressive media source: a URI read through a data source. */
public class ExtractorMediaSource implements MediaSource {
    private final Uri _uri;
    private final DataSource.Factory _dataSourceFactory;

    /**
     * Ignores handler, listener and extractors, which ExoPlayer uses for load events and parsing.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
                                Handler eventHandler, MediaSourceEventListener eventListener) {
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
