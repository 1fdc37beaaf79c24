// Stand-in for the OAuth 2.0 sign-in server, which is not served here: a plain loopback HTTP server.
package com.teltario.stubs.oauth2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the OAuth 2.0 sign-in server (not served here): a plain HTTP server on loopback.
 * GET /auth redirects to the request's redirect_uri with a code it issues; POST /token trades
 * such a code (grant_type authorization_code, the expected client id) for an access token once;
 * GET /userinfo with that bearer token answers the signed-in e-mail.
 */
public class SignInServer {
    /** The port the test network's (mcc001) endpoint settings name. */
    public static final int TEST_PORT = 47613;

    private final HttpServer mServer;
    private final String mEmail;
    private final String mClientId;
    private final Set<String> mCodes = new HashSet<String>();
    private final Set<String> mTokens = new HashSet<String>();

    public SignInServer(int port, String email, String clientId) throws IOException {
        mEmail = email;
        mClientId = clientId;
        mServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        mServer.createContext("/auth", this::auth);
        mServer.createContext("/token", this::token);
        mServer.createContext("/userinfo", this::userInfo);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private synchronized void auth(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String code = UUID.randomUUID().toString();
        mCodes.add(code);
        // The state parameter is dropped and redirect_uri is never checked, whereas an OAuth 2.0
        // server must send state back whenever the request carried one.
        ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "/?code=" + code);
        reply(ex, 302, "");
    }

    private synchronized void token(HttpExchange ex) throws IOException {
        Map<String, String> form = parse(read(ex.getRequestBody()));
        if (!"POST".equals(ex.getRequestMethod())
                || !"authorization_code".equals(form.get("grant_type"))
                || !mClientId.equals(form.get("client_id"))
                || !mCodes.remove(form.get("code"))) {
            // A wrong grant type or client id gets invalid_grant here, whereas OAuth 2.0 answers
            // unsupported_grant_type or invalid_client for those cases.
            reply(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        mTokens.add(token);
        reply(ex, 200, "{\"access_token\":\"" + token
                + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    private synchronized void userInfo(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")
                || !mTokens.contains(auth.substring("Bearer ".length()))) {
            reply(ex, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        // The reply has no sub claim, which an OpenID Connect userinfo response must carry.
        reply(ex, 200, "{\"email\":\"" + mEmail + "\",\"email_verified\":true}");
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
