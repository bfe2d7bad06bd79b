/*
 * Builds a blank portfolio holding as a JSON object from catalogue identity fields, with a random
 * UUID id and zeroed amounts.
 */
package es.miberex.app;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class HoldingFactory {
    /**
     * Absent name, ticker, isin or country fields become empty strings. Currency falls back to EUR
     * and sector to a placeholder. buyBelow is stored as JSON null, not omitted.
     */
    static JSONObject create(JSONObject identity, String quotedAt) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", identity.optString("name"))
                .put("ticker", identity.optString("ticker")).put("isin", identity.optString("isin"))
                .put("currency", identity.optString("currency", "EUR")).put("sector", identity.optString("sector", "Sin clasificar"))
                .put("country", identity.optString("country")).put("shares", 0).put("costEur", 0).put("price", 0)
                .put("fxToEur", 1).put("annualDividendPerShare", 0).put("originTaxRate", 0)
                .put("destinationTaxRate", 19).put("paymentMonths", new JSONArray()).put("targetWeight", 0)
                .put("buyBelow", JSONObject.NULL).put("note", "").put("source", "Catálogo de identificación; revisa los datos y la retención")
                .put("quotedAt", quotedAt);
    }
}
