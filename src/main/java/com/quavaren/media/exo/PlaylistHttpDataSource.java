package com.quavaren.media.exo;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A data source for a .pls or .m3u playlist URL: it fetches the playlist, takes its first stream
 * and reads that stream through an ICY data source.
 */
public class PlaylistHttpDataSource implements DataSource {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final DataSource _streamDataSource;

    PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, DataSource streamDataSource) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _streamDataSource = streamDataSource;
    }

    /**
     * @return whether a URL's last path segment names a .pls or .m3u playlist (not .m3u8, which is
     * HLS)
     */
    public static boolean inferIsPlaylist(String lastPathSegment) {
        if (lastPathSegment == null) {
            return false;
        }
        String name = lastPathSegment.toLowerCase(Locale.US);
        return name.endsWith(".pls") || name.endsWith(".m3u");
    }

    /**
     * @return the first stream of a playlist: the File1 entry of a .pls, or the first line of an
     * .m3u that is not blank, a comment or a .pls key=value line; null when there is none
     */
    static String firstStream(String playlist) {
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            // Matched case-insensitively; 6 is the length of "file1=".
            if (line.toLowerCase(Locale.US).startsWith("file1=")) {
                return line.substring(6).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                return line;
            }
        }
        return null;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Request request = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", _userAgent)
                .build();
        String stream;
        // The whole playlist is read into a string, and the response is closed before the stream
        // is opened.
        try (Response response = _okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + dataSpec.uri);
            }
            stream = firstStream(response.body().string());
        }
        if (stream == null) {
            throw new IOException("No stream in playlist " + dataSpec.uri);
        }
        // Only the stream's URI is carried over; the position and length of the playlist's spec
        // are not.
        return _streamDataSource.open(new DataSpec(Uri.parse(stream)));
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // After open everything goes to the stream source, so getUri reports the stream, not the
        // playlist.
        return _streamDataSource.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return _streamDataSource.getUri();
    }

    @Override
    public void close() throws IOException {
        _streamDataSource.close();
    }
}
