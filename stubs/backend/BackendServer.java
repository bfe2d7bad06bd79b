// Stand-in for the app's backend at BuildConfig.DRAGON_PUBLIC_ORIGIN, which cannot be had here: a small HTTPS server on port 443 of this machine (certificate stubs/backend.p12, host mapped by stubs/hosts) that keeps accounts, sessions, the synced portfolio, share links and settings, and answers market data from stubs/backend/market.json. Mail is printed; Google sign-in is a plain stand-in.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String GOOGLE_ACCOUNT = "usuario.google@example.com";
    private static HttpsServer server;
    /** accounts (by e-mail), sessions (by access token), refresh, shares (by token), codes, oauth, mails, admin. */
    private static JSONObject data;
    private static JSONObject market;
    private static String file;

    private BackendServer() {}

    /** Starts once per process; -Dbackend.file keeps the data in that file between runs. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/backend.p12")) { keys.load(input, "stubpass".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers, and the JDK's TLS classes cannot set
        // themselves up through it: they are set up here without it, the app's default client too.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try { tls.createSSLEngine(); SSLContext.getDefault(); }
        finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1); }
        HttpsServer created;
        try { created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0); }
        catch (BindException taken) { System.out.println("backend stand-in: port 443 is taken; the stand-in running there answers"); return; }
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        market = new JSONObject(read("stubs/backend/market.json"));
        file = System.getProperty("backend.file");
        data = file != null && Files.exists(Paths.get(file)) ? new JSONObject(read(file)) : new JSONObject();
        for (String key : new String[]{"accounts", "sessions", "refresh", "shares", "codes", "oauth"}) if (!data.has(key)) data.put(key, new JSONObject());
        if (!data.has("mails")) data.put("mails", new JSONArray());
        created.createContext("/api/sync/", exchange -> answer(exchange, true));
        created.createContext("/api/portfolio-market/", exchange -> answer(exchange, false));
        created.setExecutor(Executors.newCachedThreadPool());
        created.start();
        server = created;
        System.out.println("backend stand-in: " + es.miberex.app.BuildConfig.DRAGON_PUBLIC_ORIGIN + " answers on 127.0.0.1:443" + (file == null ? "" : ", data in " + file));
    }

    private static String read(String path) throws IOException { return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8); }

    /** An answer other than 200, with the text that the app shows. */
    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private static void answer(HttpExchange exchange, boolean sync) throws IOException {
        int status = 200;
        String reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery(), action = query != null && query.startsWith("action=") ? query.substring(7) : "";
            String bearer = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (BackendServer.class) {
                reply = (sync ? sync(action, exchange.getRequestMethod(), body, bearer == null ? "" : bearer.replaceFirst("^Bearer ", "")) : market(body)).toString();
                if (sync && file != null) Files.write(Paths.get(file), data.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception invalid) {
            status = 400;
            reply = "{\"error\":\"Solicitud no válida\"}";
        }
        byte[] output = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, output.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(output); }
    }

    private static String token() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    private static String hash(String password, String salt) throws Exception {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 20000, 256)).getEncoded();
        return Base64.getEncoder().encodeToString(key);
    }

    private static void password(JSONObject account, String password) throws Exception {
        if (password.length() < 10 || password.length() > 128) throw new Failure(400, "La contraseña debe tener de 10 a 128 caracteres");
        String salt = token();
        account.put("salt", salt).put("hash", hash(password, salt));
    }

    private static void mail(String to, String text) throws Exception {
        data.getJSONArray("mails").put(new JSONObject().put("to", to).put("sentAt", Instant.now().toString()));
        System.out.println("backend stand-in, mail to " + to + ": " + text);
    }

    private static JSONObject account(String email) throws Exception { return data.getJSONObject("accounts").optJSONObject(email.trim().toLowerCase(Locale.ROOT)); }

    /** A new account; Google accounts (verified) have no password. */
    private static JSONObject create(String email, boolean verified, String password) throws Exception {
        JSONObject account = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email.trim().toLowerCase(Locale.ROOT))
                .put("verified", verified).put("createdAt", Instant.now().toString()).put("revision", 0).put("participating", false);
        if (password != null) password(account, password);
        data.getJSONObject("accounts").put(account.getString("email"), account);
        // The first account is the stand-in's administrator, the one that may read the mail statistics.
        if (!data.has("admin")) data.put("admin", account.getString("email"));
        return account;
    }

    /** New access and refresh tokens; the access token lasts one hour. */
    private static JSONObject signIn(JSONObject account) throws Exception {
        String access = token(), refresh = token();
        long expires = Instant.now().getEpochSecond() + 3600;
        data.getJSONObject("sessions").put(access, new JSONObject().put("email", account.getString("email")).put("expiresAt", expires).put("refresh", refresh));
        data.getJSONObject("refresh").put(refresh, access);
        return new JSONObject().put("credentials", new JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer").put("expires_at", expires))
                .put("user", new JSONObject().put("id", account.getString("id")).put("email", account.getString("email")).put("verified", account.getBoolean("verified")));
    }

    private static void endSession(String access) throws Exception {
        JSONObject session = (JSONObject) data.getJSONObject("sessions").remove(access);
        if (session != null) data.getJSONObject("refresh").remove(session.getString("refresh"));
    }

    private static JSONObject sync(String action, String method, JSONObject body, String bearer) throws Exception {
        switch (action) {
            case "status": return new JSONObject().put("available", true).put("google", true).put("emailQueue", true);
            case "signup": {
                String email = body.optString("email").trim();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "Escribe un correo electrónico válido");
                if (account(email) != null) throw new Failure(409, "Ya hay una cuenta con ese correo. Entra o recupera la contraseña.");
                JSONObject account = create(email, false, body.optString("password"));
                mail(email, "verifica tu correo para tu cuenta de cartera.");
                return signIn(account).put("message", "Cuenta creada. Te hemos enviado un correo para verificar la dirección.");
            }
            case "login": {
                JSONObject account = account(body.optString("email"));
                if (account == null || !account.has("hash") || !MessageDigest.isEqual(hash(body.optString("password"), account.getString("salt")).getBytes(StandardCharsets.US_ASCII), account.getString("hash").getBytes(StandardCharsets.US_ASCII)))
                    throw new Failure(401, "Correo o contraseña incorrectos");
                return signIn(account);
            }
            case "refresh": {
                String access = data.getJSONObject("refresh").optString(body.optString("refresh_token"), null);
                if (access == null) throw new Failure(401, "Sesión caducada");
                String email = data.getJSONObject("sessions").getJSONObject(access).getString("email");
                endSession(access);
                return signIn(account(email));
            }
            case "resend": {
                JSONObject account = account(body.optString("email"));
                if (account != null && !account.getBoolean("verified")) mail(account.getString("email"), "verifica tu correo para tu cuenta de cartera.");
                return new JSONObject().put("ok", true);
            }
            case "recovery": {
                JSONObject account = account(body.optString("email"));
                if (account != null) {
                    String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
                    data.getJSONObject("codes").put(account.getString("email"), new JSONObject().put("code", code).put("expiresAt", Instant.now().getEpochSecond() + 900));
                    mail(account.getString("email"), "tu código de recuperación es " + code + " (15 minutos).");
                }
                return new JSONObject().put("ok", true);
            }
            case "recover": {
                JSONObject account = account(body.optString("email")), code = account == null ? null : data.getJSONObject("codes").optJSONObject(account.getString("email"));
                if (code == null || code.getLong("expiresAt") < Instant.now().getEpochSecond() || !code.getString("code").equals(body.optString("code")))
                    throw new Failure(400, "El código no es válido o ha caducado");
                data.getJSONObject("codes").remove(account.getString("email"));
                return signIn(account);
            }
            case "oauth": {
                String code = token(), back = "https://wallet.example/gestor/?native_android=1&android_package=" + URLEncoder.encode(body.optString("androidPackage"), "UTF-8")
                        + "&android_state=" + URLEncoder.encode(body.getString("state"), "UTF-8") + "&code=" + code;
                data.getJSONObject("oauth").put(code, new JSONObject().put("challenge", body.getString("challenge")).put("createdAt", Instant.now().getEpochSecond()));
                System.out.println("backend stand-in, Google sign-in of " + GOOGLE_ACCOUNT + " returns to: " + back);
                return new JSONObject().put("url", "https://stand-in.supabase.co/auth/v1/authorize?provider=google&code_challenge=" + body.getString("challenge")
                        + "&code_challenge_method=s256&redirect_to=" + URLEncoder.encode(back, "UTF-8"));
            }
            case "oauth-exchange": {
                JSONObject issued = (JSONObject) data.getJSONObject("oauth").remove(body.optString("code"));
                String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
                if (issued == null || issued.getLong("createdAt") < Instant.now().getEpochSecond() - 600 || !issued.getString("challenge").equals(challenge))
                    throw new Failure(400, "El acceso con Google no es válido o ha caducado");
                JSONObject account = account(GOOGLE_ACCOUNT);
                // Every valid exchange signs in the same fixed account, whereas real Google
                // sign-in returns the account the user picked.
                return signIn(account == null ? create(GOOGLE_ACCOUNT, true, null) : account);
            }
            case "share-read": {
                JSONObject share = data.getJSONObject("shares").optJSONObject(body.optString("token"));
                if (share == null || !live(share))
                    throw new Failure(404, "El enlace no existe, ha caducado o se ha revocado");
                return shared(share);
            }
            default: break;
        }
        JSONObject session = data.getJSONObject("sessions").optJSONObject(bearer);
        if (session == null || session.getLong("expiresAt") < Instant.now().getEpochSecond()) throw new Failure(401, "Sesión caducada");
        JSONObject account = account(session.getString("email"));
        switch (action) {
            case "logout": endSession(bearer); return new JSONObject().put("ok", true);
            case "password": password(account, body.optString("password")); return new JSONObject().put("ok", true);
            case "state": {
                if (method.equals("GET"))
                    return new JSONObject().put("portfolio", account.opt("portfolio") == null ? JSONObject.NULL : account.get("portfolio")).put("revision", account.getLong("revision")).put("updatedAt", account.opt("updatedAt"));
                if (body.optLong("revision", -1) != account.getLong("revision"))
                    throw new Failure(409, "Tu cuenta tiene cambios de otro dispositivo (revisión " + account.getLong("revision") + "). Trae la cartera antes de subir la tuya.");
                JSONObject portfolio = body.optJSONObject("portfolio");
                if (portfolio == null || portfolio.optJSONArray("holdings") == null) throw new Failure(400, "La cartera enviada no es válida");
                account.put("portfolio", portfolio).put("revision", account.getLong("revision") + 1).put("updatedAt", Instant.now().toString());
                return new JSONObject().put("revision", account.getLong("revision")).put("updatedAt", account.getString("updatedAt"));
            }
            case "shares": {
                JSONArray list = new JSONArray();
                for (Iterator<String> tokens = data.getJSONObject("shares").keys(); tokens.hasNext(); ) {
                    JSONObject share = data.getJSONObject("shares").getJSONObject(tokens.next());
                    if (share.getString("email").equals(account.getString("email")) && live(share))
                        list.put(new JSONObject().put("id", share.getString("id")).put("title", share.getString("title")).put("createdAt", share.getString("createdAt")).put("expiresAt", share.getString("expiresAt")));
                }
                return new JSONObject().put("shares", list).put("participating", account.getBoolean("participating"));
            }
            case "share-create": {
                if (!body.optBoolean("consent")) throw new Failure(400, "Confirma que quieres publicar esta selección");
                if (account.opt("portfolio") == null) throw new Failure(400, "Sube primero tu cartera a tu cuenta para compartirla");
                String token = token(), title = body.optString("title").trim().isEmpty() ? "Cartera compartida" : body.optString("title").trim();
                JSONObject share = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", account.getString("email")).put("title", title)
                        .put("accountId", body.optString("accountId", "all")).put("createdAt", Instant.now().toString()).put("expiresAt", Instant.now().plusSeconds(90L * 86400).toString()).put("revoked", false);
                data.getJSONObject("shares").put(token, share);
                return new JSONObject().put("id", share.getString("id")).put("token", token).put("title", title).put("expiresAt", share.getString("expiresAt"));
            }
            case "share-revoke": {
                for (Iterator<String> tokens = data.getJSONObject("shares").keys(); tokens.hasNext(); ) {
                    JSONObject share = data.getJSONObject("shares").getJSONObject(tokens.next());
                    if (share.getString("id").equals(body.optString("id")) && share.getString("email").equals(account.getString("email"))) { share.put("revoked", true); return new JSONObject().put("ok", true); }
                }
                throw new Failure(404, "Ese enlace no existe");
            }
            case "community": account.put("participating", body.optBoolean("consent")); return new JSONObject().put("participating", account.getBoolean("participating"));
            case "mail-stats": {
                if (!account.getString("email").equals(data.optString("admin"))) throw new Failure(403, "Solo la administración puede consultar estas estadísticas");
                int total = 0, verified = 0, today = 0;
                for (Iterator<String> emails = data.getJSONObject("accounts").keys(); emails.hasNext(); total++) if (data.getJSONObject("accounts").getJSONObject(emails.next()).getBoolean("verified")) verified++;
                JSONArray mails = data.getJSONArray("mails");
                for (int i = 0; i < mails.length(); i++) if (mails.getJSONObject(i).getString("sentAt").startsWith(LocalDate.now(java.time.ZoneOffset.UTC).toString())) today++;
                return new JSONObject().put("users_total", total).put("users_verified", verified).put("users_pending", total - verified).put("sent_today", today).put("pending", 0).put("failed", 0).put("uncertain", 0)
                        .put("remaining_estimated", JSONObject.NULL).put("daily_limit", JSONObject.NULL).put("priority_reserve", JSONObject.NULL)
                        .put("last_run_at", mails.length() == 0 ? JSONObject.NULL : mails.getJSONObject(mails.length() - 1).getString("sentAt")).put("next_run_expected", JSONObject.NULL)
                        .put("provider_checked_at", JSONObject.NULL).put("enabled", true).put("last_run_result", "Correos escritos en la salida del servidor sustituto");
            }
            case "delete-request": {
                if (!account.has("deleteRequestedAt")) account.put("deleteRequestedAt", Instant.now().toString());
                return new JSONObject().put("status", "pending").put("message", "Solicitud de borrado registrada el " + account.getString("deleteRequestedAt").substring(0, 10) + ". Te avisaremos por correo al completarla.");
            }
            case "delete-status":
                return account.has("deleteRequestedAt") ? new JSONObject().put("status", "pending").put("message", "Borrado solicitado el " + account.getString("deleteRequestedAt").substring(0, 10) + " y pendiente de completar")
                        : new JSONObject().put("status", "none").put("message", "No hay ninguna solicitud de borrado");
            default: throw new Failure(400, "Acción no disponible");
        }
    }

    private static boolean live(JSONObject share) throws Exception { return !share.getBoolean("revoked") && Instant.parse(share.getString("expiresAt")).isAfter(Instant.now()); }

    /** Names, tickers and weights by value of the owner's synced holdings, nothing else. */
    private static JSONObject shared(JSONObject share) throws Exception {
        JSONObject owner = account(share.getString("email"));
        JSONArray holdings = owner.getJSONObject("portfolio").getJSONArray("holdings");
        List<JSONObject> open = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        double total = 0;
        for (int i = 0; i < holdings.length(); i++) {
            JSONObject h = holdings.getJSONObject(i);
            if (h.optDouble("shares", 0) <= 0 || !(share.getString("accountId").equals("all") || share.getString("accountId").equals(h.optString("accountId")))) continue;
            double value = h.optDouble("shares", 0) * h.optDouble("price", 0) * (h.optDouble("fxToEur", 0) > 0 ? h.optDouble("fxToEur") : 1);
            open.add(new JSONObject().put("name", h.optString("name")).put("ticker", h.optString("ticker")));
            values.add(value);
            total += value;
        }
        for (int i = 0; i < open.size(); i++) open.get(i).put("weight", total > 0 ? Math.round(values.get(i) / total * 10000) / 100.0 : 0);
        open.sort((a, b) -> Double.compare(b.optDouble("weight"), a.optDouble("weight")));
        return new JSONObject().put("title", share.getString("title")).put("holdings", new JSONArray(open)).put("updatedAt", owner.opt("updatedAt"));
    }

    /** The newest date key of byDate on or before day (before it when strict), or null. */
    private static String latest(JSONObject byDate, String day, boolean strict) {
        List<String> dates = new ArrayList<>();
        for (Iterator<String> keys = byDate.keys(); keys.hasNext(); ) { String key = keys.next(); if (strict ? key.compareTo(day) < 0 : key.compareTo(day) <= 0) dates.add(key); }
        return dates.isEmpty() ? null : Collections.max(dates);
    }

    private static JSONObject rates(String day) throws Exception {
        String date = latest(market.getJSONObject("rates"), day, false);
        if (date == null) throw new Failure(404, "Sin tipos de cambio de referencia para esa fecha");
        return new JSONObject().put("date", date).put("source", market.getString("source")).put("rates", market.getJSONObject("rates").getJSONObject(date));
    }

    /** EUR per unit of the currency on day, 1 for euros, 0 when unknown. */
    private static double fx(String currency, String day) throws Exception {
        if (currency.equals("EUR")) return 1;
        String date = latest(market.getJSONObject("rates"), day, false);
        return date == null ? 0 : market.getJSONObject("rates").getJSONObject(date).optDouble(currency, 0);
    }

    /** The company of the data file by ISIN, ticker or market symbol. */
    private static JSONObject company(JSONObject holding) throws Exception {
        JSONArray companies = market.getJSONArray("companies");
        for (int i = 0; i < companies.length(); i++) {
            JSONObject company = companies.getJSONObject(i);
            String ticker = company.getString("ticker"), symbol = holding.optString("marketSymbol");
            if (company.getString("isin").equalsIgnoreCase(holding.optString("isin")) || ticker.equalsIgnoreCase(holding.optString("ticker"))
                    || !symbol.isEmpty() && (ticker.equalsIgnoreCase(symbol) || ticker.substring(ticker.indexOf(':') + 1).equalsIgnoreCase(symbol))) return company;
        }
        return null;
    }

    private static JSONObject market(JSONObject body) throws Exception {
        String today = LocalDate.now().toString(), source = market.getString("source");
        switch (body.optString("action")) {
            case "rates": return rates(today);
            case "history": {
                String date = LocalDate.parse(body.optString("date")).toString();
                JSONObject company = company(body.getJSONObject("holding"));
                String day = company == null ? null : latest(company.getJSONObject("closes"), date, false);
                if (day == null) throw new Failure(404, "Sin cierre de referencia para ese valor y fecha");
                double fx = fx(company.getString("currency"), day);
                return new JSONObject().put("price", company.getJSONObject("closes").getDouble(day)).put("currency", company.getString("currency")).put("marketDate", day)
                        .put("fxToEur", fx > 0 ? fx : JSONObject.NULL).put("warning", day.equals(date) ? "Cierre de ese día" : "Cierre del día de mercado anterior");
            }
            case "market": {
                JSONObject options = body.optJSONObject("options") == null ? new JSONObject() : body.getJSONObject("options");
                boolean prices = options.optBoolean("prices"), dividends = options.optBoolean("dividends");
                JSONArray holdings = body.getJSONArray("holdings"), quotes = new JSONArray(), announcements = new JSONArray(), coverage = new JSONArray(), history = new JSONArray();
                for (int i = 0; i < holdings.length(); i++) {
                    JSONObject holding = holdings.getJSONObject(i), company = company(holding);
                    String id = holding.getString("id");
                    JSONObject cover = new JSONObject().put("holdingId", id).put("ticker", holding.optString("ticker")).put("prices", prices ? "ok" : "skipped").put("dividends", dividends ? "ok" : "skipped");
                    coverage.put(cover);
                    if (company == null) {
                        if (prices) cover.put("prices", "missing");
                        if (dividends) cover.put("dividends", "missing");
                        cover.put("message", "Sin datos de mercado para este valor");
                        continue;
                    }
                    String currency = company.getString("currency");
                    JSONObject closes = company.getJSONObject("closes");
                    String day = latest(closes, today, false);
                    if (prices && day == null) cover.put("prices", "missing").put("message", "Sin cierre reciente");
                    else if (prices) {
                        String before = latest(closes, day, true);
                        double fx = fx(currency, day);
                        JSONObject quote = new JSONObject().put("holdingId", id).put("price", closes.getDouble(day)).put("currency", currency).put("quotedAt", day + "T16:30:00Z").put("source", source);
                        if (fx > 0) quote.put("fxToEur", fx).put("fxQuotedAt", day + "T16:30:00Z").put("fxSource", source);
                        if (before != null) quote.put("dailyReference", new JSONObject().put("date", before).put("previousClose", closes.getDouble(before)).put("previousFxToEur", fx(currency, before)));
                        quotes.put(quote);
                    }
                    JSONArray paid = company.getJSONArray("dividends");
                    for (int j = 0; dividends && j < paid.length(); j++) {
                        JSONObject dividend = paid.getJSONObject(j);
                        String payment = dividend.getString("paymentDate"), exDate = dividend.getString("exDate");
                        if (payment.compareTo(today) < 0) {
                            history.put(new JSONObject().put("holdingId", id).put("exDate", exDate).put("date", payment).put("amount", dividend.getDouble("amount")).put("currency", currency));
                            continue;
                        }
                        JSONObject announcement = new JSONObject().put("holdingId", id).put("exDate", exDate).put("paymentDate", payment).put("amount", dividend.getDouble("amount")).put("currency", currency).put("source", source);
                        double fx = fx(currency, today);
                        if (fx > 0) announcement.put("fxToEur", fx);
                        announcements.put(announcement);
                    }
                }
                JSONObject answer = new JSONObject().put("quotes", quotes).put("announcements", announcements).put("coverage", coverage).put("paymentHistory", history);
                return prices ? answer.put("rates", rates(today)) : answer;
            }
            default: throw new Failure(400, "Acción de mercado no disponible");
        }
    }
}
