/*
 * Keeps the user's portfolio as a JSON envelope in the private vault under the key "portfolio",
 * holding the current portfolio, up to twenty earlier versions and an optional sync baseline.
 * Changes are built on a copy of the envelope and handed to persist, which writes the vault before
 * replacing the in-memory envelope. Saves are validated first and use the portfolio's updatedAt as
 * an optimistic check, and each save pushes the previous portfolio onto the version list. download
 * and sync compare SHA-256 digests of canonical JSON with a stored baseline of user id, revision
 * and digest to decide whether to pull, push or stop with a status message.
 */
package es.miberex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePortfolio {
    /**
     * Remote calls take an action name, a method such as GET or PUT and a JSON body, and return
     * the parsed JSON reply; failures surface as exceptions.
     */
    interface Cloud { JSONObject call(String action, String method, JSONObject body) throws Exception; }

    private final PrivateVault vault;
    private final Cloud cloud;
    /**
     * The whole stored document, guarded by this object's monitor; it is replaced only by persist,
     * after the vault write succeeds.
     */
    private JSONObject envelope;
    /**
     * Serializes whole sync runs so two syncs never interleave their GET, baseline update and PUT,
     * while loads and saves need only the object monitor.
     */
    private final Object syncLock = new Object();
    /**
     * Last human-readable outcome, written by save, download, disconnect and sync; volatile so a
     * thread reading it sees the newest message.
     */
    volatile String status = "Cartera privada guardada en Android";

    NativePortfolio(PrivateVault vault, Cloud cloud) throws Exception {
        this.vault = vault;
        this.cloud = cloud;
        String current = vault.read("portfolio");
        // A missing vault entry yields a fresh empty portfolio and an empty version list, and
        // nothing is written until the first persist; stored text that fails validation makes the
        // constructor throw.
        envelope = current == null ? new JSONObject().put("portfolio", empty()).put("versions", new JSONArray()) : new JSONObject(current);
        validate(envelope.getJSONObject("portfolio"));
    }

    static JSONObject empty() throws JSONException {
        // Default portfolio with schema 1, no records and default settings; updatedAt is the
        // creation time, which digest ignores, so any two empty portfolios compare equal.
        return new JSONObject("{\"schemaVersion\":1,\"holdings\":[],\"dividends\":[],\"transactions\":[],\"sources\":[],\"issues\":[],\"settings\":{\"monthlyContribution\":0,\"monthlyExpenses\":1000,\"annualGrowth\":0,\"years\":10,\"reinvestDividends\":false,\"baseCurrency\":\"EUR\",\"automaticUpdates\":false}}")
            .put("updatedAt", Instant.now().toString());
    }

    /**
     * Deep copy by a text round trip, so callers can change the result without touching the
     * envelope.
     */
    static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }

    /**
     * Throws on the first broken rule and only reads, so a failed check leaves the input as it
     * was; sources and issues must be arrays but their entries are not checked.
     */
    static void validate(JSONObject json) throws Exception {
        if (json.getInt("schemaVersion") != 1) throw new Exception("Formato de cartera no compatible");
        json.getJSONObject("settings");
        for (String key : Arrays.asList("holdings", "dividends", "transactions", "sources", "issues")) json.getJSONArray(key);
        for (String key : Arrays.asList("holdings", "dividends", "transactions")) {
            Set<String> ids = new HashSet<>();
            JSONArray records = json.getJSONArray(key);
            // Checked per array, so each of the three arrays may hold up to 100,000 records.
            if (records.length() > 100_000) throw new Exception("Demasiados registros");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Ids must be unique within one array; the same id in holdings and in dividends
                // passes.
                if (!ids.add(record.getString("id"))) throw new Exception("Identificadores duplicados");
                // Holdings get numeric, month and tax checks; dividends and transactions only need
                // a date that LocalDate.parse accepts, that is ISO yyyy-MM-dd.
                if (key.equals("holdings")) {
                    for (String field : Arrays.asList("shares", "costEur", "price", "fxToEur", "annualDividendPerShare")) {
                        double number = record.getDouble(field);
                        if (!Double.isFinite(number) || number < 0) throw new Exception("Revisa " + field);
                    }
                    record.getString("name"); record.getString("ticker");
                    JSONArray months = record.getJSONArray("paymentMonths");
                    Set<Integer> seen = new HashSet<>();
                    for (int m = 0; m < months.length(); m++) { int month = months.getInt(m); if (month < 1 || month > 12 || !seen.add(month)) throw new Exception("Meses de pago no válidos"); }
                    // The loop above allows zero; a conversion rate must also be strictly
                    // positive.
                    if (record.getDouble("fxToEur") <= 0) throw new Exception("Cambio de divisa no válido");
                    for (String field : Arrays.asList("originTaxRate", "destinationTaxRate")) {
                        double rate = record.getDouble(field);
                        if (!Double.isFinite(rate) || rate < 0 || rate > 100) throw new Exception("Retención no válida");
                    }
                } else LocalDate.parse(record.getString("date"));
            }
        }
    }

    synchronized JSONObject load() throws Exception { return copy(envelope.getJSONObject("portfolio")); }
    /**
     * Returns a copy of the version list, or an empty array when the envelope has none.
     */
    synchronized JSONArray versions() throws Exception { return new JSONArray(envelope.optJSONArray("versions") == null ? "[]" : envelope.getJSONArray("versions").toString()); }
    /**
     * The vault write comes first: if it throws, envelope keeps the previous state, so memory
     * never gets ahead of storage. Every caller here holds the object monitor.
     */
    private void persist(JSONObject next) throws Exception { vault.write("portfolio", next.toString()); envelope = next; }

    synchronized void save(JSONObject portfolio, String expectedUpdatedAt) throws Exception {
        validate(portfolio);
        JSONObject current = envelope.getJSONObject("portfolio");
        // A null expectedUpdatedAt skips the check; otherwise a portfolio loaded before another
        // save, whose updatedAt no longer matches, is rejected.
        if (expectedUpdatedAt != null && !expectedUpdatedAt.equals(current.optString("updatedAt")))
            throw new Exception("Hay cambios posteriores. Vuelve a abrir la pantalla antes de guardar.");
        JSONObject next = copy(envelope), saved = copy(portfolio); JSONArray versions = new JSONArray();
        long now = System.currentTimeMillis(); JSONArray old = envelope.optJSONArray("versions");
        // Version ids are normally the clock time but at least one more than the newest stored id,
        // so saves in the same millisecond or after a clock set back still rise: with newest id
        // 5000 and now 4990 the new id is 5001.
        long id = old != null && old.length() > 0 ? Math.max(now, old.getJSONObject(0).optLong("id") + 1) : now;
        versions.put(new JSONObject().put("id", id).put("savedAt", Instant.now().toString()).put("portfolio", copy(current)));
        // The replaced portfolio goes first and at most 19 older entries follow, so the list holds
        // at most 20, newest first, and the oldest drop off.
        if (old != null) for (int i = 0; i < Math.min(19, old.length()); i++) versions.put(old.get(i));
        // The stored copy gets a fresh updatedAt, which is the value the next save's
        // expectedUpdatedAt must match.
        saved.put("updatedAt", Instant.now().toString()); next.put("portfolio", saved).put("versions", versions); persist(next); status = "Cambios guardados en este móvil";
    }

    // Serializes with sorted keys so that equal content always yields the same text.
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>(); object.keys().forEachRemaining(keys::add); Collections.sort(keys);
            StringBuilder out = new StringBuilder("{"); for (String key : keys) { if (out.length() > 1) out.append(','); out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key))); }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray array) { StringBuilder out = new StringBuilder("["); for (int i = 0; i < array.length(); i++) { if (i > 0) out.append(','); out.append(canonical(array.get(i))); } return out.append(']').toString(); }
        // Numbers go through numberToString so the same value always prints the same way; strings
        // are quoted, and booleans and JSON null fall back to String.valueOf.
        if (value instanceof Number number) return JSONObject.numberToString(number);
        return value instanceof String text ? JSONObject.quote(text) : String.valueOf(value);
    }

    static String digest(JSONObject portfolio) throws Exception {
        // updatedAt is dropped so the digest reflects content only: saving unchanged data changes
        // the timestamp but not the digest.
        JSONObject copy = copy(portfolio); copy.remove("updatedAt");
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(canonical(copy).getBytes(StandardCharsets.UTF_8));
        // Lowercase hex, two characters per byte, 64 characters for SHA-256.
        StringBuilder output = new StringBuilder(); for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return output.toString();
    }

    /**
     * True when the local portfolio has the same content as a new empty one, ignoring timestamps;
     * settings changed from the defaults make it false.
     */
    boolean pristine() throws Exception { return digest(load()).equals(digest(empty())); }
    JSONObject user() throws Exception { return cloud.call("session", "GET", new JSONObject()).optJSONObject("user"); }
    /**
     * Records which account and remote revision the local copy last matched, with the digest of
     * that content; writing a new baseline drops any pendingDigest.
     */
    private synchronized void baseline(String userId, long revision, JSONObject portfolio) throws Exception {
        JSONObject next = copy(envelope); next.put("nativeBaseline", new JSONObject().put("userId", userId).put("revision", revision).put("digest", digest(portfolio))); persist(next);
    }

    boolean download(boolean replace) throws Exception {
        JSONObject signedUser = user(); if (signedUser == null) throw new Exception("Entra con tu correo para traer tu cartera");
        // Without replace, download only fills a portfolio still at its defaults and returns false
        // instead of overwriting local work.
        if (!replace && !pristine()) return false;
        JSONObject before = load(); JSONObject state = cloud.call("state", "GET", new JSONObject()); JSONObject remote = state.optJSONObject("portfolio");
        if (remote == null) { status = "Tu cuenta no tiene cartera guardada"; return false; }
        synchronized (this) {
            // The cloud call runs outside the lock, so a save can slip in; comparing updatedAt
            // with the value taken before the call catches that and keeps the local edit.
            if (!load().getString("updatedAt").equals(before.getString("updatedAt"))) throw new Exception("La cartera local cambió durante la descarga. Se conserva y debes revisar antes de sustituirla.");
            // save stores the remote copy and pushes the local one onto versions so it can be
            // restored; the monitor is reentrant, so save and baseline run inside this block.
            save(remote, before.getString("updatedAt")); baseline(signedUser.getString("id"), state.getLong("revision"), load());
        }
        status = remote.getJSONArray("holdings").length() + " empresas guardadas en este móvil"; return true;
    }

    synchronized void restore(long id) throws Exception {
        JSONArray old = versions();
        // Restoring is a normal save, so the portfolio being replaced also becomes a version and
        // the restore can itself be undone.
        for (int i = 0; i < old.length(); i++) if (old.getJSONObject(i).getLong("id") == id) { save(old.getJSONObject(i).getJSONObject("portfolio"), load().getString("updatedAt")); return; }
        throw new Exception("Versión no disponible");
    }

    synchronized void disconnect() throws Exception {
        // Only the sync markers are removed; portfolio and versions stay, so after a later sign-in
        // automatic sync finds no baseline and stops at the differences message.
        JSONObject next = copy(envelope); next.remove("nativeBaseline"); next.remove("baseline"); persist(next); status = "Sesión cerrada. La cartera local se conserva";
    }
    synchronized JSONObject backup() throws Exception { return new JSONObject().put("format", "dragon-dividendos").put("portfolio", load()); }

    void sync(boolean manual) throws Exception {
        synchronized (syncLock) {
            JSONObject user = user(); if (user == null) { status = "Cartera local · sin sesión de cuenta"; return; }
            JSONObject local = load(); JSONObject state = cloud.call("state", "GET", new JSONObject()); JSONObject remote = state.optJSONObject("portfolio");
            // The baseline is copied under the monitor so persist calls during this run cannot
            // change it.
            JSONObject baseline; synchronized (this) { JSONObject saved = envelope.optJSONObject("nativeBaseline"); baseline = saved == null ? null : copy(saved); }
            String localDigest = digest(local), remoteDigest = remote == null ? null : digest(remote); long revision = state.getLong("revision");
            // Same content on both sides needs no transfer; only the baseline moves to the current
            // revision.
            if (localDigest.equals(remoteDigest)) { baseline(user.getString("id"), revision, local); status = "Cartera sincronizada. Disponible sin Internet"; return; }
            if (!manual) {
                // Automatic sync never pushes without a baseline for this same account.
                if (baseline == null || !baseline.optString("userId").equals(user.getString("id")))
                    { status = "Hay diferencias con tu cuenta. Revisa Mi cuenta antes de sincronizar"; return; }
                // A remote revision other than the baseline's means another writer, unless the
                // remote content equals the pendingDigest this device stored before its own PUT,
                // such as a PUT whose reply never arrived.
                if (revision != baseline.optLong("revision") && !Objects.equals(remoteDigest, baseline.optString("pendingDigest", null)))
                    { status = "Hay cambios en otro dispositivo. Se conserva la copia del móvil"; return; }
                // Reaching here, the revision differs only when the remote equals pendingDigest,
                // so this holds when local content and revision are both unchanged since the
                // baseline: the account changed and the user must pull it.
                if (localDigest.equals(baseline.optString("digest")) && (revision == baseline.optLong("revision") || !Objects.equals(remoteDigest, baseline.optString("pendingDigest", null))))
                { status = "Hay cambios en tu cuenta. Pulsa Traer cartera para revisarlos"; return; }
            }
            // A manual push of a portfolio with no holdings, dividends or transactions would
            // overwrite the account with nothing, so it is refused.
            if (manual && local.getJSONArray("holdings").length() == 0 && local.getJSONArray("dividends").length() == 0 && local.getJSONArray("transactions").length() == 0)
                throw new Exception("El móvil está vacío. Usa Traer cartera");
            synchronized (this) {
                // pendingDigest is stored before the PUT while the old digest is kept; if the PUT
                // or the following baseline fails, the next run can recognise its own upload in
                // the remote state.
                JSONObject next = copy(envelope); next.put("nativeBaseline", new JSONObject().put("userId", user.getString("id")).put("revision", revision).put("digest", baseline == null ? "" : baseline.optString("digest")).put("pendingDigest", localDigest));
                // A manual push first saves the account's copy as a local version, so the
                // overwritten remote data can be restored.
                if (manual && remote != null) {
                    JSONArray old = next.optJSONArray("versions"); if (old == null) old = new JSONArray(); JSONArray versions = new JSONArray();
                    versions.put(new JSONObject().put("id", System.currentTimeMillis()).put("savedAt", Instant.now().toString()).put("portfolio", remote));
                    for (int i = 0; i < Math.min(19, old.length()); i++) versions.put(old.get(i)); next.put("versions", versions);
                }
                persist(next);
            }
            // The PUT sends the revision read earlier; the reply's revision becomes the new
            // baseline, which also clears pendingDigest.
            JSONObject saved = cloud.call("state", "PUT", new JSONObject().put("revision", revision).put("portfolio", local).put("clientSchema", 3));
            baseline(user.getString("id"), saved.getLong("revision"), local); status = "Cambios guardados en el móvil y en tu cuenta";
        }
    }
}
