package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2's listener to a data source's transfers. */
public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
