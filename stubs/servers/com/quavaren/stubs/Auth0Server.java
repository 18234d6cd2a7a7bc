package com.quavaren.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Auth0 authentication API, for the endpoints Auth0 Android 1.8.0 calls with a
 * database connection: sign-up (/dbconnections/signup), login (/oauth/ro), change password
 * (/dbconnections/change_password), token info (/tokeninfo) and refresh-token delegation
 * (/delegation). Users live in memory. The app's "domain" setting points at {@link #getUrl()}.
 */
public class Auth0Server extends JsonServer {
    private static final class User {
        final String email;
        final String password;
        final String id;
        JsonObject metadata = new JsonObject();

        User(String email, String password, String id) {
            this.email = email;
            this.password = password;
            this.id = id;
        }
    }

    private final String _clientId;
    private final AtomicInteger _counter = new AtomicInteger();
    private final Map<String, User> _users = new HashMap<>();
    private final Map<String, User> _idTokens = new HashMap<>();
    private final Map<String, User> _refreshTokens = new HashMap<>();
    public final Map<String, Integer> passwordResets = new HashMap<>();

    public Auth0Server(String clientId) throws IOException {
        _clientId = clientId;
    }

    public synchronized void addUser(String email, String password) {
        _users.put(email, new User(email, password, "auth0|" + _counter.incrementAndGet()));
    }

    /** What the user's profile holds under user_metadata. */
    public synchronized void setMetadata(String email, JsonObject metadata) {
        _users.get(email).metadata = metadata;
    }

    /** Every ID token issued so far stops working (refresh tokens still do). */
    public synchronized void expireIdTokens() {
        _idTokens.clear();
    }

    /** Every refresh token issued so far stops working. */
    public synchronized void revokeRefreshTokens() {
        _refreshTokens.clear();
    }

    private static Answer error(int status, String error, String description) {
        return answer(status, object("error", error, "error_description", description));
    }

    private String issueIdToken(User user) {
        // Auth0 issues signed JWTs as ID tokens; these are opaque counter strings, valid only by
        // lookup here.
        String idToken = "id-" + _counter.incrementAndGet();
        _idTokens.put(idToken, user);
        return idToken;
    }

    @Override
    protected Answer answer(HttpExchange exchange, String path, JsonObject body) {
        String clientId = body.has("client_id") ? body.get("client_id").getAsString() : null;
        if (!path.equals("/tokeninfo") && !_clientId.equals(clientId)) {
            return error(401, "unauthorized_client", "Unknown client.");
        }
        switch (path) {
            case "/dbconnections/signup": {
                String email = body.get("email").getAsString();
                if (_users.containsKey(email)) {
                    return answer(400, object("code", "user_exists", "description", "The user already exists."));
                }
                addUser(email, body.get("password").getAsString());
                return answer(200, object("_id", _users.get(email).id, "email", email, "email_verified", "false"));
            }
            case "/oauth/ro": {
                User user = _users.get(body.get("username").getAsString());
                if (user == null || !user.password.equals(body.get("password").getAsString())) {
                    return error(401, "invalid_user_password", "Wrong email or password.");
                }
                // Auth0 returns a refresh token only when the scope asks for offline access; this
                // stub ignores the scope and always issues one.
                String refreshToken = "refresh-" + _counter.incrementAndGet();
                _refreshTokens.put(refreshToken, user);
                JsonObject credentials = object("id_token", issueIdToken(user), "access_token", "access-" + _counter.incrementAndGet(),
                        "token_type", "bearer", "refresh_token", refreshToken);
                return answer(200, credentials);
            }
            case "/dbconnections/change_password": {
                String email = body.get("email").getAsString();
                // Unlike Auth0, no e-mail is sent; requests are only counted per address, known or
                // not.
                passwordResets.merge(email, 1, Integer::sum);
                return answer(200, object("message", "We've just sent you an email to reset your password."));
            }
            case "/tokeninfo": {
                // Auth0 checks a JWT's signature and expiry; here an ID token lasts until
                // expireIdTokens clears the map.
                User user = _idTokens.get(body.get("id_token").getAsString());
                if (user == null) {
                    return error(401, "invalid_token", "The ID token is not valid.");
                }
                JsonObject profile = object("user_id", user.id, "email", user.email, "name", user.email);
                profile.add("user_metadata", user.metadata);
                return answer(200, profile);
            }
            case "/delegation": {
                User user = _refreshTokens.get(body.get("refresh_token").getAsString());
                if (user == null) {
                    return error(401, "invalid_refresh_token", "The refresh token is not valid.");
                }
                JsonObject delegation = object("id_token", issueIdToken(user), "token_type", "Bearer");
                delegation.addProperty("expires_in", 36000);
                return answer(200, delegation);
            }
            default:
                return error(404, "not_found", "Not found.");
        }
    }
}
