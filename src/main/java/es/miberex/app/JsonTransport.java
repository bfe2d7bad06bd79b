/*
 * Sends one JSON request to a path under a fixed HTTPS origin and returns the status with the
 * parsed JSON body. Redirects are followed by hand, at most five hops, and only to the same host
 * on port 443. The bearer token therefore never leaves that host. The Connections interface lets
 * the code that opens connections be swapped out.
 */
package es.miberex.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class JsonTransport {
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    static final class Response {
        final int status;
        final JSONObject value;
        Response(int status, JSONObject value) { this.status = status; this.value = value; }
    }

    private final URL origin;
    private final Connections connections;

    JsonTransport(String originUrl) throws MalformedURLException {
        // By default, connections come from URL.openConnection.
        this(originUrl, url -> (HttpURLConnection) url.openConnection());
    }

    JsonTransport(String originUrl, Connections connections) throws MalformedURLException {
        origin = new URL(originUrl);
        this.connections = connections;
    }

    /**
     * Requires HTTPS, the same host ignoring case, no user info, and either the default port or
     * 443.
     */
    private boolean own(URL target) {
        return "https".equals(target.getProtocol()) && origin.getHost().equalsIgnoreCase(target.getHost())
                && target.getUserInfo() == null
                && (target.getPort() == -1 || target.getPort() == 443);
    }

    Response request(String path, String method, JSONObject body, String bearer) throws Exception {
        // The path is resolved against the origin, so a path starting with "/" replaces the
        // origin's own path.
        URL target = new URL(origin, path);
        // Encoded once, then sent again unchanged on each redirect hop.
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        for (int redirects = 0; redirects < 5; redirects++) {
            // Checked on every hop, including the first, before any header is attached.
            if (!own(target)) throw new IOException("Redirección de cuenta no permitida. No se han enviado credenciales a otro sitio.");
            HttpURLConnection connection = connections.open(target);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            // Automatic redirects are off so that own() can check each new target.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Origin", origin.toString());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            try {
                // GET requests send no body.
                if (!method.equals("GET")) {
                    connection.setDoOutput(true);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(payload);
                    }
                }
                int status = connection.getResponseCode();
                // Example: a POST answered with 302 throws, while a POST answered with 307 is
                // repeated at the new location with the same body.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    // 307 y 308 se siguen con cualquier método; el resto de redirecciones solo con GET.
                    if (location == null || location.length() > 4096 ||
                            !(status == 307 || status == 308 || method.equals("GET"))) {
                        throw new IOException("El servidor ha devuelto una redirección no compatible (HTTP " + status + ").");
                    }
                    // A relative Location is resolved against the current target, not against the
                    // origin.
                    target = new URL(target, location);
                    continue;
                }
                // Error statuses are read from the error stream, so 401 and 5xx bodies are parsed
                // too. readLimited caps the body at 4,000,000 bytes and throws on a null stream.
                InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = new String(CloudClient.readLimited(stream, 4_000_000), StandardCharsets.UTF_8);
                // A body that is not a JSON object becomes an IOException that names the status.
                try { return new Response(status, new JSONObject(text)); }
                catch (JSONException invalidResponse) {
                    throw new IOException("El servidor no ha devuelto una respuesta válida (HTTP " + status + "). Inténtalo de nuevo.");
                }
            } finally {
                // Runs for every hop, including the one that continues to a redirect.
                connection.disconnect();
            }
        }
        throw new IOException("El servidor repite la redirección. Inténtalo de nuevo más tarde.");
    }
}
