/*
 * Builds ExoPlayer data sources that fetch a URL with one blocking OkHttp call and read the
 * response body as the stream. Each source sends the user agent and "Icy-MetaData: 1". When the
 * reply carries an icy-metaint header, the body is wrapped in an IcyInputStream, which calls the
 * source back with each metadata block, and the source posts that report to the listener through
 * the handler. Every source shares the factory's client, user agent, transfer listener, handler
 * and metadata listener, but keeps its own response and stream between open and close.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Makes HTTP data sources over OkHttp that ask for ICY metadata ("Icy-MetaData: 1"). When the
 * server answers with icy-metaint, the metadata is taken out of the audio and reported to the
 * listener on the handler's thread.
 */
public class IcyHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final TransferListener<? super DataSource> _transferListener;
    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    public IcyHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent,
                                    TransferListener<? super DataSource> transferListener,
                                    Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _transferListener = transferListener;
        _handler = handler;
        _metadataListener = metadataListener;
    }

    @Override
    public DataSource createDataSource() {
        return new IcyHttpDataSource();
    }

    private class IcyHttpDataSource implements DataSource, IcyInputStream.IcyMetadataListener {
        /**
         * Set by open and not cleared by close, so getUri still reports the last URI after the
         * source is closed.
         */
        private Uri _uri;
        private Response _response;
        private InputStream _stream;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            _uri = dataSpec.uri;
            Request request = new Request.Builder()
                    .url(dataSpec.uri.toString())
                    .header("User-Agent", _userAgent)
                    .header("Icy-MetaData", "1")
                    .build();
            // execute blocks until the response headers arrive, so open must not run on the main
            // thread.
            _response = _okHttpClient.newCall(request).execute();
            if (!_response.isSuccessful()) {
                int code = _response.code();
                // close releases the response before the exception is thrown, so a failed open
                // holds no connection.
                close();
                throw new IOException("HTTP " + code + " for " + dataSpec.uri);
            }
            InputStream body = _response.body().byteStream();
            String metaInt = _response.header("icy-metaint");
            // For example, "icy-metaint: 16000" puts a metadata block after every 16000 bytes of
            // audio. Without the header, the body is read as it is.
            _stream = metaInt == null ? body : new IcyInputStream(body, Integer.parseInt(metaInt.trim()), this);
            if (_transferListener != null) {
                _transferListener.onTransferStart(this, dataSpec);
            }
            long length = _response.body().contentLength();
            // A live stream usually has no Content-Length, so contentLength is -1 and the length
            // is reported to ExoPlayer as unknown.
            return length < 0 ? C.LENGTH_UNSET : length;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            int read = _stream.read(buffer, offset, readLength);
            if (read == -1) {
                // ExoPlayer expects RESULT_END_OF_INPUT rather than the stream's -1 at the end of
                // the data.
                return C.RESULT_END_OF_INPUT;
            }
            if (_transferListener != null) {
                _transferListener.onBytesTransferred(this, read);
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return _uri;
        }

        @Override
        public void close() {
            if (_response != null) {
                _response.close();
                _response = null;
                // Clearing the response makes a second close do nothing, so onTransferEnd is
                // reported only once per open response.
                _stream = null;
                if (_transferListener != null) {
                    _transferListener.onTransferEnd(this);
                }
            }
        }

        @Override
        public void onMetadataReceived(final String metadata, final Map<String, String> fullMetadata) {
            if (_metadataListener != null) {
                // This callback runs inside read on the thread that reads the stream, so the
                // report is posted to the handler's thread instead of calling the listener
                // directly.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _metadataListener.onMetadataReceived(metadata, fullMetadata);
                    }
                });
            }
        }
    }
}
