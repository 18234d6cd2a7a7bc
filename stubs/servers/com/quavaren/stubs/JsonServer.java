/*
 * Runs each request through answer one at a time, because handle is synchronized, and passes an
 * empty JSON object when the request body is empty, so subclasses always receive a body object.
 */
package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Base of the local stand-ins for JSON APIs: an HTTP server on this machine that hands each
 * request's path, headers and JSON body to {@link #answer}.
 */
public abstract class JsonServer implements AutoCloseable {
    private final HttpServer _server;

    protected JsonServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** The server's address, e.g. http://127.0.0.1:PORT */
    public String getUrl() {
        return "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    /** An answer: its HTTP status and JSON body. */
    protected static final class Answer {
        final int status;
        final JsonElement body;

        Answer(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    protected static Answer answer(int status, JsonElement body) {
        return new Answer(status, body);
    }

    protected static JsonObject object(String... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    protected abstract Answer answer(HttpExchange exchange, String path, JsonObject body);

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        Answer answer = answer(exchange, exchange.getRequestURI().getPath(), body);
        byte[] bytes = answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        _server.stop(0);
    }
}
