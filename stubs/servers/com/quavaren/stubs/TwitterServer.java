/*
 * Accepts OAuth without checking any signature, consumer key or secret, unlike Twitter: request,
 * verifier and access tokens are counters with fixed prefixes, the authorize step redirects at
 * once with no sign-in page, and the one user, named by screenName, is always the one signed in.
 */
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Twitter API that twitter4j talks to: OAuth request token, an authorize page
 * that redirects to the app's callback with an oauth_verifier, access token, verify credentials
 * for one screen name, and status update, which keeps the text of each tweet (and, with media, the
 * size of its picture). {@link #start}
 * points twitter4j at it through its system properties (read once, when twitter4j first loads its
 * configuration), so one server serves the whole JVM.
 */
public class TwitterServer {
    private static TwitterServer __instance;

    private final HttpServer _server;
    private final AtomicInteger _counter = new AtomicInteger();
    private final Map<String, String> _callbacks = new HashMap<>();
    public final List<String> tweets = new CopyOnWriteArrayList<>();
    /** The size in bytes of the picture of each tweet posted with one, by the tweet's text. */
    public final Map<String, Integer> pictureSizes = new ConcurrentHashMap<>();
    public volatile String screenName = "wallaby_fan";

    public static synchronized TwitterServer start() throws IOException {
        if (__instance == null) {
            __instance = new TwitterServer();
            String base = "http://127.0.0.1:" + __instance._server.getAddress().getPort();
            System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        }
        return __instance;
    }

    private TwitterServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    private static Map<String, String> oauthHeader(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher matcher = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (matcher.find()) {
                values.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    /** The parts of a multipart/form-data body by name, each as ISO-8859-1 text of its bytes. */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                // The part ends with the line break before the next boundary
                parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
            }
        }
        return parts;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String user() {
        return "{\"id\":1,\"id_str\":\"1\",\"name\":" + json(screenName) + ",\"screen_name\":" + json(screenName) + "}";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> oauth = oauthHeader(exchange);
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> parts = new HashMap<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parts = multipart(contentType, body);
        } else {
            params.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        // OAuth values may come in the Authorization header or as parameters
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey().startsWith("oauth_")) {
                oauth.putIfAbsent(param.getKey(), param.getValue());
            }
        }
        // Any oauth_token that starts with access- counts as signed in, even one this server never
        // issued; Twitter rejects unknown or unsigned tokens.
        boolean authorized = oauth.getOrDefault("oauth_token", "").startsWith("access-");
        switch (path) {
            case "/oauth/request_token": {
                String token = "request-" + _counter.incrementAndGet();
                _callbacks.put(token, oauth.get("oauth_callback"));
                send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
                return;
            }
            case "/oauth/authorize":
            case "/oauth/authenticate": {
                String token = params.get("oauth_token");
                String callback = _callbacks.get(token);
                if (callback == null) {
                    send(exchange, 401, "text/plain", "unknown request token");
                    return;
                }
                exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=verifier-" + token);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            }
            case "/oauth/access_token":
                // The verifier only has to be verifier- plus the request token, so a client can
                // build it without visiting the authorize step.
                if (!("verifier-" + oauth.get("oauth_token")).equals(oauth.get("oauth_verifier"))) {
                    send(exchange, 401, "text/plain", "bad verifier");
                    return;
                }
                send(exchange, 200, "text/plain", "oauth_token=access-" + _counter.incrementAndGet()
                        + "&oauth_token_secret=access-secret&user_id=1&screen_name=" + screenName);
                return;
            case "/1.1/account/verify_credentials.json":
                if (authorized) {
                    send(exchange, 200, "application/json", user());
                    return;
                }
                break;
            case "/1.1/statuses/update_with_media.json":
                if (authorized && parts.containsKey("status") && parts.containsKey("media[]")) {
                    params.put("status", new String(parts.get("status").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    pictureSizes.put(params.get("status"), parts.get("media[]").length());
                } else {
                    break;
                }
                // The tweet is then kept and answered as a status update is
            case "/1.1/statuses/update.json":
                if (authorized) {
                    String status = params.get("status");
                    tweets.add(status);
                    send(exchange, 200, "application/json", "{\"id\":" + tweets.size() + ",\"id_str\":\"" + tweets.size()
                            + "\",\"text\":" + json(status) + ",\"user\":" + user() + "}");
                    return;
                }
                break;
            default:
                send(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
                return;
        }
        send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }
}
