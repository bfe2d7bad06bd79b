/*
 * Returns the given address only when it is an https URL on the one accepted host with raw path
 * exactly /gestor/; otherwise returns the fixed default.
 */
package es.miberex.app;

import java.net.URI;

/** Validates URLs against the single trusted remote origin. */
public final class TrustedUrl
{
    public static final String DEFAULT = "https://app-host.example/gestor/";
    private TrustedUrl() { }

    /** Return an exactly allowed URL, otherwise the trusted default. */
    public static String resolve(String value)
    {
        // Null or over 8192 characters falls straight back to the default without parsing.
        if (value == null || value.length() > 8192) return DEFAULT;
        try
        {
            URI target = new URI(value);
            URI trusted = URI.create("https://app-host.example");
            // A default port of -1 or port 443 passes; user info or any other path fails, and a
            // parse error is caught below, giving the default.
            if ("https".equalsIgnoreCase(target.getScheme())
                && trusted.getHost().equalsIgnoreCase(target.getHost())
                && target.getRawUserInfo() == null
                && (target.getPort() == -1 || target.getPort() == 443)
                && "/gestor/".equals(target.getRawPath()))
                return target.toASCIIString();
        }
        catch (Exception ignored) { }
        return DEFAULT;
    }
}
