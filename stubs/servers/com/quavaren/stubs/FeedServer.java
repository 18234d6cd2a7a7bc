package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the plain-http feeds the app reads (Live365 metadata, TuneGenie, the album-art
 * search, DFP ad feeds, playlists, images): a local HTTP server that answers what a test or example
 * puts under a host and path. {@link #proxyHttp()} points the JVM's http proxy at it, so the URLs
 * the code names reach it unchanged.
 */
public class FeedServer implements AutoCloseable {
    private final HttpServer _server;
    private final Map<String, byte[]> _bodies = new ConcurrentHashMap<>();
    private final Map<String, String> _types = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public FeedServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** Sends every plain-http request of this JVM (but those to this machine) through this server. */
    public FeedServer proxyHttp() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        return this;
    }

    /**
     * Answers requests for host and path (any query) with the body. A path may carry a query in
     * plain text (e.g. "/search?term=Queen Heroes"): that answer is for the requests that have each
     * of its parameters, before one put for the path alone.
     */
    public FeedServer put(String host, String path, String contentType, byte[] body) {
        _bodies.put(host + path, body);
        _types.put(host + path, contentType);
        return this;
    }

    public FeedServer put(String host, String path, String contentType, String body) {
        return put(host, path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        }
        String key = keyFor(host + exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        requests.add(host + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        byte[] body = _bodies.get(key);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", _types.get(key));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String keyFor(String hostAndPath, String rawQuery) {
        List<String> parameters = new ArrayList<>();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            parameters.add(URLDecoder.decode(parameter, StandardCharsets.UTF_8));
        }
        for (String key : _bodies.keySet()) {
            if (key.startsWith(hostAndPath + "?")
                    && parameters.containsAll(Arrays.asList(key.substring(hostAndPath.length() + 1).split("&")))) {
                return key;
            }
        }
        return hostAndPath;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        _server.stop(0);
    }
}
