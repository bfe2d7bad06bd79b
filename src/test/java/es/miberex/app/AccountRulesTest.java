package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidkeystore.AndroidKeyStoreProvider;

/** The session, redirect and Google-return rules that the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    static void refused(String message, JsonTransport transport, String method) throws Exception {
        try { transport.request("/api/sync/?action=state", method, new JSONObject(), "token"); fail(); }
        catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().startsWith(message)); }
    }

    static HttpURLConnection redirect(URL url, int status, String location) {
        return new HttpURLConnection(url) {
            @Override public int getResponseCode() { return status; }
            @Override public String getHeaderField(String name) { return "Location".equals(name) ? location : null; }
            @Override public OutputStream getOutputStream() { return new ByteArrayOutputStream(); }
            @Override public void connect() {}
            @Override public void disconnect() {}
            @Override public boolean usingProxy() { return false; }
        };
    }

    @Test public void refreshesAnExpiredSessionOnceAndRefusesASecondSignInOrAnUnknownAction() throws Exception {
        AndroidKeyStoreProvider.install();
        backend.BackendServer.start();
        PrivateVault vault = new PrivateVault(RuntimeEnvironment.getApplication());
        CloudClient client = new CloudClient(vault, url -> {});
        client.call("signup", "POST", new JSONObject().put("email", AccountSyncAndMarketJobsTest.email()).put("password", "clave-segura-1"));
        try { client.call("login", "POST", new JSONObject()); fail(); } catch (IOException e) { assertEquals("Cierra la sesión actual antes de conectar otra cuenta.", e.getMessage()); }
        try { client.call("refresh", "POST", new JSONObject()); fail(); } catch (IOException e) { assertEquals("Solicitud no permitida", e.getMessage()); }
        vault.write("session", new JSONObject(vault.read("session")).put("access_token", "caducado").toString());
        assertEquals(0, new CloudClient(vault, url -> {}).call("state", "GET", new JSONObject()).getLong("revision"));
        assertNotEquals("caducado", new JSONObject(vault.read("session")).getString("access_token"));
        vault.write("session", new JSONObject(vault.read("session")).put("access_token", "caducado").put("refresh_token", "usado").toString());
        try { new CloudClient(vault, url -> {}).call("state", "GET", new JSONObject()); fail(); } catch (IOException e) { assertEquals("Vuelve a iniciar sesión en tu cuenta.", e.getMessage()); }
    }

    @Test public void refusesRedirectsToAnotherHostAndNonRepeatableRedirectsOfAWrite() throws Exception {
        List<URL> opened = new ArrayList<>();
        refused("Redirección de cuenta no permitida", new JsonTransport(CloudClient.ORIGIN, url -> { opened.add(url); return redirect(url, 307, "https://elsewhere.example/api/sync/"); }), "GET");
        assertEquals(1, opened.size());
        refused("El servidor ha devuelto una redirección no compatible (HTTP 302)", new JsonTransport(CloudClient.ORIGIN, url -> redirect(url, 302, "/api/sync/")), "PUT");
        refused("El servidor repite la redirección", new JsonTransport(CloudClient.ORIGIN, url -> redirect(url, 308, "/api/sync/")), "PUT");
    }

    @Test public void refusesGoogleReturnsThatAreLateOrCarryAnotherState() throws Exception {
        String state = "a".repeat(43), pending = new JSONObject().put("verifier", "v").put("state", state).put("createdAt", 1_000_000).toString();
        Uri back = Uri.parse("dragoncartera://open?state=" + state + "&code=c");
        assertEquals("v", CloudClient.validateGoogleCallback(pending, back, 1_500_000).getString("verifier"));
        for (Object[] late : new Object[][]{{back, 1_700_000L}, {Uri.parse("dragoncartera://open?state=" + "b".repeat(43) + "&code=c"), 1_500_000L}}) {
            try { CloudClient.validateGoogleCallback(pending, (Uri) late[0], (Long) late[1]); fail(); }
            catch (IOException e) { assertTrue(e.getMessage().startsWith("El acceso no es válido o ha caducado")); }
        }
    }
}
