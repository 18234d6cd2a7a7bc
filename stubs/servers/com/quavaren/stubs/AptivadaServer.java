package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Aptivada API: signup, oauth/token (sign-in), userupdate and password_reset,
 * each checking the x-api-key header and the client id. Users live in memory. The app's
 * "base_url" setting of the Aptivada API points at {@link #getUrl()}.
 */
public class AptivadaServer extends JsonServer {
    private final String _apiKey;
    private final String _clientId;
    private final AtomicInteger _counter = new AtomicInteger();
    public final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> _passwords = new HashMap<>();
    private final Map<String, String> _tokens = new HashMap<>();
    public final Map<String, Integer> passwordResets = new HashMap<>();

    public AptivadaServer(String apiKey, String clientId) throws IOException {
        _apiKey = apiKey;
        _clientId = clientId;
    }

    public synchronized void addUser(String email, String password) {
        JsonObject user = object("email", email);
        user.add("attributes", new JsonObject());
        users.put(email, user);
        _passwords.put(email, password);
    }

    private static Answer failed(String message) {
        return answer(200, object("status", "failed", "message", message));
    }

    private Answer signedIn(String email) {
        String token = "token-" + _counter.incrementAndGet();
        _tokens.put(token, email);
        JsonObject response = object("status", "success", "access_token", token);
        response.add("user", object("email", email));
        return answer(200, response);
    }

    @Override
    protected Answer answer(HttpExchange exchange, String path, JsonObject body) {
        if (!_apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
            return answer(403, object("message", "Forbidden"));
        }
        if (!body.has("client_id") || !_clientId.equals(body.get("client_id").getAsString())) {
            return failed("Unknown client.");
        }
        switch (path) {
            case "/signup": {
                JsonObject user = body.getAsJsonObject("user");
                String email = user.get("email").getAsString();
                if (users.containsKey(email)) {
                    return failed("An account with that e-mail already exists.");
                }
                _passwords.put(email, user.remove("password").getAsString());
                if (!user.has("attributes") || !user.get("attributes").isJsonObject()) {
                    user.add("attributes", new JsonObject());
                }
                users.put(email, user);
                return signedIn(email);
            }
            case "/oauth/token": {
                String email = body.get("username").getAsString();
                if (!body.get("password").getAsString().equals(_passwords.get(email))) {
                    return failed("Wrong e-mail or password.");
                }
                return signedIn(email);
            }
            case "/userupdate": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String email = authorization == null ? null : _tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (email == null) {
                    return answer(401, object("status", "failed", "message", "Not signed in."));
                }
                JsonObject attributes = users.get(email).getAsJsonObject("attributes");
                for (Map.Entry<String, JsonElement> attribute : body.getAsJsonObject("attributes").entrySet()) {
                    attributes.add(attribute.getKey(), attribute.getValue());
                }
                return answer(200, object("status", "success"));
            }
            case "/password_reset": {
                String email = body.get("username").getAsString();
                if (!users.containsKey(email)) {
                    return failed("No account uses that e-mail.");
                }
                passwordResets.merge(email, 1, Integer::sum);
                return answer(200, object("status", "success"));
            }
            default:
                return answer(404, object("message", "Not found"));
        }
    }
}
