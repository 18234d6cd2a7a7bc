/*
 * Creates playlist data sources and gives each one a new ICY data source from the given factory.
 * The playlist fetch and the stream fetch share the client and user agent, but no two playlist
 * sources share a stream's response or stream.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes playlist data sources whose streams are read through the given ICY data sources.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final IcyHttpDataSourceFactory _icyHttpDataSourceFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent,
                                         IcyHttpDataSourceFactory icyHttpDataSourceFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _icyHttpDataSourceFactory = icyHttpDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, _icyHttpDataSourceFactory.createDataSource());
    }
}
