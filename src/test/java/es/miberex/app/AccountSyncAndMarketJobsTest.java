package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account, sync, share links and market prices, worked through the app's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncAndMarketJobsTest {
    static String email() { return "ana-" + UUID.randomUUID() + "@example.com"; }

    static void sign(EntryActivity a, String button, String email, String password) {
        a.features.go("Mi cuenta");
        Ui.type(a, "Correo electrónico", email);
        Ui.type(a, "Contraseña", password);
        Ui.tap(a, button);
    }

    static void addHolding(EntryActivity a, String name, String ticker, double shares, double price) throws Exception {
        JSONObject state = a.repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", name).put("ticker", ticker), "2026-12-01").put("shares", shares).put("costEur", shares * 10).put("price", price));
        a.repo.save(state, state.getString("updatedAt"));
    }

    /** Signs up a new account, uploads one holding and clears this phone's vault, so the next start is a fresh phone. */
    static EntryActivity uploadOneHoldingAndClearThePhone(String email) throws Exception {
        EntryActivity first = Ui.start();
        sign(first, "Crear cuenta", email, "clave-segura-1");
        Ui.tap(first, "Aceptar");
        addHolding(first, "BBVA", "BME:BBVA", 100, 13);
        Ui.tap(first, "Subir mi cartera");
        RuntimeEnvironment.getApplication().getSharedPreferences("private-vault", 0).edit().clear().commit();
        return first;
    }

    static void link(EntryActivity a, String url) {
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        Ui.idle(a);
    }

    @Test public void signsUpLogsOutAndLogsInAfterAWrongPassword() throws Exception {
        EntryActivity a = Ui.start();
        String email = email();
        sign(a, "Crear cuenta", email, "clave-segura-1");
        assertEquals(email, a.repo.user().getString("email"));
        Ui.tap(a, "Aceptar");
        Ui.tap(a, "Cerrar sesión");
        assertNull(a.repo.user());
        sign(a, "Entrar", email, "clave-mala-22");
        assertTrue(Ui.shows(a, "Vuelve a iniciar sesión en tu cuenta."));
        assertNull(a.repo.user());
        Ui.tap(a, "Aceptar");
        sign(a, "Entrar", email, "clave-segura-1");
        assertEquals(email, a.repo.user().getString("email"));
    }

    @Test public void uploadsDownloadsOnAFreshAppAndKeepsThePhoneCopyWhenTheAccountMovedOn() throws Exception {
        String email = email();
        EntryActivity first = uploadOneHoldingAndClearThePhone(email);
        assertEquals("Cambios guardados en el móvil y en tu cuenta", first.repo.status);
        EntryActivity fresh = Ui.start();
        sign(fresh, "Entrar", email, "clave-segura-1");
        assertEquals("BBVA", fresh.repo.load().getJSONArray("holdings").getJSONObject(0).getString("name"));
        // The first phone, still signed in, uploads another copy: the account's revision moves on.
        JSONObject other = new JSONObject(fresh.repo.load().toString());
        other.getJSONArray("holdings").getJSONObject(0).put("shares", 5);
        first.cloud.call("state", "PUT", new JSONObject().put("revision", 1).put("portfolio", other));
        JSONObject mine = fresh.repo.load();
        mine.getJSONArray("holdings").getJSONObject(0).put("shares", 200);
        fresh.save(mine, mine.getString("updatedAt"));
        Ui.idle(fresh);
        assertEquals("Hay cambios en otro dispositivo. Se conserva la copia del móvil", fresh.repo.status);
        assertEquals(200, fresh.repo.load().getJSONArray("holdings").getJSONObject(0).getDouble("shares"), 0);
    }

    @Test public void signsInWithARecoveryCodeAndBringsTheAccountsPortfolioToAFreshApp() throws Exception {
        String email = email();
        uploadOneHoldingAndClearThePhone(email);
        EntryActivity fresh = Ui.start();
        fresh.features.go("Mi cuenta");
        Ui.type(fresh, "Correo electrónico", email);
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true, "UTF-8"));
        try { Ui.tap(fresh, "Recuperar contraseña"); } finally { System.setOut(out); }
        Ui.tap(fresh, "Aceptar");
        Ui.type(fresh, "Código de recuperación", mail.toString("UTF-8").replaceAll("(?s).*recuperación es (\\S+) .*", "$1"));
        Ui.tap(fresh, "Entrar con el código");
        assertEquals("BBVA", fresh.repo.load().getJSONArray("holdings").getJSONObject(0).getString("name"));
        assertEquals("1 empresas guardadas en este móvil", fresh.status.getText().toString());
    }

    @Test public void sharesALinkThatOpensReadOnlyUntilItIsRevoked() throws Exception {
        EntryActivity a = Ui.start();
        sign(a, "Crear cuenta", email(), "clave-segura-1");
        Ui.tap(a, "Aceptar");
        addHolding(a, "BBVA", "BME:BBVA", 30, 10);
        addHolding(a, "Repsol", "BME:REP", 10, 10);
        Ui.tap(a, "Subir mi cartera");
        a.features.go("Herramientas avanzadas");
        Ui.tap(a, "Compartir y comunidad voluntaria");
        Ui.tap(a, "Crear enlace de lectura…");
        Ui.tap(a, "Crear enlace");
        String url = null;
        for (View view : Ui.views(a)) if (view instanceof EditText && ((EditText) view).getText().toString().startsWith("https://")) url = ((EditText) view).getText().toString();
        link(a, url);
        assertTrue(Ui.shows(a, "Solo lectura"));
        assertTrue(Ui.shows(a, "BBVA · BME:BBVA · 75,00 %"));
        assertTrue(Ui.shows(a, "Repsol · BME:REP · 25,00 %"));
        Ui.tap(a, "Compartir y comunidad voluntaria");
        Ui.tap(a, "Revocar Mi cartera de dividendos");
        link(a, url);
        assertTrue(Ui.shows(a, "El enlace no existe, ha caducado o se ha revocado"));
    }

    @Test public void updatesThePricesOfTwoHoldings() throws Exception {
        EntryActivity a = Ui.start();
        addHolding(a, "BBVA", "BME:BBVA", 100, 0);
        addHolding(a, "Repsol", "BME:REP", 50, 0);
        a.features.go("Actualizar precios");
        Ui.tap(a, "Consultar y revisar actualización");
        assertTrue(Ui.shows(a, "2 cotizaciones"));
        Ui.tap(a, "Guardar y actualizar cartera");
        JSONObject bbva = PortfolioJobsTest.holding(a, "BME:BBVA"), repsol = PortfolioJobsTest.holding(a, "BME:REP");
        assertEquals(13.66, bbva.getDouble("price"), 1e-9);
        assertEquals(14.98, repsol.getDouble("price"), 1e-9);
        assertEquals("2026-12-23T16:30:00Z", repsol.getString("quotedAt"));
        assertEquals(2, a.repo.load().getJSONObject("marketSync").getInt("quotesUpdated"));
    }

    @Test public void signsInWithGoogleThroughTheReturnLink() throws Exception {
        EntryActivity a = Ui.start();
        a.features.go("Mi cuenta");
        Ui.tap(a, "Entrar con Google");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertTrue(browser.getDataString().startsWith("https://stand-in.supabase.co/auth/v1/authorize?"));
        link(a, browser.getData().getQueryParameter("redirect_to"));
        assertEquals("usuario.google@example.com", a.repo.user().getString("email"));
    }
}
