/*
 * Checks incoming https links against one fixed host and the exact path "/gestor/". It turns them
 * into either an OAuth return or an anonymous share token. A return of null means the link is not
 * of that kind, while an IOException carries a Spanish message for a link that is of that kind but
 * malformed.
 */
package es.miberex.app;

import android.net.Uri;

import java.io.IOException;

/** Centralised validation for links that return the user to this native app. */
final class NativeAppLinks {
    private NativeAppLinks() {}

    /**
     * Needs https, the same host as the fixed URL with case ignored, no user info, the default or
     * 443 port, and a total length of at most 8192 characters.
     */
    static boolean owned(Uri uri) {
        return uri != null && uri.isHierarchical() && uri.toString().length() <= 8192
                && "https".equals(uri.getScheme())
                && Uri.parse("https://wallet.example").getHost().equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && "/gestor/".equals(uri.getEncodedPath());
    }

    static Uri oauth(Uri data) throws IOException {
        // Without a native_android parameter the link is not an OAuth return, so null lets other
        // handlers try it.
        if (!owned(data) || data.getQueryParameter("native_android") == null) return null;
        // Repeated parameters or any fragment are rejected, so a share link cannot be mixed into
        // an OAuth return.
        if (!"1".equals(data.getQueryParameter("native_android"))
                || data.getQueryParameters("native_android").size() != 1
                || data.getQueryParameters("android_state").size() != 1
                || data.getQueryParameters("code").size() != 1
                || data.getQueryParameters("android_package").size() > 1
                || data.getFragment() != null) throw new IOException("Retorno Android no válido.");
        String packageName = data.getQueryParameter("android_package");
        // The package parameter is optional; when it is present it must name this app.
        if (packageName != null && !"es.miberex.app".equals(packageName)) {
            throw new IOException("Este acceso corresponde a otra instalación de Android.");
        }
        String state = data.getQueryParameter("android_state"), code = data.getQueryParameter("code");
        // state must be exactly 43 word characters, and code must be 1 to 2048 characters long.
        if (state == null || !state.matches("\\w{43}") || code == null || code.isEmpty()
                || code.length() > 2048) {
            throw new IOException("El acceso ha caducado. Inícialo desde la aplicación.");
        }
        return new Uri.Builder().scheme("dragoncartera").authority("open")
                .appendQueryParameter("state", state).appendQueryParameter("code", code).build();
    }

    static String shareToken(Uri data) throws IOException {
        if (!owned(data) || data.getFragment() == null) return null;
        // Parse only the fragment as an anonymous share query, never as Android OAuth.
        Uri route = Uri.parse("https://local.invalid/?" + data.getEncodedFragment());
        String token = route.getQueryParameter("share");
        if (token == null) return null;
        // Needs exactly one share value of 64 lowercase hex characters, and the query must not
        // also carry native_android.
        if (route.getQueryParameters("share").size() != 1 || !token.matches("[a-f0-9]{64}")
                || data.getQueryParameter("native_android") != null) {
            throw new IOException("El enlace compartido no es válido.");
        }
        return token;
    }
}
