/*
 * Portfolio arithmetic over org.json trees: per-holding market value, gross and net dividends, a
 * foreign tax credit, and sums of these over the "holdings" array. upcoming builds a
 * month-by-month dividend forecast. It prefers manually entered "dividends" rows and falls back to
 * each holding's "dividendSchedule" or its "paymentMonths". purchase validates a buy or sell,
 * updates the holding's shares and cost in place, and appends a transaction record. Every reader
 * goes through n, so missing or negative numbers count as zero.
 */
package es.miberex.app;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeFinance {
    /**
     * Missing fields read as 0 and negative ones are raised to 0.
     */
    static double n(JSONObject source, String name) { return Math.max(0, source.optDouble(name, 0)); }
    /**
     * Tax rates are stored as percentages and capped at 100, so 15 becomes 0.15 and 150 becomes
     * 1.0.
     */
    static double rate(JSONObject source, String name) { return Math.min(100, n(source, name)) / 100.0; }
    static double value(JSONObject holding) { return n(holding, "shares") * n(holding, "price") * n(holding, "fxToEur"); }
    /**
     * The dividend exchange rate falls back to fxToEur, then to 1. For example, 10 shares × 2.00
     * per share × 0.9 gives 18 EUR.
     */
    static double gross(JSONObject holding) {
        return n(holding, "shares") * n(holding, "annualDividendPerShare") * Math.max(0, holding.optDouble("dividendFxToEur", holding.optDouble("fxToEur", 1)));
    }
    /**
     * Origin and destination taxes are applied one after the other, so 18 EUR with 15% and 19%
     * gives 18 × 0.85 × 0.81 = 12.393 EUR.
     */
    static double net(JSONObject holding) { return gross(holding) * (1 - rate(holding, "originTaxRate")) * (1 - rate(holding, "destinationTaxRate")); }
    /**
     * Adding one ulp before scaling nudges a value stored just below a half cent up to it, so it
     * rounds up rather than down.
     */
    static double cents(double value) { return Math.round((value + Math.ulp(value)) * 100.0) / 100.0; }

    /**
     * A missing array yields an empty list. An element that is not an object makes getJSONObject
     * throw.
     */
    static List<JSONObject> rows(JSONObject source, String name) throws JSONException {
        JSONArray array = source.optJSONArray(name); List<JSONObject> result = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    /**
     * The names "value", "gross" and "net" select the derived per-holding amounts. Any other name
     * sums that raw field, clamped at zero.
     */
    static double sum(JSONObject portfolio, String field) throws JSONException {
        double result = 0;
        for (JSONObject holding : rows(portfolio, "holdings"))
            result += field.equals("value") ? value(holding) : field.equals("gross") ? gross(holding)
                    : field.equals("net") ? net(holding) : n(holding, field);
        return result;
    }

    /**
     * The credit is the origin tax paid, limited to 15% of gross. With a gross of 100, an origin
     * tax of 30 gives 15, and an origin tax of 10 gives 10.
     */
    static double credit(double gross, double origin) { return Math.min(Math.max(0, origin), Math.max(0, gross) * .15); }

    static double annualCredit(JSONObject portfolio) throws JSONException {
        double result = 0;
        // Origin tax per holding is gross times its origin rate. Only the total is rounded to
        // cents, not each holding.
        for (JSONObject holding : rows(portfolio, "holdings")) result += credit(gross(holding), gross(holding) * rate(holding, "originTaxRate"));
        return cents(result);
    }

    /**
     * Only rows with status "actual" whose date string starts with the year and a hyphen are
     * counted. The field is read with optDouble directly, without the zero clamp applied by n.
     */
    static double actual(JSONObject portfolio, int year, String field) throws JSONException {
        double result = 0;
        for (JSONObject dividend : rows(portfolio, "dividends"))
            if (dividend.optString("status").equals("actual") && dividend.optString("date").startsWith(year + "-"))
                result += dividend.optDouble(field, 0);
        return result;
    }

    /**
     * A missing or empty accountId both map to "principal".
     */
    static String account(JSONObject holding) { String value = holding.optString("accountId", "principal"); return value.isEmpty() ? "principal" : value; }
    /**
     * A dividend row with a holdingId links only by id. Without one, it falls back to a
     * case-insensitive ticker match.
     */
    static boolean belongs(JSONObject dividend, JSONObject holding) {
        String dividendHolding = dividend.optString("holdingId");
        return dividendHolding.isEmpty() ? dividend.optString("ticker").equalsIgnoreCase(holding.optString("ticker")) : dividendHolding.equals(holding.optString("id"));
    }

    static List<JSONObject> upcoming(JSONObject portfolio, LocalDate fromDate, int months) throws Exception {
        List<JSONObject> output = new ArrayList<>();
        List<JSONObject> allDividends = rows(portfolio, "dividends");
        // Months run from fromDate's month for the given count. Each holding is treated separately
        // within each month.
        for (int offset = 0; offset < months; offset++) {
            YearMonth period = YearMonth.from(fromDate).plusMonths(offset); String month = period.toString();
            for (JSONObject holding : rows(portfolio, "holdings")) {
                List<JSONObject> matching = new ArrayList<>();
                for (JSONObject dividend : allDividends) if (dividend.optString("date").startsWith(month) && belongs(dividend, holding)) matching.add(dividend);
                // Manual rows split into forecast totals and everything else. Either kind
                // suppresses the schedule fallback for that holding and month.
                double forecast = 0, actual = 0; boolean manualForecast = false, manualActual = false;
                for (JSONObject dividend : matching) {
                    if (dividend.optString("status").equals("forecast")) { forecast += n(dividend, "netEur"); manualForecast = true; }
                    else { actual += n(dividend, "netEur"); manualActual = true; }
                }
                for (JSONObject dividend : matching) {
                    String status = dividend.optString("status"), date = dividend.optString("date");
                    // Rows already marked actual are skipped, as are rows dated before fromDate.
                    // ISO yyyy-MM-dd strings compare in date order.
                    if (status.equals("actual") || date.compareTo(fromDate.toString()) < 0) continue;
                    double amount = n(dividend, "netEur");
                    if (status.equals("forecast")) {
                        boolean included = matching.stream().anyMatch(other -> other.has("automatic") && !other.optString("status").equals("forecast"));
                        // A forecast row is zeroed when any matching non-forecast row carries an
                        // "automatic" key. Otherwise the forecasts share what is left after actual
                        // amounts, in proportion. For example, forecasts of 6 and 4 with 3 actual
                        // leave 7, split into 4.2 and 2.8.
                        if (included || forecast <= 0) amount = 0; else amount = Math.max(0, forecast - actual) * (amount / forecast);
                    }
                    // Amounts of half a cent or less are dropped. Rows whose status is neither
                    // actual nor forecast pass through at their full netEur.
                    if (amount > .005) output.add(new JSONObject().put("company", holding.optString("name")).put("ticker", holding.optString("ticker"))
                            .put("month", month).put("date", date).put("net", amount).put("status", status));
                }
                if (!manualForecast && !manualActual) {
                    JSONArray schedule = holding.optJSONArray("dividendSchedule"); double amount = 0; boolean scheduled = false;
                    if (schedule != null) {
                        for (int i = 0; i < schedule.length(); i++) {
                            JSONObject entry = schedule.getJSONObject(i);
                            if (entry.optInt("month") == period.getMonthValue()) {
                                scheduled = true; double gross = n(entry, "amountPerShare") * n(holding, "shares");
                                // Every schedule entry for this month adds amountPerShare ×
                                // shares, converted and taxed like net.
                                amount += holding.optDouble("dividendFxToEur", holding.optDouble("fxToEur", 1)) * gross
                                        * (1 - rate(holding, "originTaxRate")) * (1 - rate(holding, "destinationTaxRate"));
                            }
                        }
                    }
                    if (!scheduled) {
                        // Without a schedule entry for the month, paymentMonths must exist, or
                        // getJSONArray throws. A match sets rather than adds, so the yearly net is
                        // split evenly. For example, 120 with four months gives 30 in each.
                        JSONArray paymentMonths = holding.getJSONArray("paymentMonths");
                        for (int i = 0; i < paymentMonths.length(); i++) if (paymentMonths.getInt(i) == period.getMonthValue()) amount = net(holding) / paymentMonths.length();
                    }
                    if (amount > .005) output.add(new JSONObject().put("company", holding.optString("name")).put("ticker", holding.optString("ticker"))
                            .put("month", month).put("net", amount).put("status", "forecast"));
                }
            }
        }
        // Rows without a date sort under "99", which places them after dated rows of the same
        // month. Company name breaks ties.
        output.sort(Comparator.comparing((JSONObject value) -> value.optString("month") + value.optString("date", "99") + value.optString("company")));
        return output;
    }

    static void purchase(JSONObject portfolio, String holdingId, String date, double shares, double total, double fees, boolean sell) throws Exception {
        // The sum check rejects any NaN or infinite input in a single test.
        if (shares <= 0 || total < 0 || fees < 0 || !Double.isFinite(shares + total + fees)) throw new Exception("Revisa acciones, importe y comisiones");
        // Parsing the date only validates it, throwing on a malformed value. The last holding with
        // a matching id is the one updated.
        LocalDate.parse(date); JSONObject target = null;
        for (JSONObject holding : rows(portfolio, "holdings")) if (holding.getString("id").equals(holdingId)) target = holding;
        if (target == null) throw new Exception("Empresa no encontrada");
        double oldShares = n(target, "shares"), oldCost = n(target, "costEur");
        if (sell && shares > oldShares) throw new Exception("No puedes vender más acciones de las que tienes");
        // Recording a movement dated before an existing one for the same holding is refused,
        // because the before and after snapshots would no longer chain.
        for (JSONObject existing : rows(portfolio, "transactions"))
            if (existing.optString("holdingId").equals(holdingId) && existing.optString("date").compareTo(date) > 0)
                throw new Exception("Hay movimientos posteriores. Revisa la operación desde Windows antes de insertarla con una fecha anterior.");
        double newShares = sell ? oldShares - shares : oldShares + shares;
        // A sale keeps average cost per share. With 10 shares costing 1000, selling 4 leaves a
        // cost of 600. A purchase adds total and fees. Selling all shares leaves a cost of 0.
        double newCost = sell ? (oldShares > 0 ? oldCost * newShares / oldShares : 0) : oldCost + total + fees;
        JSONObject transaction = new JSONObject().put("id", UUID.randomUUID().toString()).put("holdingId", holdingId)
                .put("date", date).put("type", sell ? "sell" : "buy").put("shares", shares).put("totalEur", total)
                .put("feesEur", fees).put("note", "Registrado en Android nativo")
                .put("positionBefore", new JSONObject().put("shares", oldShares).put("costEur", oldCost))
                .put("positionAfter", new JSONObject().put("shares", newShares).put("costEur", newCost));
        JSONArray transactions = portfolio.optJSONArray("transactions");
        if (transactions == null) portfolio.put("transactions", transactions = new JSONArray());
        // The holding is changed in place before the transaction is appended to the same portfolio
        // object, so the caller holds both changes.
        target.put("shares", newShares).put("costEur", newCost);
        transactions.put(transaction);
    }
}
