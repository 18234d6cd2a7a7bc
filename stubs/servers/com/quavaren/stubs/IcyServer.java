package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for an internet radio station's ICY (SHOUTcast) stream server: every path is a live
 * stream of audio bytes. A client that asks for "Icy-MetaData: 1" gets an icy-metaint header and,
 * after every METAINT bytes of audio, a metadata block carrying the path's StreamTitle when it has
 * changed (an empty block otherwise). The stream goes on, a chunk every 20 ms, until the client
 * closes it; a path given a length ends after that many audio bytes.
 */
public class IcyServer implements AutoCloseable {
    public static final int METAINT = 2048;

    private final HttpServer _server;
    private final Map<String, String> _titles = new ConcurrentHashMap<>();
    private final Map<String, Integer> _lengths = new ConcurrentHashMap<>();

    public IcyServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.createContext("/", this::stream);
        _server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** What the stream at path says is playing from now on. */
    public void setTitle(String path, String title) {
        _titles.put(path, title);
    }

    /** The stream at path ends after this many audio bytes. */
    public void setLength(String path, int audioBytes) {
        _lengths.put(path, audioBytes);
    }

    private static byte[] metadataBlock(String title) {
        if (title == null) {
            return new byte[] {0};
        }
        byte[] text = ("StreamTitle='" + title + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
        int blocks = (text.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    private void stream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean withMetadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", path);
        if (withMetadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        exchange.sendResponseHeaders(200, 0);
        // The audio is a fixed byte pattern, not the MPEG frames a real station sends, so a
        // decoder finds no sound in it.
        byte[] audio = new byte[METAINT];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        int left = _lengths.getOrDefault(path, Integer.MAX_VALUE);
        String sentTitle = null;
        try (OutputStream out = exchange.getResponseBody()) {
            while (left > 0 && !Thread.currentThread().isInterrupted()) {
                int chunk = Math.min(left, METAINT);
                out.write(audio, 0, chunk);
                left -= chunk;
                if (withMetadata && chunk == METAINT) {
                    String title = _titles.get(path);
                    out.write(metadataBlock(title != null && !title.equals(sentTitle) ? title : null));
                    sentTitle = title;
                }
                out.flush();
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        _server.stop(0);
    }
}
