/*
 * Stand-in for the Palm ID account server, a sign-in service that is not rebuilt here. Tests start it on
 * 127.0.0.1 on a free port. It keeps the accounts signed in through signIn() and the tokens it issued for
 * them, and answers each path the SDK calls from what the request carries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer {

    public static class Account {
        public final String id;
        public String nickname;
        public final long loginTime = System.currentTimeMillis();
        public long lastVerifyTime = loginTime - 60_000;

        public Account(String id, String nickname) {
            this.id = id;
            this.nickname = nickname;
        }

        public JSONObject profile() throws Exception {
            return new JSONObject().put("xuanniaoId", id).put("nickname", nickname)
                    .put("username", id + "@palm.example").put("avatarUrl", "https://avatar.example/" + id);
        }
    }

    public final HttpServer server;
    public final Map<String, Account> accessTokens = new ConcurrentHashMap<>();
    public final Map<String, Account> refreshTokens = new ConcurrentHashMap<>();
    /** "METHOD /path" of each request, in order */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile long tokenLifetimeSeconds = 2 * 60 * 60;
    /** when not 0, a proxy before the server answers each request with this status and proxyBody */
    public volatile int proxyStatus;
    public volatile String proxyBody;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** signs an account in and returns the tokens issued for it: access_token, refresh_token, open_id */
    public JSONObject signIn(String id, String nickname) throws Exception {
        return issueTokens(new Account(id, nickname));
    }

    public Account account(String accessToken) {
        return accessTokens.get(accessToken);
    }

    public JSONObject issueTokens(Account account) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String payload = new JSONObject().put("sub", account.id).put("iat", now)
                .put("exp", now + tokenLifetimeSeconds).put("jti", UUID.randomUUID().toString()).toString();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String accessToken = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
        String refreshToken = "rt-" + UUID.randomUUID();
        accessTokens.put(accessToken, account);
        refreshTokens.put(refreshToken, account);
        return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("expires_in", tokenLifetimeSeconds).put("open_id", "open-" + account.id);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            requests.add(method + " " + path);
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Account account = authorization == null ? null : accessTokens.get(authorization.replace("Bearer ", ""));

            if (proxyStatus != 0) {
                reply(exchange, proxyStatus, proxyBody);
            } else if (path.equals("/app/cloud/config")) {
                JSONObject palmApps = new JSONObject().put("tech.palm.id", "Palm ID");
                reply(exchange, 200, new JSONObject().put("cloudClientConfigs",
                        new JSONArray().put(new JSONObject().put("type", 17).put("configMap", palmApps))));
            } else if (path.equals("/client/token")) {
                Account owner = refreshTokens.remove(String.valueOf(query.get("refresh_token")));
                if (owner == null) {
                    reply(exchange, 400, new JSONObject().put("code", 40055).put("message", "invalid refresh token"));
                } else {
                    reply(exchange, 200, issueTokens(owner));
                }
            } else if (path.equals("/oauth/authorize")) {
                String location = query.get("redirect_uri") + "?" + (account == null
                        ? "error=access_denied&errorCode=40003&error_description=" + URLEncoder.encode("invalid token", "UTF-8")
                        : "code=ac-" + UUID.randomUUID() + "&state=" + query.get("state"));
                exchange.getResponseHeaders().add("Location", location);
                exchange.sendResponseHeaders(302, -1);
            } else if (account == null) {
                reply(exchange, 401, new JSONObject().put("code", 40003).put("message", "invalid token"));
            } else if (path.equals("/openapi/user/get-profile")) {
                reply(exchange, 200, account.profile());
            } else if (path.equals("/sdk/account/login-type")) {
                reply(exchange, 200, new JSONObject().put("loginType", "phone").put("loginTime", account.loginTime));
            } else if (path.equals("/sdk/verification/last-phone-verify")) {
                reply(exchange, 200, new JSONObject().put("lastVerifyTime", account.lastVerifyTime));
            } else {
                reply(exchange, 200, new JSONObject().put("method", method).put("path", path).put("form", new JSONObject(form)));
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    public static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return values;
    }

    public static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
