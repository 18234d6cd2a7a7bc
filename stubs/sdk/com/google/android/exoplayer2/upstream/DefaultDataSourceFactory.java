package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's default data source factory: network URIs go to the given base
 * factory's data sources (the stand-in player reads only network streams).
 */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory _baseDataSourceFactory;

    /**
     * The listener is dropped, whereas ExoPlayer's factory hands it to each source it makes.
     */
    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
                                    DataSource.Factory baseDataSourceFactory) {
        _baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return _baseDataSourceFactory.createDataSource();
    }
}
