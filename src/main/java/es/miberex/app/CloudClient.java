/*
 * Talks to the account and sync backend at ORIGIN and keeps the session credentials both in memory
 * and in PrivateVault under "session". call() checks the action and method against allow-lists. It
 * answers session and logout locally, falls back to a default status when offline, and sends the
 * rest through request(), which refreshes the tokens once on a 401 and retries. http() saves any
 * credentials in a response, together with the user object. Google sign-in uses PKCE: google()
 * saves the verifier and state under "oauth-pending" and opens the browser, and completeGoogle()
 * checks the returning deep link before exchanging the code.
 */
package es.miberex.app;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.json.JSONObject;

final class CloudClient {
    interface Browser { void open(String url) throws Exception; }

    static final String ORIGIN = BuildConfig.DRAGON_PUBLIC_ORIGIN;
    private final PrivateVault vault;
    private final Browser browser;
    /**
     * volatile so that every thread sees the latest value. It is only ever replaced as a whole, in
     * http() and logout.
     */
    private volatile JSONObject session;

    CloudClient(PrivateVault vault, Browser browser) throws Exception {
        this.vault = vault;
        this.browser = browser;
        String saved = vault.read("session");
        // Restores the saved session. Saved text that is not valid JSON makes the constructor
        // throw.
        session = saved == null ? null : new JSONObject(saved);
    }

    private JSONObject http(String path, String method, JSONObject body, boolean authorized) throws Exception {
        // A bearer token is sent only when the call is authorized and a session exists. A new
        // JsonTransport is built for each call.
        JsonTransport.Response response = new JsonTransport(ORIGIN).request(path, method, body,
                authorized && session != null ? session.getString("access_token") : null);
        JSONObject json = response.value;
        // A 401 becomes Expired so that request() can catch it and refresh. Any other non-2xx
        // status becomes an IOException carrying the server's "error" text, or a generic message.
        if (response.status == 401) {
            throw new Expired();
        }
        if (response.status < 200 || response.status >= 300)
            throw new IOException(json.optString("error", "No se pudo conectar con tu cuenta"));
        // The credentials get the user attached and are saved, then removed from the response, so
        // the caller receives the rest of the body without the tokens.
        if (json.has("credentials")) {
            JSONObject credentials = json.getJSONObject("credentials");
            credentials.put("user", json.getJSONObject("user"));
            vault.write("session", credentials.toString());
            session = credentials;
            json.remove("credentials");
        }
        return json;
    }

    /* Lee como máximo `maximum` bytes y cierra siempre el flujo. */
    static byte[] readLimited(InputStream stream, int maximum) throws IOException {
        if (stream == null) {
            throw new IOException("Respuesta vacía");
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The check runs before writing, so exactly maximum bytes are allowed but never
                // more. Example: maximum 4,000,000 with 3,995,000 already read and an 8192-byte
                // chunk gives 4,003,192, which throws.
                if (output.size() + read > maximum) {
                    throw new IOException("Archivo demasiado grande");
                }
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        }
    }

    JSONObject call(String action, String method, JSONObject body) throws Exception {
        // Unknown actions or methods are rejected before any network access.
        if (!Arrays.asList("status", "google", "signup", "resend", "mail-stats", "login", "session", "logout", "recovery", "recover", "password", "state", "shares", "share-create", "share-read", "share-revoke", "community", "delete-request", "delete-status").contains(action) || !Arrays.asList("GET", "POST", "PUT").contains(method))
            throw new IOException("Solicitud no permitida");
        // Answered from memory with the stored user, or JSON null when signed out.
        if (action.equals("session")) return new JSONObject().put("user", session == null ? JSONObject.NULL : session.getJSONObject("user"));
        if (action.equals("logout")) {
            // The server is contacted only when a session exists, and IOExceptions are swallowed.
            // The finally block wipes both vault entries and the in-memory session even when
            // another exception propagates.
            try { if (session != null) request("logout", "POST", new JSONObject()); } catch (IOException ignored) { /* Cierre local siempre posible. */ }
            finally { vault.write("session", null); vault.write("oauth-pending", null); session = null; }
            return new JSONObject().put("ok", true);
        }
        /* Sin conexión: se devuelve un estado disponible por defecto. */
        if (action.equals("status")) {
            // Any IOException, including a bad server answer, yields a default that reports every
            // feature as available.
            try { return request("status", "GET", new JSONObject()); }
            catch (IOException e) { return new JSONObject().put("available", true).put("google", true).put("emailQueue", true); }
        }
        // Sign-in actions are refused while a session exists, so one account never silently
        // replaces another.
        if (Arrays.asList("google", "login", "signup", "recover").contains(action) && session != null) throw new IOException("Cierra la sesión actual antes de conectar otra cuenta.");
        if (action.equals("google")) return google();
        // Versión del esquema del cliente al guardar el estado.
        if (action.equals("state") && method.equals("PUT")) body.put("clientSchema", 3);
        return request(action, method, body);
    }

