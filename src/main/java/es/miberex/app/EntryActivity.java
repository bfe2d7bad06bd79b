/*
 * The app's single activity. It builds every screen in code: a header with the status line, the
 * scrolling page body, the banner slot and the navigation bar. render() redraws the current page
 * from the portfolio kept in the vault; the helpers below (button, text, field, box, dialog, ...)
 * are the building blocks that the feature classes use.
 */
package es.miberex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the shared screen state (current page, chosen year, theme colours, privacy flag) and hands
 * out view builders; feature classes receive the activity and add their views to body. Work that
 * reaches the vault or the network runs on io, and its results are put back on the main thread
 * with runOnUiThread.
 */
public final class EntryActivity extends Activity {
    /**
     * Work that may throw; button, confirm, dialog and background catch the exception and show its
     * message.
     */
    interface Job { void run() throws Exception; }
    interface Selected { void choose(int index); }

    /**
     * Request codes that onActivityResult uses to tell an import pick from an export save.
     */
    static final int IMPORT_REQUEST = 43, EXPORT_REQUEST = 44;
    /**
     * Canonical page names: render() switches on these strings and orderedPages() drops any saved
     * name not in this list.
     */
    final String[] pages = {"Resumen", "Cartera", "Movimientos", "Calendario", "Análisis", "Fiscalidad", "Plan y revisión", "Avisos", "Libertad financiera", "Actualizar precios", "Herramientas avanzadas", "Datos y ajustes", "Mi cuenta"};
    /**
     * Theme colours, assigned by build(); they are zero until build() first runs.
     */
    int INK, MUTED, GREEN, GOLD, BORDER, PAPER;
    boolean darkTheme, privateMode;
    /**
     * Name of the page render() draws; a name not handled by the switch falls to the account page.
     */
    String page = "Resumen";
    /**
     * Year chosen with yearPicker(), starting at the current year.
     */
    int year = LocalDate.now().getYear();
    LinearLayout root, body;
    TextView status;
    NativePortfolio repo;
    CloudClient cloud;
    NativeFeatures features;
    BannerAds ads;
    /**
     * Two worker threads run background jobs, syncs and quote refreshes, so up to two run at once.
     */
    final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Posts to the main looper; used only to schedule quotes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NativeRules rules;
    /**
     * Content waiting for the user to choose a save location; a later export() replaces it before
     * the first one is answered.
     */
    private String pendingExport;
    // Asks for fresh quotes on resume and then every five minutes while the app stays open.
    private final Runnable quotes = new Runnable() {
        @Override public void run() {
            // A failed refresh only changes repo.status, which shows the next time the status line
            // is updated.
            io.execute(() -> { try { features.automaticMarkets(); } catch (Exception e) { repo.status = "Cotizaciones no actualizadas: " + e.getMessage(); } });
            // Reposted whether or not the refresh succeeded.
            handler.postDelayed(this, 300000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Read before build() so the first layout already uses the saved theme.
        darkTheme = getPreferences(MODE_PRIVATE).getBoolean("dark-theme", false);
        // Failing to open the vault, cloud client or portfolio is fatal: the activity cannot run
        // without them.
        try {
            PrivateVault vault = new PrivateVault(this);
            // The cloud client gets a callback that opens a URL on the main thread through
            // external().
            cloud = new CloudClient(vault, url -> runOnUiThread(() -> external(url)));
            // The portfolio reaches the account server only through cloud::call.
            repo = new NativePortfolio(vault, cloud::call);
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la cartera privada", e);
        }
        // features and ads must exist before build(), which attaches the banner and renders a page
        // through features.
        features = new NativeFeatures(this);
        ads = new BannerAds(this);
        build();
        ads.start();
        // Handled after build() because a link may render a page or show a notice.
        open(getIntent());
        io.execute(() -> {
            // The first sync runs off the main thread; a failure keeps the local portfolio and
            // puts the reason in the status.
            try { repo.sync(false); } catch (Exception e) { repo.status = "Cartera local · " + e.getMessage(); }
            runOnUiThread(() -> status.setText(repo.status));
        });
    }

    /**
     * setIntent makes later getIntent() calls return the new link.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
    @Override protected void onResume() { super.onResume(); ads.resume(); handler.post(quotes); }
    @Override protected void onPause() { handler.removeCallbacks(quotes); ads.pause(); super.onPause(); }
    /**
     * shutdown() lets queued jobs finish but accepts no new ones.
     */
    @Override protected void onDestroy() { ads.destroy(); io.shutdown(); super.onDestroy(); }

    /** Builds the header, body, banner slot and navigation bar in the current theme's colours. */
    void build() {
        // The theme is reset and restyled before any view is created, so widgets made afterwards
        // pick up the light or dark Material style.
        getTheme().setTo(getResources().newTheme()); getTheme().applyStyle(darkTheme ? android.R.style.Theme_Material_NoActionBar : android.R.style.Theme_Material_Light_NoActionBar, true);
        INK = darkTheme ? 0xFFE8EFE9 : 0xFF22342A; MUTED = darkTheme ? 0xFFA7B3AA : 0xFF697563;
        GREEN = darkTheme ? 0xFF4FD1A1 : 0xFF1F8A65; GOLD = darkTheme ? 0xFFD9BC80 : 0xFF8A6A2C;
        BORDER = darkTheme ? 0xFF34584B : 0xFFE5EAE4; PAPER = darkTheme ? 0xFF101E1C : 0xFFF7F8F4;
        // Each call makes a new view tree; setContentView below replaces the old one, which is how
        // switching the theme redraws everything.
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAPER);
        LinearLayout header = new LinearLayout(this); header.setPadding(dp(16), dp(8), dp(8), 0);
        status = text(repo.status, 12, MUTED);
        // Weight 1 with zero width lets the status take the space the Privado button leaves.
        header.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Toggles privateMode, which eur() reads, and redraws the page.
        header.addView(navigation("Privado", 5, () -> { privateMode = !privateMode; render(); }));
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(body);
        // Zero height with weight 1 lets the scrolling body fill what header, banner and bar
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Attached after the body and before the bar, so the banner sits between them.
        ads.attach(root);
        LinearLayout bar = new LinearLayout(this); bar.setBackgroundColor(BORDER);
        String[] order = orderedPages();
        // The first four pages of the user's order get buttons. The icon kind is the page's index
        // in the fixed list: "Calendario" gives 2, and a page not in the list, such as
        // "Fiscalidad", gives -1. orderedPages() always returns all pages, so order[3] exists.
        for (int i = 0; i < 4; i++) { String target = order[i]; bar.addView(navigation(target, Arrays.asList("Resumen", "Cartera", "Calendario", "Mi cuenta", "Más", "Privado", "Análisis", "Movimientos").indexOf(target), () -> { page = target; render(); }), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
        bar.addView(navigation("Más", 4, this::menu), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(bar);
        setContentView(root);
        render();
    }

    /**
     * A flat button with a 22 dp icon of the given kind drawn above its label.
     */
    private Button navigation(String label, int kind, Job job) {
        Button item = button(label, job);
        NavigationIcon icon = new NavigationIcon(kind, INK); icon.setBounds(0, 0, dp(22), dp(22));
        item.setCompoundDrawables(null, icon, null, null); item.setTextSize(10); item.setBackground(null);
        return item;
    }

    /** Every page, the function search and the menu order. */
    void menu() {
        // The sheet is held in a one-element array so the button lambdas, created before it
        // exists, can dismiss it; clicks can only come after it is assigned below.
        LinearLayout list = form();
        AlertDialog[] sheet = new AlertDialog[1];
        list.addView(button("Buscar una función", () -> { sheet[0].dismiss(); features.functionSearch(); }));
        for (String target : orderedPages()) list.addView(button(target, () -> { sheet[0].dismiss(); page = target; render(); }));
        list.addView(button("Ordenar menú", () -> { sheet[0].dismiss(); new NativeSuite(this).navigation(); }));
        sheet[0] = features.sheet("Menú", list);
    }

    /**
     * Reads the saved order, keeps known names once each, then appends the missing pages in
     * default order. Saved ["Avisos","x","Avisos"] gives "Avisos" first and then the other twelve
     * pages; unreadable JSON gives the default order.
     */
    String[] orderedPages() {
        List<String> order = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(getPreferences(MODE_PRIVATE).getString("navigation-order", "[]"));
            for (int i = 0; i < saved.length(); i++) if (Arrays.asList(pages).contains(saved.optString(i)) && !order.contains(saved.optString(i))) order.add(saved.optString(i));
        } catch (Exception ignored) { /* Orden dañado: se usa el predeterminado. */ }
        for (String item : pages) if (!order.contains(item)) order.add(item);
        return order.toArray(new String[0]);
    }

    /** Redraws the current page from the saved portfolio. */
    void render() {
        // Returns quietly when called before build() has made the body.
        if (body == null) return;
        body.removeAllViews();
        status.setText(repo.status);
        try {
            // One load per redraw feeds the page builders; buttons such as the one below load
            // again when clicked, so they see the latest saved state.
            JSONObject state = repo.load();
            switch (page) {
                case "Resumen": new PremiumDashboard(this).render(state); features.overview(state); break;
                case "Cartera": features.holdings(state); NativePortfolioReturn.add(this, body, state); features.holdingsTools(state); features.accountTools(state); break;
                case "Movimientos":
                    title("Movimientos", "Compras y ventas de tus posiciones");
                    body.addView(button("Nueva compra o venta", () -> tradeDialog(repo.load(), null, false)));
                    features.transactionsTools(state); features.simulate(state); break;
                case "Calendario": calendar(state); break;
                case "Análisis": new PremiumAnalytics(this).render(state); break;
                case "Fiscalidad": features.tax(state); break;
                case "Plan y revisión": features.control(state); break;
                case "Avisos": features.notices(state); break;
                case "Libertad financiera": features.freedom(state); break;
                case "Actualizar precios": features.markets(state); break;
                case "Herramientas avanzadas": new NativeSuite(this).render(state); break;
                case "Datos y ajustes": settings(state); break;
                default: account(); break;
            }
        } catch (Exception e) {
            body.addView(text("No se pudo mostrar " + page + ": " + e.getMessage(), 14, MUTED));
        }
    }

    void calendar(JSONObject state) throws Exception {
        title("Calendario", "Próximos pagos, cobros registrados y su evolución");
        body.addView(button("Registrar cobro", () -> receiptDialog(repo.load(), null)));
        LinearLayout next = features.card("Próximos 12 meses");
        for (JSONObject payment : NativeFinance.upcoming(state, today(), 12))
            features.note(next, payment.optString("date", payment.optString("month")) + " · " + payment.optString("company") + " · " + eur(payment.optDouble("net")) + " · " + (payment.optString("status").equals("confirmed") ? "Confirmado" : "Previsto"));
        // One child means nothing was added after the card's first child, so no payment was
        // listed.
        if (next.getChildCount() == 1) features.note(next, "Sin pagos previstos. Indica dividendos y meses de pago en cada empresa.");
        features.receiptFilters(state);
        features.history(state);
    }

    void settings(JSONObject state) throws Exception {
        title("Datos y ajustes", "Archivos, copias, apariencia y privacidad");
        features.data(state);
        features.automaticPreference(state);
        LinearLayout look = features.card("Apariencia y privacidad");
        Switch dark = new Switch(this); dark.setText("Tema oscuro"); dark.setTextColor(INK); dark.setChecked(darkTheme);
        // The choice is stored, then build() rebuilds the whole screen in the other theme while
        // keeping the current page.
        dark.setOnCheckedChangeListener((view, checked) -> { darkTheme = checked; getPreferences(MODE_PRIVATE).edit().putBoolean("dark-theme", checked).apply(); build(); });
        Switch hidden = new Switch(this); hidden.setText("Modo privado: ocultar importes"); hidden.setTextColor(INK); hidden.setChecked(privateMode);
        hidden.setOnCheckedChangeListener((view, checked) -> { privateMode = checked; render(); });
        look.addView(dark); look.addView(hidden);
        look.addView(button("Ordenar menú", () -> new NativeSuite(this).navigation()));
        look.addView(button("Privacidad y publicidad", () -> notice(AdPrivacy.TEXT)));
        // The extra button appears only when the ad module reports that privacy consent is
        // required.
        if (ads.privacyRequired()) look.addView(button("Preferencias de privacidad publicitaria", () -> ads.privacy()));
        LinearLayout copies = features.card("Copias y versiones");
        // The backup is exported as JSON indented by two spaces.
        copies.addView(button("Exportar copia de seguridad", () -> export("dragon-dividendos-copia.json", repo.backup().toString(2), "application/json")));
        copies.addView(button("Versiones guardadas", () -> {
            // The list is built when the button is clicked, so it shows the versions saved by
            // then.
            LinearLayout list = form();
            JSONArray versions = repo.versions();
            for (int i = 0; i < versions.length(); i++) {
                JSONObject version = versions.getJSONObject(i);
                // A version without a portfolio or holdings makes getJSONObject or getJSONArray
                // throw, which the button handler shows as a notice.
                list.addView(button("Restaurar " + version.optString("savedAt") + " · " + version.getJSONObject("portfolio").getJSONArray("holdings").length() + " empresas",
                        () -> confirm("La cartera actual se guarda como versión y se sustituye por esta.", () -> { repo.restore(version.getLong("id")); render(); })));
            }
            if (versions.length() == 0) features.note(list, "Aún no hay versiones anteriores.");
            features.sheet("Versiones guardadas", list);
        }));
    }

    void account() throws Exception {
        title("Mi cuenta", "Tu cartera cifrada en este móvil y, si quieres, en tu cuenta");
        JSONObject user = repo.user();
        LinearLayout box = box(body);
        // Without a signed-in user the sign-in form is shown; its buttons read the shared email,
        // password and code fields at click time.
        if (user == null) {
            EditText email = field(box, "Correo electrónico", ""), password = field(box, "Contraseña", "");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(button("Entrar", () -> sign("login", email, password)));
            box.addView(button("Crear cuenta", () -> sign("signup", email, password)));
            box.addView(button("Entrar con Google", () -> background("Abriendo Google…", () -> {
                // Google sign-in is started only if the server's status reports it available;
                // otherwise the IOException message reaches the user through background().
                if (!cloud.call("status", "GET", new JSONObject()).optBoolean("google")) throw new IOException("El acceso con Google no está disponible ahora.");
                cloud.call("google", "POST", new JSONObject());
            })));
            box.addView(button("Recuperar contraseña", () -> background("Solicitando recuperación…", () -> {
                cloud.call("recovery", "POST", new JSONObject().put("email", email.getText().toString().trim()));
                runOnUiThread(() -> notice("Si la cuenta existe, recibirás un correo con un código de recuperación."));
            })));
            EditText code = field(box, "Código de recuperación", "");
            box.addView(button("Entrar con el código", () -> background("Comprobando código…", () -> {
                cloud.call("recover", "POST", new JSONObject().put("email", email.getText().toString().trim()).put("code", code.getText().toString().trim()));
                // After recovery, the account copy is downloaded; when download(false) returns
                // false, the local portfolio is synced up.
                if (repo.user() != null && !repo.download(false)) repo.sync(false);
                runOnUiThread(() -> { render(); notice("Sesión iniciada. Elige ahora una contraseña nueva."); });
            })));
        } else {
            box.addView(text(user.optString("email"), 17, INK));
            // sync(true) uploads on explicit request, unlike the sync(false) calls made after
            // saves and sign-ins.
            box.addView(button("Subir mi cartera", () -> background("Sincronizando…", () -> repo.sync(true))));
            box.addView(button("Traer cartera de mi cuenta", () -> confirm("La cartera de este móvil se guarda como versión y se sustituye por la de tu cuenta.",
                    () -> background("Descargando cartera…", () -> { repo.download(true); runOnUiThread(this::render); }))));
            // The server session is closed first, then the local link to the account is dropped.
            box.addView(button("Cerrar sesión", () -> background("Cerrando sesión…", () -> { cloud.call("logout", "POST", new JSONObject()); repo.disconnect(); runOnUiThread(this::render); })));
            box.addView(button("Solicitar borrado de la cuenta", () -> confirm("Se pedirá el borrado de tu cuenta y de la copia guardada en ella. La cartera de este móvil se conserva.",
                    () -> background("Solicitando borrado…", () -> { JSONObject answer = cloud.call("delete-request", "POST", new JSONObject()); runOnUiThread(() -> notice(answer.optString("message", "Solicitud registrada"))); }))));
            box.addView(button("Estado del borrado", () -> background("Consultando…", () -> { JSONObject answer = cloud.call("delete-status", "GET", new JSONObject()); runOnUiThread(() -> notice(answer.optString("message", answer.optString("status")))); })));
        }
        // Added after both branches, so credentials show whether or not a user is signed in.
        features.credentials();
    }

    /**
     * action is "login" or "signup". The email is trimmed but the password is sent as typed;
     * afterwards the same download-or-sync step as recovery runs.
     */
    private void sign(String action, EditText email, EditText password) {
        background("Conectando con tu cuenta…", () -> {
            JSONObject answer = cloud.call(action, "POST", new JSONObject().put("email", email.getText().toString().trim()).put("password", password.getText().toString()));
            if (repo.user() != null && !repo.download(false)) repo.sync(false);
            runOnUiThread(() -> { render(); if (answer.has("message")) notice(answer.optString("message")); });
        });
    }

    /** Accepts the app links of NativeAppLinks: a Google sign-in return or a read-only share. */
    void open(Intent intent) {
        // A missing intent or an intent without data does nothing.
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return;
        try {
            // A Google callback is checked first; it completes sign-in, fetches or uploads the
            // portfolio, then switches to the account page.
            Uri callback = NativeAppLinks.oauth(data);
            if (callback != null) {
                background("Conectando con Google…", () -> {
                    cloud.completeGoogle(callback);
                    if (!repo.download(false)) repo.sync(false);
                    runOnUiThread(() -> { page = "Mi cuenta"; render(); notice("Cuenta de Google conectada"); });
                });
                return;
            }
            // A share token loads a read-only list of names, tickers and weights.
            String token = NativeAppLinks.shareToken(data);
            if (token != null) background("Abriendo cartera compartida…", () -> {
                JSONObject shared = cloud.call("share-read", "POST", new JSONObject().put("token", token));
                // The views are built on the main thread, since this job runs on io.
                runOnUiThread(() -> {
                    try {
                        LinearLayout list = form();
                        features.note(list, "Solo lectura · pesos y empresas, sin importes ni movimientos.");
                        for (JSONObject row : NativeFinance.rows(shared, "holdings"))
                            list.addView(text(row.optString("name") + " · " + row.optString("ticker") + " · " + pct(row.optDouble("weight")), 14, INK));
                        features.sheet(shared.optString("title", "Cartera compartida"), list);
                    } catch (Exception e) { notice(e.getMessage()); }
                });
            });
        } catch (IOException e) {
            notice(e.getMessage());
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and results without a URI are ignored.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        if (request == IMPORT_REQUEST) features.importFile(data.getData());
        if (request == EXPORT_REQUEST && pendingExport != null) {
            // pendingExport is cleared before writing, so a later result cannot write the same
            // content again.
            String content = pendingExport; Uri target = data.getData(); pendingExport = null;
            background("Guardando archivo…", () -> {
                // Content with this prefix is Base64 after its first 21 characters, exactly the
                // prefix length, and is decoded to bytes; other content is written as UTF-8 text.
                byte[] bytes = content.startsWith("DRAGON_BINARY_BASE64:") ? Base64.decode(content.substring(21), Base64.DEFAULT) : content.getBytes(StandardCharsets.UTF_8);
                // try-with-resources closes the stream whether or not the write succeeds.
                try (OutputStream output = getContentResolver().openOutputStream(target)) { output.write(bytes); }
                runOnUiThread(() -> notice("Archivo guardado"));
            });
        }
    }

    /** Asks where to save the file; the content is written once the place is chosen. */
    void export(String name, String content, String mime) {
        pendingExport = content;
        // The chosen location arrives in onActivityResult under EXPORT_REQUEST; the name is only
        // the suggested title.
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name), EXPORT_REQUEST);
    }

    void external(String url) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }

    /** Saves against the given base revision, redraws and tries to sync in the background. */
    void save(JSONObject state, String expectedUpdatedAt) throws Exception {
        // The edit is stored locally before any network step, so it survives a failed sync;
        // expectedUpdatedAt names the revision the edit was based on.
        repo.save(state, expectedUpdatedAt);
        render();
        io.execute(() -> {
            // A failed sync leaves the edit saved and says the sync is pending.
            try { repo.sync(false); } catch (Exception e) { repo.status = "Cambios guardados en este móvil · sincronización pendiente"; }
            runOnUiThread(() -> status.setText(repo.status));
        });
    }

    /**
     * The status shows the message at once, and the job runs on io. On success the status goes
     * back to repo.status; on failure the message is also shown. Jobs must therefore update views
     * through runOnUiThread.
     */
    void background(String message, Job job) {
        status.setText(message);
        io.execute(() -> {
            try { job.run(); runOnUiThread(() -> status.setText(repo.status)); }
            catch (Exception e) { runOnUiThread(() -> { status.setText(repo.status); notice(e.getMessage()); }); }
        });
    }

    /**
     * Created on first use and reused afterwards.
     */
    NativeRules domain() { if (rules == null) rules = new NativeRules(); return rules; }
    LocalDate today() { return LocalDate.now(); }
    /**
     * Private mode hides amounts; NaN and infinities print as a dash; otherwise Spanish euro
     * formatting applies.
     */
    String eur(double value) { return privateMode ? "•••• €" : Double.isFinite(value) ? NumberFormat.getCurrencyInstance(new Locale("es", "ES")).format(value) : "—"; }
    /**
     * Two decimals with a Spanish comma and a percent sign, so 4.5 prints "4,50 %"; NaN and
     * infinities print as a dash.
     */
    String pct(double value) { return Double.isFinite(value) ? String.format(new Locale("es", "ES"), "%.2f %%", value) : "—"; }
    /**
     * Converts dp to pixels at the screen density: 16 dp at density 2 gives 32 px.
     */
    int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    double number(EditText input) throws Exception { return features.num(input); }
    /**
     * One "name · ticker" label per row, in row order, so a spinner position maps back to the same
     * list index.
     */
    String[] names(List<JSONObject> rows) { String[] result = new String[rows.size()]; for (int i = 0; i < result.length; i++) result[i] = rows.get(i).optString("name") + " · " + rows.get(i).optString("ticker"); return result; }

    TextView text(String value, int sp, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setPadding(0, dp(2), 0, dp(2)); return view; }
    Button button(String label, Job job) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(INK);
        // Exceptions from the job become a notice instead of crashing the click.
        button.setOnClickListener(v -> { try { job.run(); } catch (Exception e) { notice(e.getMessage()); } });
        return button;
    }
    EditText input(String hint, String value) { EditText input = new EditText(this); input.setHint(hint); input.setText(value); input.setTextColor(INK); input.setHintTextColor(MUTED); return input; }
    EditText field(LinearLayout parent, String hint, String value) { EditText input = input(hint, value); parent.addView(input); return input; }
    /**
     * GONE also removes the field from the layout, not just from sight.
     */
    void fieldVisible(EditText input, boolean visible) { input.setVisibility(visible ? View.VISIBLE : View.GONE); }
    LinearLayout form() { LinearLayout form = new LinearLayout(this); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(dp(16), dp(8), dp(16), dp(8)); return form; }
    LinearLayout box(LinearLayout parent) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Rounded card with a 1 dp border, white in the light theme and dark green in the dark
        // one.
        GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(16)); shape.setStroke(dp(1), BORDER); shape.setColor(darkTheme ? 0xFF172A27 : 0xFFFFFFFF); box.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, dp(6), 0, dp(6));
        parent.addView(box, params);
        return box;
    }
    void title(String title, String subtitle) { body.addView(text(title, 24, INK)); body.addView(text(subtitle, 13, MUTED)); }
    void companyTitle(LinearLayout parent, JSONObject holding) { parent.addView(text(holding.optString("name"), 20, INK)); }
    Spinner spinner(String[] items, int selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The selection is set here, before the caller attaches a listener.
        spinner.setAdapter(adapter); spinner.setSelection(selected);
        return spinner;
    }
    /**
     * Adapts a position callback to a selection listener; clearing the selection is ignored.
     */
    AdapterView.OnItemSelectedListener select(Selected selected) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { selected.choose(position); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
    }
    TextWatcher watch(Runnable change) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Runs after each text change, once the new text is in place.
            @Override public void afterTextChanged(Editable s) { change.run(); }
        };
    }
    void yearPicker() {
        String[] years = new String[12];
        // Twelve years from next year downwards: for a current year Y, Y+1 down to Y-10.
        for (int i = 0; i < years.length; i++) years[i] = String.valueOf(today().getYear() + 1 - i);
        // A chosen year outside the list gives indexOf -1, which Math.max turns into the first
        // entry.
        Spinner picker = spinner(years, Math.max(0, Arrays.asList(years).indexOf(String.valueOf(year))));
        picker.setContentDescription("Año");
        // Redraws only when the selected year differs from year, so a spinner reporting its
        // current selection, as after layout, causes no redraw loop.
        picker.setOnItemSelectedListener(select(position -> { if (Integer.parseInt(years[position]) != year) { year = Integer.parseInt(years[position]); render(); } }));
        body.addView(picker);
    }
    void notice(String message) {
        // Posted to the main thread so background jobs can call it; a null message gets a generic
        // text.
        runOnUiThread(() -> new AlertDialog.Builder(this).setMessage(message == null ? "No se pudo completar la acción" : message).setPositiveButton("Aceptar", null).show());
    }
    void confirm(String message, Job job) {
        new AlertDialog.Builder(this).setMessage(message).setNegativeButton("Cancelar", null)
                .setPositiveButton("Continuar", (dialog, which) -> { try { job.run(); } catch (Exception e) { notice(e.getMessage()); } }).show();
    }
    /** Shows a form whose Guardar button keeps it open, with the error, until the job succeeds. */
    void dialog(String title, LinearLayout content, Job save) {
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll).setNegativeButton("Cancelar", null).setPositiveButton("Guardar", null).create();
        dialog.show();
        // The click listener is replaced after show(), because the dialog's own positive handler
        // would close it and getButton returns null before show(). Only a successful save closes
        // it; a failure shows the error over the still-open form.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try { save.run(); dialog.dismiss(); } catch (Exception e) { notice(e.getMessage()); } });
    }

    /**
     * Both open the position editor; the last argument is false for editing a holding and true for
     * entering a trade.
     */
    void holdingDialog(JSONObject state, String id) throws Exception { new NativePositionEditor(this, state, id, false).open(); }
    void tradeDialog(JSONObject state, String id, boolean sell) throws Exception { new NativePositionEditor(this, state, id, true).open(); }

    /** New or existing dividend record; net is gross less both withholdings and fees. */
    void receiptDialog(JSONObject state, String id) throws Exception {
        // A receipt must belong to a company, so an empty list stops here.
        List<JSONObject> holdings = NativeFinance.rows(state, "holdings");
        if (holdings.isEmpty()) throw new Exception("Añade primero una empresa");
        JSONObject existing = new JSONObject();
        // The record is found by id; when none matches, existing stays empty and the defaults
        // below apply.
        for (JSONObject row : NativeFinance.rows(state, "dividends")) if (row.optString("id").equals(id)) existing = row;
        int selected = 0;
        // The last holding the record belongs to is preselected; a new record uses the first
        // company.
        for (int i = 0; i < holdings.size(); i++) if (NativeFinance.belongs(existing, holdings.get(i))) selected = i;
        LinearLayout form = form();
        Spinner company = spinner(names(holdings), id == null ? 0 : selected); form.addView(company);
        String[] statuses = {"actual", "confirmed", "forecast"};
        // The spinner labels line up with statuses by index; an unknown status gives -1 and falls
        // back to "Cobrado".
        Spinner kind = spinner(new String[]{"Cobrado", "Confirmado", "Previsión"}, Math.max(0, Arrays.asList(statuses).indexOf(existing.optString("status", "actual")))); form.addView(kind);
        EditText date = field(form, "Fecha de pago AAAA-MM-DD", existing.optString("date", today().toString()));
        EditText gross = field(form, "Bruto (€)", existing.optString("grossEur")), origin = field(form, "Retención en origen (€)", existing.optString("originTaxEur", "0")),
                destination = field(form, "Retención en destino (€)", existing.optString("destinationTaxEur", "0")), fees = field(form, "Comisiones (€)", existing.optString("feesEur", "0"));
        // The id is fixed when the dialog opens, so repeated failed saves keep writing the same
        // record.
        String recordId = existing.optString("id", UUID.randomUUID().toString());
        dialog(id == null ? "Registrar cobro" : "Editar cobro", form, () -> {
            // The spinner position is an index into holdings, since names() kept their order.
            JSONObject holding = holdings.get(company.getSelectedItemPosition());
            double grossEur = number(gross), originEur = number(origin), destinationEur = number(destination), feesEur = number(fees);
            // Gross must be above zero and the deductions not negative; throwing keeps the dialog
            // open.
            if (grossEur <= 0 || originEur < 0 || destinationEur < 0 || feesEur < 0) throw new Exception("Revisa bruto, retenciones y comisiones");
            // Parsing only validates the date: anything but ISO form such as 2024-05-31 throws and
            // keeps the dialog open.
            LocalDate.parse(date.getText().toString());
            // The state is reloaded so changes saved since the dialog opened are kept. Net is
            // gross less both withholdings and fees, passed through NativeFinance.cents: 100 − 15
            // − 12.75 − 1 gives 71.25.
            JSONObject fresh = repo.load(), row = new JSONObject().put("id", recordId).put("holdingId", holding.getString("id")).put("ticker", holding.optString("ticker")).put("company", holding.optString("name"))
                    .put("date", date.getText().toString()).put("status", statuses[kind.getSelectedItemPosition()]).put("grossEur", grossEur).put("originTaxEur", originEur)
                    .put("destinationTaxEur", destinationEur).put("feesEur", feesEur).put("netEur", NativeFinance.cents(grossEur - originEur - destinationEur - feesEur)).put("source", "Registro Android");
            JSONArray dividends = new JSONArray(); boolean replaced = false;
            // An edited record keeps its position in the list; a new one is appended.
            for (JSONObject old : NativeFinance.rows(fresh, "dividends")) if (old.optString("id").equals(recordId)) { dividends.put(row); replaced = true; } else dividends.put(old);
            if (!replaced) dividends.put(row);
            fresh.put("dividends", dividends);
            // The freshly loaded updatedAt is passed as the base revision, so save() compares
            // against the state this edit was built on.
            save(fresh, fresh.getString("updatedAt"));
        });
    }
}
