package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** Stand-in for ExoPlayer 2's data source: opened on a DataSpec, read, closed. */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * @return the length of the data, or C.LENGTH_UNSET
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * @return the number of bytes read, or C.RESULT_END_OF_INPUT
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
