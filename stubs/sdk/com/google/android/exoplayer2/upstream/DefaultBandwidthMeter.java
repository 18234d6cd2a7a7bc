package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's bandwidth meter: it hears the data sources' transfers; the stand-in
 * player plays one stream and does not adapt to bandwidth, so nothing is measured.
 */
public class DefaultBandwidthMeter implements TransferListener<Object> {
    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {
    }

    @Override
    public void onBytesTransferred(Object source, int bytesTransferred) {
    }

    @Override
    public void onTransferEnd(Object source) {
    }
}