    /**
     * synchronized, so calls on one client are serialized and at most one refresh runs at a time.
     */
    private synchronized JSONObject request(String action, String method, JSONObject body) throws Exception {
        // Adds "desktop" to the caller's body, and the retry below sends it again.
        body.put("desktop", true);
        try {
            return http("/api/sync/?action=" + action, method, body, true);
        } catch (Expired expired) {
            // Sign-in and exchange actions, or a session without a refresh token, pass the 401 on.
            // Otherwise the refresh response's credentials are saved by http(), so the retry
            // carries the new access token. A second 401 propagates as Expired.
            if (session == null || !session.has("refresh_token") ||
                    Arrays.asList("login", "signup", "recover", "oauth-exchange").contains(action)) throw expired;
            http("/api/sync/?action=refresh", "POST", new JSONObject().put("desktop", true)
                    .put("refresh_token", session.getString("refresh_token")), false);
            return http("/api/sync/?action=" + action, method, body, true);
        }
    }

    JSONObject market(JSONObject body) throws Exception {
        return http("/api/portfolio-market/", "POST", body, false);
    }

    private String random() {
        byte[] bytes = new byte[32];
        // 32 random bytes encode to 43 base64url characters without padding.
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private JSONObject google() throws Exception {
        String verifier = random();
        String state = random().replace('-', 'a');
        // The challenge is base64url(SHA-256(verifier)), the S256 PKCE form. Only the challenge
        // goes to the server now; the verifier is sent at the exchange.
        String challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        JSONObject start = request("oauth", "POST", new JSONObject().put("challenge", challenge).put("android", true).put("androidPackage", BuildConfig.APPLICATION_ID).put("state", state));
        Uri target = Uri.parse(start.getString("url"));
        // Solo se admite el endpoint de autorización de Supabase por HTTPS.
        if (!"https".equals(target.getScheme()) || target.getHost() == null
                || !target.getHost().endsWith(".supabase.co")
                || !"/auth/v1/authorize".equals(target.getPath())) {
            throw new IOException("Proveedor no permitido");
        }
        String url = target.toString();
        // Saved before the browser opens so the callback can be checked against it. createdAt
        // drives the 10-minute expiry.
        vault.write("oauth-pending", new JSONObject().put("verifier", verifier).put("state", state).put("createdAt", System.currentTimeMillis()).toString());
        browser.open(url);
        // The real sign-in result arrives later, through completeGoogle().
        return new JSONObject().put("pending", true);
    }

    JSONObject completeGoogle(Uri callback) throws Exception {
        // The callback is validated before the session check, so a bad link fails with the
        // validation message.
        JSONObject pending = validateGoogleCallback(vault.read("oauth-pending"), callback, System.currentTimeMillis());
        if (session != null) throw new IOException("Ya hay una cuenta conectada. No se ha cambiado la sesión.");
        // oauth-exchange is excluded from the refresh retry in request(). The pending entry is
        // cleared only after the exchange succeeds.
        JSONObject result = request("oauth-exchange", "POST", new JSONObject().put("code", callback.getQueryParameter("code")).put("verifier", pending.getString("verifier")));
        vault.write("oauth-pending", null);
        return result;
    }

    /* Rechaza callbacks caducados (más de 10 minutos), incompletos o con parámetros repetidos. */
    static JSONObject validateGoogleCallback(String pendingJson, Uri callback, long now) throws Exception {
        if (pendingJson == null || callback == null || !"dragoncartera".equals(callback.getScheme()) ||
                !"open".equals(callback.getHost()) || callback.getUserInfo() != null) {
            throw new IOException("Inicia el acceso desde la aplicación Android.");
        }
        JSONObject pending = new JSONObject(pendingJson);
        String returnedState = callback.getQueryParameter("state");
        String code = callback.getQueryParameter("code");
        // Example: createdAt 1,000,000 with now 1,500,000 gives an age of 500,000 ms, which is
        // accepted; now 1,700,000 gives 700,000 and is rejected. A negative age, where the clock
        // is behind createdAt, is also rejected.
        long age = now - pending.getLong("createdAt");
        // MessageDigest.isEqual compares the states in constant time. Repeated code or state
        // parameters fail the size checks.
        if (age < 0 || age > 600000 || returnedState == null || !MessageDigest.isEqual(
                returnedState.getBytes(StandardCharsets.US_ASCII),
                pending.getString("state").getBytes(StandardCharsets.US_ASCII))
                || code == null || code.isEmpty() || code.length() > 2048
                || callback.getQueryParameters("code").size() != 1
                || callback.getQueryParameters("state").size() != 1) {
            throw new IOException("El acceso no es válido o ha caducado. Vuelve a iniciarlo desde Android.");
        }
        return pending;
    }

    /**
     * Subclasses IOException, so callers that catch IOException also handle an expired session.
     */
    private static final class Expired extends IOException {
        Expired() { super("Vuelve a iniciar sesión en tu cuenta."); }
    }
}
