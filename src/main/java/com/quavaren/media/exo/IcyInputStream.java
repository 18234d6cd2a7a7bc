package com.quavaren.media.exo;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the audio of an ICY (SHOUTcast) stream: after every metaInt bytes of audio the server puts
 * a metadata block, one length byte (times 16) and that many bytes of "Key='value';" pairs. The
 * blocks are taken out of the audio, and each non-empty one is reported with its StreamTitle and
 * the full key/value set.
 */
public class IcyInputStream extends FilterInputStream {
    public interface IcyMetadataListener {
        void onMetadataReceived(String metadata, Map<String, String> fullMetadata);
    }

    /**
     * The reluctant match ends a value at the first "';", so "StreamTitle='It's';" still gives
     * "It's".
     */
    private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

    private final int _metaInt;
    private final IcyMetadataListener _listener;
    private int _audioLeft;

    public IcyInputStream(InputStream in, int metaInt, IcyMetadataListener listener) {
        super(in);
        _metaInt = metaInt;
        _audioLeft = metaInt;
        _listener = listener;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masked to 0 to 255 so a 0xFF byte is not mistaken for -1 at end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // At a block boundary the metadata is consumed before any audio, then the count restarts.
        if (_audioLeft == 0) {
            readMetadata();
            _audioLeft = _metaInt;
        }
        // A read never crosses into a metadata block: with metaInt 8192 and 100 bytes left, a
        // 4096-byte request reads at most 100.
        int read = in.read(buffer, offset, Math.min(length, _audioLeft));
        if (read > 0) {
            _audioLeft -= read;
        }
        return read;
    }

    private void readMetadata() throws IOException {
        int length = in.read();
        // A zero length byte means no metadata in this interval; -1 is end of stream.
        if (length <= 0) {
            return;
        }
        // The length byte counts 16-byte units: 3 means 48 bytes. trim removes the zero padding.
        byte[] block = new byte[length * 16];
        int filled = 0;
        while (filled < block.length) {
            int read = in.read(block, filled, block.length - filled);
            // A block cut short by end of stream is dropped without a report.
            if (read == -1) {
                return;
            }
            filled += read;
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        Matcher matcher = PAIR.matcher(new String(block, StandardCharsets.UTF_8).trim());
        while (matcher.find()) {
            metadata.put(matcher.group(1), matcher.group(2));
        }
        if (_listener != null) {
            String title = metadata.get("StreamTitle");
            _listener.onMetadataReceived(title == null ? "" : title, metadata);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // Goes through read so metadata is still removed and counted; one call skips at most 4096
        // bytes and stops at a block boundary, so it may skip less than n.
        byte[] buffer = new byte[(int) Math.min(n, 4096)];
        int read = read(buffer, 0, buffer.length);
        return Math.max(read, 0);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
