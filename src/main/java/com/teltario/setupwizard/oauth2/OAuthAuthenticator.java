package com.teltario.setupwizard.oauth2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * OAuth 2.0 client calls against an OAuth2Provider's endpoints: the authorization code is
 * exchanged for an access token, and the token then asks for the signed-in user's e-mail.
 */
public class OAuthAuthenticator {

    public static class AuthenticationResult {
        public String mAccessToken;

        @Override
        public String toString() {
            return "AuthenticationResult";
        }
    }

    /**
     * POSTs the code to the token endpoint (grant_type authorization_code). Returns null when the
     * provider refuses the code or answers without an access_token; throws IOException when the
     * provider cannot be reached. The client secret is sent only when sendClientSecret is set.
     */
    public AuthenticationResult requestAccess(OAuth2Provider provider, String code,
            boolean sendClientSecret) throws IOException {
        String form = "grant_type=authorization_code"
                + "&code=" + URLEncoder.encode(code, "UTF-8")
                + "&client_id=" + URLEncoder.encode(provider.getClientId(), "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(provider.getRedirectUri(), "UTF-8");
        if (sendClientSecret) {
            form += "&client_secret=" + URLEncoder.encode(provider.getClientSecret(), "UTF-8");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(provider.getTokenEndPoint())
                .openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json = new JSONObject(readAll(conn.getInputStream()));
            if (!json.has("access_token")) {
                return null;
            }
            AuthenticationResult result = new AuthenticationResult();
            result.mAccessToken = json.getString("access_token");
            return result;
        } catch (JSONException e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /** GETs the userinfo endpoint with the bearer token and returns the "email" it names. */
    public String getUserInfo(OAuth2Provider provider, String accessToken) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(provider.getUserInfoEndPoint())
                .openConnection();
        try {
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("userinfo: HTTP " + conn.getResponseCode());
            }
            return new JSONObject(readAll(conn.getInputStream())).getString("email");
        } catch (JSONException e) {
            throw new IOException("userinfo: " + e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }
}
