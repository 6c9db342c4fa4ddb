package com.ralvalor.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the account server, a sign-in and billing service that can't be had here. It keeps
 * accounts, tokens, purchases and features in memory and answers the account kit's requests on
 * 127.0.0.1 and a free port. A mail stays unverified and a purchase unpaid unless a test's own
 * call ({@link #verifyMail}, {@link #markPaid}) says otherwise.
 */
public final class AccountServer {
    private static final long TOKEN_LIFETIME_MS = 3_600_000;

    private static final class Account {
        final String userId = UUID.randomUUID().toString();
        String authType = "anonymous";
        String email;
        String password;
        boolean verified;
        boolean termsAccepted;
        final Set<String> purchasedProducts = new LinkedHashSet<>();
    }

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Set<String> paidPurchaseTokens = new LinkedHashSet<>();
    private final List<String> requests = new ArrayList<>();

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Every request so far, as "METHOD uri body".
     */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized void verifyMail(String email) {
        accountsByEmail.get(email).verified = true;
    }

    public synchronized void markPaid(String purchaseToken) {
        paidPurchaseTokens.add(purchaseToken);
    }

    public synchronized boolean isTermsAccepted(String userId) {
        for (Account account : accountsByToken.values()) {
            if (account.userId.equals(userId)) {
                return account.termsAccepted;
            }
        }
        return false;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        final String bodyText = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + exchange.getRequestURI() + " " + bodyText);
        final JsonObject body = bodyText.isEmpty() ? new JsonObject() : gson.fromJson(bodyText, JsonObject.class);
        final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Account account = authorization == null ? null
                : accountsByToken.get(authorization.substring("Bearer ".length()));

        if (method.equals("POST") && path.equals("users/anonymous")) {
            respondSession(exchange, new Account());
        } else if (method.equals("POST") && path.equals("sessions/email")) {
            final Account signedIn = accountsByEmail.get(string(body, "email"));
            if (signedIn == null || !signedIn.password.equals(string(body, "password"))) {
                respond(exchange, 403, null);
            } else if (!signedIn.verified) {
                respond(exchange, 401, null);
            } else {
                respondSession(exchange, signedIn);
            }
        } else if (method.equals("POST") && path.equals("users/email")) {
            final String email = string(body, "email");
            if (accountsByEmail.containsKey(email)) {
                respond(exchange, 409, null);
                return;
            }
            // An anonymous user is upgraded; without one a new account is made.
            final Account upgraded = account != null && account.email == null ? account : new Account();
            upgraded.authType = "email";
            upgraded.email = email;
            upgraded.password = string(body, "password");
            upgraded.termsAccepted = body.has("accept_terms") && body.get("accept_terms").getAsBoolean();
            accountsByEmail.put(email, upgraded);
            respondSession(exchange, upgraded);
        } else if (account == null) {
            respond(exchange, 401, null);
        } else if (method.equals("POST") && path.startsWith("users/me/providers/")) {
            final String idToken = string(body, "token");
            if (idToken == null || idToken.isEmpty()) {
                respond(exchange, 400, null);
                return;
            }
            account.authType = path.substring("users/me/providers/".length());
            account.termsAccepted = body.has("accept_terms") && body.get("accept_terms").getAsBoolean();
            respondSession(exchange, account);
        } else if (method.equals("PUT") && path.equals("users/me/terms")) {
            account.termsAccepted = Boolean.parseBoolean(query.get("accepted"));
            respond(exchange, 204, null);
        } else if (method.equals("GET") && path.startsWith("inapps/")) {
            final Map<String, Object> state = new LinkedHashMap<>();
            state.put("purchased", account.purchasedProducts.contains(path.substring("inapps/".length())));
            respond(exchange, 200, state);
        } else if (method.equals("GET") && path.equals("users/me/credential")) {
            final Map<String, Object> state = new LinkedHashMap<>();
            state.put("auth_type", account.authType);
            state.put("email", account.email);
            state.put("adskits_token", authorization.substring("Bearer ".length()));
            state.put("verified", account.verified);
            respond(exchange, 200, state);
        } else if (method.equals("POST") && path.equals("purchases")) {
            if (!paidPurchaseTokens.contains(query.get("token"))) {
                respond(exchange, 402, null);
                return;
            }
            if (query.containsKey("product_id")) {
                account.purchasedProducts.add(query.get("product_id"));
            }
            respond(exchange, 204, null);
        } else if (method.equals("GET") && path.equals("users/me/features")) {
            final List<Map<String, Object>> features = new ArrayList<>();
            for (String productId : account.purchasedProducts) {
                features.add(Map.of("id", productId));
            }
            respond(exchange, 200, features);
        } else {
            respond(exchange, 404, null);
        }
    }

    /**
     * Issues a new token for the account and answers with it.
     */
    private void respondSession(HttpExchange exchange, Account account) throws IOException {
        final String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        final Map<String, Object> session = new LinkedHashMap<>();
        session.put("user_id", account.userId);
        session.put("auth_type", account.authType);
        session.put("verified", account.verified);
        session.put("token", token);
        session.put("expires_at", System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        respond(exchange, 200, session);
    }

    private void respond(HttpExchange exchange, int status, Object json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        final byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) ? body.get(name).getAsString() : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        final Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
