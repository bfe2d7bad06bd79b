/*
 * Calls the rules engine directly, naming each rule by a dotted string and passing plain JSON,
 * with no screens involved. Each test builds a small portfolio with the PortfolioRulesTest
 * helpers, runs one or more rules and checks the returned numbers, counts and messages. Several
 * tests feed one rule's output into the next, as the FIFO and alert tests do. Refusals go through
 * refused and of, given the expected message text and the call.
 */
package es.miberex.app;

import static es.miberex.app.PortfolioRulesTest.of;
import static es.miberex.app.PortfolioRulesTest.portfolio;
import static es.miberex.app.PortfolioRulesTest.refused;
import static es.miberex.app.PortfolioRulesTest.stock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Branches of the rules that imports, taxes, alerts, market merges and the advanced tools rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilesTaxAndToolsRulesTest {
    /**
     * The result of run is compared or cast as it is, while the results of object and array are
     * assigned to JSONObject and JSONArray.
     */
    final NativeRules rules = new NativeRules();

    /**
     * Builds a receipt whose company equals the holding id and whose taxes and fees are all zero,
     * so any gap between gross and net is left unexplained.
     */
    static JSONObject receipt(String id, String holding, String date, String status, double gross, double net) throws Exception {
        return new JSONObject().put("id", id).put("holdingId", holding).put("company", holding).put("date", date).put("status", status).put("grossEur", gross)
                .put("originTaxEur", 0).put("destinationTaxEur", 0).put("feesEur", 0).put("netEur", net);
    }

    @Test public void csvImportsReadSpanishNumbersAndSkipDuplicatesAndUnknownCompanies() throws Exception {
        // Dots are thousand separators, the comma is the decimal mark and the euro sign is
        // ignored: 1.234,5 € gives 1234.5 and 1.234.567 gives 1234567, while 12.5 stays 12.5.
        // Non-numeric text gives JSONObject.NULL.
        assertEquals(1234.5, rules.run("imports.parseSpanishNumber", "1.234,5 €"));
        assertEquals(1234567.0, rules.run("imports.parseSpanishNumber", "1.234.567"));
        assertEquals(12.5, rules.run("imports.parseSpanishNumber", "12.5"));
        assertEquals(JSONObject.NULL, rules.run("imports.parseSpanishNumber", "12a"));
        JSONObject held = portfolio(stock("A", 1, 1, 1));
        // A is already held, so one of the two rows counts as a duplicate and only B is added.
        JSONObject holdings = rules.object("imports.importCsv", "name;ticker;shares\nA;BME:A;2\nB;BME:B;3\n", "holdings", held);
        assertEquals(1, holdings.getInt("added"));
        assertEquals(1, holdings.getInt("duplicates"));
        // BME:Z matches no holding and is skipped, and 2026-01-02 is added. 01/13/2026, read day
        // first, has month 13 and gets a row message without counting as skipped. 46206 counts
        // days from 1899-12-30 as spreadsheets do, so 2026-07-03 becomes the second receipt added.
        JSONObject dividends = rules.object("imports.importCsv", "date;ticker;grossEur\n2026-01-02;BME:Z;5\n2026-01-02;BME:A;5\n01/13/2026;BME:A;5\n46206;BME:A;5\n", "dividends", held);
        assertEquals(1, dividends.getInt("skipped"));
        assertEquals(2, dividends.getInt("added"));
        assertEquals("2026-07-03", dividends.getJSONObject("state").getJSONArray("dividends").getJSONObject(1).getString("date"));
        assertTrue(dividends.getJSONArray("rows").getJSONObject(2).getString("message").contains("Fecha no válida"));
    }

    @Test public void workbookRecognitionLeavesUnreconciledHistoriesAndUnknownCompaniesForReview() throws Exception {
        String trades = "Fecha;Producto;Tipo;Cantidad;Importe;Comisión\n02/03/2026;A;Compra;10;100;1\n03/03/2026;Acme;Compra;5;50;1\n";
        JSONArray files = new JSONArray().put(new JSONObject().put("name", "b.csv").put("content", trades));
        JSONObject state = portfolio(stock("A", 20, 200, 10));
        // With no options nothing is added, Acme comes back unresolved under its label, and an
        // issue says a history is left pending.
        JSONObject first = rules.object("autoimports.previewAutomaticBooks", files, state, new JSONObject());
        assertEquals(0, first.getInt("added"));
        assertEquals("Acme", first.getJSONArray("unresolved").getJSONObject(0).getString("label"));
        assertTrue(first.getJSONArray("issues").toString().contains("queda pendiente"));
        // The options map the label Acme to the identity acme, set NYSE as the default market, and
        // mark fees as included for the table keyed by file and sheet, b.csv|Hoja 1.
        JSONObject options = new JSONObject().put("identities", new JSONObject().put("Acme", "acme")).put("defaultMarket", "NYSE")
                .put("tables", new JSONObject().put("b.csv|Hoja 1", new JSONObject().put("feesMode", "included")));
        JSONObject second = rules.object("autoimports.previewAutomaticBooks", files, state, options);
        assertEquals(1, second.getInt("transactions"));
        JSONObject acme = PortfolioJobsTest.holdingOf(second.getJSONObject("state"), "NYSE:ACME");
        assertEquals(5, acme.getDouble("shares"), 1e-9);
        // With fees included, the cost is the Importe of 50 rather than 50 + 1, and the ticker
        // NYSE:ACME is built from the market and the identity.
        assertEquals(50, acme.getDouble("costEur"), 1e-9);
    }

    @Test public void fifoTakesTheOldestLotsAndFlagsSalesBeyondThem() throws Exception {
        JSONObject state = rules.object("advanced.withAdvanced", portfolio(stock("A", 10, 100, 10)),
                new JSONObject().put("openingLots", new JSONArray().put(new JSONObject().put("holdingId", "A").put("date", "2020-01-01").put("shares", 10).put("costEur", 100))));
        state = rules.object("management.applyTransaction", state, PortfolioRulesTest.deal("b", "buy", 10, 200));
        state = rules.object("management.applyTransaction", state, PortfolioRulesTest.deal("s", "sell", 15, 300));
        // With 10 opening shares costing 100, a buy of 10 for 200 and a sale of 15 for 300, the
        // sale takes all 10 opening shares (100) and 5 bought ones (100). That realises 300 − 200
        // = 100 and leaves 5 shares costing 100.
        JSONObject row = rules.array("fifo.fifoReport", state).getJSONObject(0);
        assertTrue(row.getBoolean("complete"));
        assertEquals(300 - 100 - 100, row.getDouble("realized"), 1e-9);
        assertEquals(100, row.getDouble("remainingCost"), 1e-9);
        // Without opening lots, the 10 shares held before the operations have no lot, and the
        // report is no longer complete.
        state.getJSONObject("advanced").put("openingLots", new JSONArray());
        assertFalse(rules.array("fifo.fifoReport", state).getJSONObject(0).getBoolean("complete"));
        JSONObject split = rules.object("advanced.withAdvanced", portfolio(stock("A", 40, 400, 10)),
                new JSONObject().put("openingLots", new JSONArray().put(new JSONObject().put("holdingId", "A").put("date", "2020-01-01").put("shares", 40).put("costEur", 400))));
        split = rules.object("advanced.applyCorporateAction", split, new JSONObject().put("holdingId", "A").put("kind", "split").put("date", "2026-01-01").put("ratio", 2));
        // The 2:1 split turns the 40-share lot into 80, so selling all 80 for 600 is fully covered
        // and realises 600 − 400; the warnings serve as the failure message.
        row = rules.array("fifo.fifoReport", rules.object("management.applyTransaction", split, PortfolioRulesTest.deal("s", "sell", 80, 600))).getJSONObject(0);
        assertTrue(row.getString("warnings"), row.getBoolean("complete"));
        assertEquals(600 - 400, row.getDouble("realized"), 1e-9);
    }

    @Test public void taxCapsTheCreditAndFlagsReceiptsThatDoNotAddUp() throws Exception {
        JSONObject limited = rules.object("tax.finalDividendTax", new JSONObject().put("grossEur", 100).put("originEur", 30).put("destinationEur", 19).put("feesEur", 0)
                .put("effectiveTaxRate", 19).put("treatyMaxRate", 15).put("foreignCreditLimitEur", 10));
        // With 30 withheld at origin, the credit stops at the limit of 10 and the other 20 is
        // excess. The settlement is the 19 effective tax, less the 10 credit and the 19 withheld
        // at destination, giving −10.
        assertEquals(10, limited.getDouble("credit"), 1e-9);
        assertEquals(20, limited.getDouble("foreignExcess"), 1e-9);
        assertEquals(19 - 10 - 19, limited.getDouble("spanishSettlement"), 1e-9);
        // With destinationBase set to gross, the 17 % applies to the full 100, giving 17, not to
        // the 85 left after the origin tax.
        assertEquals(17.0, rules.object("tax.dividendTax", new JSONObject().put("grossNative", 100).put("fxToEur", 1).put("originRate", 15).put("destinationRate", 17).put("destinationBase", "gross")).getDouble("destinationEur"), 1e-9);
        JSONObject state = portfolio(stock("A", 1, 1, 1));
        state.getJSONArray("dividends").put(receipt("r", "A", "2026-02-01", "actual", 10, 8)).put(receipt("f", "A", "2026-03-01", "forecast", 10, 10)).put(receipt("o", "A", "2025-03-01", "actual", 10, 10));
        // For 2026 only r counts, since f is a forecast and o falls in 2025; r is unreconciled
        // because a gross of 10 with no tax or fees does not give a net of 8.
        JSONObject year = rules.object("tax.annualTaxRecords", state, 2026);
        assertEquals(1, year.getInt("count"));
        assertEquals(1, year.getJSONArray("unreconciled").length());
    }

    @Test public void marketMergeKeepsOtherCurrencyQuotesOutAndTurnsAnnouncementsIntoConfirmedReceipts() throws Exception {
        JSONObject state = portfolio(stock("A", 10, 100, 10), stock("U", 10, 100, 10).put("currency", "USD").put("fxToEur", 0.9));
        JSONObject batch = new JSONObject().put("completedAt", "2026-12-25T10:00:00Z")
                .put("quotes", new JSONArray().put(new JSONObject().put("holdingId", "A").put("price", 11).put("currency", "EUR")).put(new JSONObject().put("holdingId", "U").put("price", 20).put("currency", "EUR")))
                .put("announcements", new JSONArray().put(new JSONObject().put("holdingId", "A").put("exDate", "2026-12-28").put("paymentDate", "2027-01-10").put("amount", 0.5).put("currency", "EUR")))
                .put("coverage", new JSONArray()).put("paymentHistory", new JSONArray()).put("rates", new JSONObject().put("date", "2026-12-24").put("rates", new JSONObject().put("USD", 0.95)));
        // A's EUR quote sets its price to 11, but U is a USD holding quoted in EUR, so it keeps
        // its price of 10 and raises the one warning, while its rate still becomes 0.95.
        JSONObject merged = rules.object("market.mergeMarketData", state, batch, "2026-12-25");
        JSONArray holdings = merged.getJSONArray("holdings");
        assertEquals(11, holdings.getJSONObject(0).getDouble("price"), 1e-9);
        assertEquals(10, holdings.getJSONObject(1).getDouble("price"), 1e-9);
        assertEquals(0.95, holdings.getJSONObject(1).getDouble("fxToEur"), 1e-9);
        assertEquals(1, merged.getJSONObject("marketSync").getInt("quotesUpdated"));
        assertEquals(1, merged.getJSONObject("marketSync").getJSONArray("warnings").length());
        JSONObject announced = merged.getJSONArray("dividends").getJSONObject(0);
        assertEquals("confirmed", announced.getString("status"));
        // The announcement becomes a confirmed receipt with a gross of 0.5 × 10 shares = 5 and a
        // net of 81 % of that.
        assertEquals(5 * 0.81, announced.getDouble("netEur"), 1e-9);
        // Merging the same batch a second time still leaves one receipt.
        assertEquals(1, rules.object("market.mergeMarketData", merged, batch, "2026-12-25").getJSONArray("dividends").length());
    }

    @Test public void alertsAndNoticesFollowTheReviewedBaselineAndThePreferences() throws Exception {
        JSONObject state = portfolio(stock("A", 10, 100, 10).put("annualDividendPerShare", 1).put("paymentMonths", new JSONArray("[6]")));
        state.getJSONArray("dividends").put(receipt("c", "A", "2026-12-27", "confirmed", 10, 8));
        assertEquals(2, rules.array("paymentalerts.paymentChanges", state).length());
        // Storing the current payment signatures as the alert baseline leaves no changes.
        JSONObject reviewed = rules.object("advanced.withAdvanced", state, new JSONObject().put("alertBaseline", rules.array("paymentalerts.paymentSignatures", state)));
        assertEquals(0, rules.array("paymentalerts.paymentChanges", reviewed).length());
        reviewed.getJSONArray("holdings").getJSONObject(0).put("paymentMonths", new JSONArray("[7]"));
        reviewed.put("dividends", new JSONArray());
        // Against that baseline, moving the payment from June to July is reported as modificado
        // and removing the receipt as retirado, in that order.
        JSONArray changes = rules.array("paymentalerts.paymentChanges", reviewed);
        assertEquals("modificado", changes.getJSONObject(0).getString("kind"));
        assertEquals("retirado", changes.getJSONObject(1).getString("kind"));
        // The receipt on 2026-12-27 gives one notice on 12-25 but none on 12-10, and switching
        // payment notices off in settings removes it.
        assertEquals(1, rules.array("notifications.portfolioNotifications", state, "2026-12-25").length());
        assertEquals(0, rules.array("notifications.portfolioNotifications", state, "2026-12-10").length());
        state.getJSONObject("settings").put("notifications", new JSONObject().put("payment", false));
        assertEquals(0, rules.array("notifications.portfolioNotifications", state, "2026-12-25").length());
    }

    @Test public void calendarKeepsUpcomingPaymentsWithOptionalAmountsAndReminders() throws Exception {
        JSONObject state = portfolio(stock("A", 10, 100, 10).put("annualDividendPerShare", 1).put("paymentMonths", new JSONArray("[3]")));
        state.getJSONArray("dividends").put(receipt("old", "A", "2026-01-10", "actual", 10, 8)).put(receipt("next", "A", "2026-12-28", "confirmed", 10, 8));
        JSONObject options = new JSONObject().put("includeAmounts", false).put("futureOnly", true).put("includeActual", false).put("reminderDaysBefore", 2);
        String ics = (String) rules.run("calendar.dividendCalendar", state, 2026, "2026-12-25T12:00:00Z", options);
        // Counting the BEGIN:VEVENT splits gives one event, the confirmed 2026-12-28 payment, with
        // a −P2D trigger and no amount line.
        assertEquals(1, ics.split("BEGIN:VEVENT").length - 1);
        assertTrue(ics.contains("DTSTART;VALUE=DATE:20261228") && ics.contains("TRIGGER:-P2D") && !ics.contains("DESCRIPTION:Neto"));
        // options.put changes the same object, so this call includes past and actual events with
        // amounts. That gives three events, one more than the two receipts, with the comma in 8,00
        // escaped as iCalendar text requires.
        String all = (String) rules.run("calendar.dividendCalendar", state, 2026, "2026-12-25T12:00:00Z", options.put("futureOnly", false).put("includeActual", true).put("includeAmounts", true));
        assertEquals(3, all.split("BEGIN:VEVENT").length - 1);
        assertTrue(all.contains("DESCRIPTION:Neto 8\\,00 €"));
    }

    @Test public void advancedToolsRefuseASecondReinvestmentAndNeedTwoValuations() throws Exception {
        JSONObject state = portfolio(stock("A", 10, 100, 10).put("buyBelow", 8).put("dividendSchedule", new JSONArray().put(new JSONObject().put("month", 6).put("amountPerShare", 1))));
        state.getJSONArray("dividends").put(receipt("d", "A", "2026-06-01", "actual", 10, 8));
        // Reinvesting receipt d adds one share, 10 to 11, and a second reinvestment of the same
        // receipt is refused.
        JSONObject once = rules.object("advanced.reinvestDividend", state, "d", 1, 8, 0, "2026-06-02");
        assertEquals(11, once.getJSONArray("holdings").getJSONObject(0).getDouble("shares"), 1e-9);
        refused("ya se ha reinvertido", of(() -> rules.object("advanced.reinvestDividend", once, "d", 1, 8, 0, "2026-06-03")));
        JSONObject one = rules.object("advanced.withAdvanced", state, new JSONObject().put("valuations", new JSONArray().put(new JSONObject().put("date", "2026-01-01").put("value", 100))));
        assertTrue(rules.object("advanced.performance", one).isNull("xirr"));
        // A 4:1 split multiplies the shares by 4, divides the price, the buy-below price and the
        // scheduled amount per share by 4, and records one corporate action.
        JSONObject split = rules.object("advanced.applyCorporateAction", state, new JSONObject().put("holdingId", "A").put("kind", "split").put("date", "2026-07-01").put("ratio", 4));
        assertEquals(40, split.getJSONArray("holdings").getJSONObject(0).getDouble("shares"), 1e-9);
        assertEquals(2.5, split.getJSONArray("holdings").getJSONObject(0).getDouble("price"), 1e-9);
        assertEquals(2, split.getJSONArray("holdings").getJSONObject(0).getDouble("buyBelow"), 1e-9);
        assertEquals(0.25, split.getJSONArray("holdings").getJSONObject(0).getJSONArray("dividendSchedule").getJSONObject(0).getDouble("amountPerShare"), 1e-9);
        assertEquals(1, rules.object("advanced.advancedData", split).getJSONArray("corporateActions").length());
    }
}
