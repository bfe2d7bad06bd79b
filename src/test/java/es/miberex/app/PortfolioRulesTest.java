/*
 * Exercises NativeRules, which is called by a dotted rule name plus arguments and answers through
 * object, array or run; each test builds portfolio JSON with the static helpers, passes it in and
 * checks the numbers or texts that come back. stock makes a holding whose id, name and ticker all
 * derive from one id, portfolio appends holdings to NativePortfolio.empty in argument order, and
 * deal makes an operation on holding A. Refusals go through of and refused: of wraps whatever the
 * call throws in a RuntimeException, and refused then looks for the rule's message on that
 * exception's cause.
 */
package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Branches of the portfolio rules that positions, operations, income, review and projections rest on. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioRulesTest {
    /**
     * JUnit makes a new test instance for each test method, so whatever this NativeRules keeps is
     * not carried from one test to the next through this field.
     */
    final NativeRules rules = new NativeRules();

    /**
     * The holding's ticker is "BME:" plus id. costEur is the total cost of the position, not a
     * per-share figure: after 10 shares bought for 100, the sell test expects 60 left for 6
     * shares.
     */
    static JSONObject stock(String id, double shares, double cost, double price) throws Exception {
        return HoldingFactory.create(new JSONObject().put("name", id).put("ticker", "BME:" + id), "2026-12-20").put("id", id)
                .put("shares", shares).put("costEur", cost).put("price", price);
    }

    /**
     * Index 0 of holdings is the first argument, which later tests rely on when they read
     * getJSONObject(0).
     */
    static JSONObject portfolio(JSONObject... holdings) throws Exception {
        JSONObject state = NativePortfolio.empty();
        for (JSONObject h : holdings) state.getJSONArray("holdings").put(h);
        return state;
    }

    /**
     * Every operation is on holding A, dated 2026-12-01 with zero fees; total is the euro amount
     * of the whole operation.
     */
    static JSONObject deal(String id, String type, double shares, double total) throws Exception {
        return new JSONObject().put("id", id).put("holdingId", "A").put("date", "2026-12-01").put("type", type).put("shares", shares).put("totalEur", total).put("feesEur", 0);
    }

    /**
     * Passes only when call throws a RuntimeException whose cause's message contains message; a
     * call that returns normally fails with "accepted".
     */
    static void refused(String message, Runnable call) {
        try { call.run(); fail("accepted"); } catch (RuntimeException e) { assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains(message)); }
    }

    interface Call { Object run() throws Exception; }
    /**
     * Any Exception, runtime ones included, is wrapped, so the rule's own exception is always the
     * cause that refused reads.
     */
    static Runnable of(Call call) { return () -> { try { call.run(); } catch (Exception e) { throw new RuntimeException(e); } }; }

    @Test public void sellsTakeOutAverageCostAndOnlyTheLatestOperationUndoes() throws Exception {
        // Buying 10 for 100 into a holding with no shares leaves 10 shares costing 100, an average
        // of 10 each.
        JSONObject state = rules.object("management.applyTransaction", portfolio(stock("A", 0, 0, 10)), deal("b", "buy", 10, 100));
        // The sale takes out 4 × the average of 10 = 40 of cost, leaving 6 shares and costEur 60.
        state = rules.object("management.applyTransaction", state, deal("s", "sell", 4, 60));
        JSONObject h = state.getJSONArray("holdings").getJSONObject(0);
        assertEquals(6, h.getDouble("shares"), 1e-9);
        assertEquals(60, h.getDouble("costEur"), 1e-9);
        // Realized result is proceeds minus the cost taken out: 60 − 40 = 20.
        assertEquals(20, rules.object("transactions.realizedSales", state).getDouble("result"), 1e-9);
        // The buy is no longer the latest operation, so asking to undo it gives a refusal text.
        assertTrue(rules.run("management.undoTransactionReason", state, "b") instanceof String);
        // For the latest operation the reason is JSONObject.NULL, meaning it may be undone.
        assertEquals(JSONObject.NULL, rules.run("management.undoTransactionReason", state, "s"));
        JSONObject undone = rules.object("management.undoTransaction", state, "s");
        // Undoing the sale puts its 4 shares back: 6 + 4 = 10.
        assertEquals(10, undone.getJSONArray("holdings").getJSONObject(0).getDouble("shares"), 1e-9);
        // A final copy for the lambda below, since state is reassigned above.
        JSONObject finalState = state;
        // The assertion expects state to still hold 6 shares after the undo call, so selling 7 is
        // more than the holding has.
        refused("No puedes vender más", of(() -> rules.object("management.applyTransaction", finalState, deal("x", "sell", 7, 70))));
    }

    @Test public void purchaseByAmountKeepsWholeSharesUnlessFractionalAndFeesInside() throws Exception {
        // 1000 euros with 10 of fees counted inside that amount, at price 30 and fx 1.
        JSONObject order = new JSONObject().put("amount", 1000).put("fees", 10).put("price", 30).put("fxToEur", 1).put("fractional", false).put("includesFees", true);
        JSONObject whole = rules.object("purchases.purchaseByAmount", order);
        // With fees inside, 990 is left for shares: 990 / 30 = 33 whole shares.
        assertEquals(33, whole.getDouble("shares"), 1e-9);
        // Remaining is amount minus cost of shares minus fees: 1000 − 33 × 30 − 10 = 0.
        assertEquals(1000 - 990 - 10, whole.getDouble("remaining"), 1e-9);
        // order is changed in place: fractional with fees outside spends the whole 1000, 1000 / 30
        // = 33.333….
        assertEquals(33.333333, rules.object("purchases.purchaseByAmount", order.put("fractional", true).put("includesFees", false)).getDouble("shares"), 1e-6);
        // The order now has amount 20, fees 10 outside the amount and whole shares only: 20 cannot
        // pay for one share at 30, so it is refused.
        refused("no alcanza", of(() -> rules.object("purchases.purchaseByAmount", order.put("amount", 20).put("fractional", false))));
    }

    @Test public void mergingAnEditorDraftKeepsOtherChangesAndDropsItsUndoneOperations() throws Exception {
        // base has 10 shares of A from operation b, and B at 1 share.
        JSONObject base = rules.object("management.applyTransaction", portfolio(stock("A", 0, 0, 10), stock("B", 1, 1, 1)), deal("b", "buy", 10, 100));
        // A deep copy through JSON text, so the change below leaves base untouched.
        JSONObject current = new JSONObject(base.toString());
        // A change to B made elsewhere after the draft's starting point.
        current.getJSONArray("holdings").getJSONObject(1).put("note", "cambiada en otra pantalla");
        // The draft undoes b and then buys 5 through c.
        JSONObject draft = rules.object("management.undoTransaction", base, "b");
        draft = rules.object("management.applyTransaction", draft, deal("c", "buy", 5, 50));
        // The fourth argument is the draft's own holding A with a new note; put changes that
        // object inside draft too, since getJSONObject returns the stored object.
        JSONObject merged = rules.object("editor.mergePositionDraft", base, current, draft, draft.getJSONArray("holdings").getJSONObject(0).put("note", "editada"));
        // B keeps the note from current, because the draft did not touch B.
        assertEquals("cambiada en otra pantalla", merged.getJSONArray("holdings").getJSONObject(1).getString("note"));
        // A's shares come from the draft: b undone, c bought, 5.
        assertEquals(5, merged.getJSONArray("holdings").getJSONObject(0).getDouble("shares"), 1e-9);
        // Operation b, undone in the draft, is dropped, so c is the only operation left.
        assertEquals("c", merged.getJSONArray("transactions").getJSONObject(0).getString("id"));
        assertEquals(1, merged.getJSONArray("transactions").length());
    }

    @Test public void validationAndSearchRefuseWhatTheScreensCannotSave() throws Exception {
        // A name of a single space counts as missing.
        refused("Indica nombre y ticker", of(() -> rules.object("validator.validateState", portfolio(stock("A", 1, 1, 1).put("name", " ")))));
        // An fxToEur of 0 is refused.
        refused("Cambio de divisa", of(() -> rules.object("validator.validateState", portfolio(stock("A", 1, 1, 1).put("fxToEur", 0)))));
        // A search by company name, ENAGAS, finds BME:ENG as the first result.
        assertEquals("BME:ENG", rules.array("companies.searchCompanies", "ENAGAS").getJSONObject(0).getString("ticker"));
        // The single letter e gives no result at all.
        assertEquals(0, rules.array("companies.searchCompanies", "e").length());
        // Estados Unidos has an origin assumption of 15.0; Japón has none and gives
        // JSONObject.NULL.
        assertEquals(15.0, rules.run("spanishdividends.originAssumption", "Estados Unidos"));
        assertEquals(JSONObject.NULL, rules.run("spanishdividends.originAssumption", "Japón"));
    }

    @Test public void reviewAndAllocationFollowQuotesReceiptsAndTargets() throws Exception {
        // A has a quote date long before the review day and B a price of 0; each has a target
        // weight of 50.
        JSONObject state = portfolio(stock("A", 10, 100, 10).put("targetWeight", 50).put("quotedAt", "2026-01-01"), stock("B", 10, 100, 0).put("targetWeight", 50));
        // A forecast receipt dated before the review day, not yet marked actual.
        state.getJSONArray("dividends").put(new JSONObject().put("id", "d").put("holdingId", "A").put("date", "2026-12-01").put("status", "forecast").put("netEur", 5));
        JSONArray signals = rules.array("management.reviewPortfolio", state, "2026-12-25");
        String all = signals.toString();
        // All three problems appear in one list of signals, matched by their texts.
        assertTrue(all.contains("A: cotización antigua") && all.contains("B: sin cotización") && all.contains("cobro sin confirmar"));
        // Both holdings are worth 100 and 50 euros are to be added with targets 60 and 40.
        JSONObject scenario = rules.object("management.allocationScenario", portfolio(stock("A", 10, 100, 10).put("targetWeight", 60), stock("B", 10, 100, 10).put("targetWeight", 40)), 50, new JSONArray());
        assertEquals(50, scenario.getDouble("assigned"), 1e-9);
        // 5 shares at price 10 means all 50 went to A: of 250 after the contribution, A's 60 is
        // 150, 50 more than it holds, while B's 40 is exactly its 100.
        assertEquals(5, scenario.getJSONArray("rows").getJSONObject(0).getDouble("equivalentShares"), 1e-9);
        // With the only holding excluded, none of the 50 euros can be placed.
        JSONObject excluded = rules.object("management.allocationScenario", portfolio(stock("A", 10, 100, 10).put("targetWeight", 60)), 50, new JSONArray().put("A"));
        assertEquals(50, excluded.getDouble("unassigned"), 1e-9);
    }

    @Test public void priceFilesUpdateKnownHoldingsAndReportTheRest() throws Exception {
        // Semicolon-separated with a header and CRLF line ends, and a decimal comma in 12,5; rows
        // are A twice, Z that no holding has, and B with the unreadable price abc.
        String file = "ticker;price;currency;fxToEur;quotedAt\r\nBME:A;12,5;EUR;1;2026-12-24\r\nBME:A;13;EUR;1;2026-12-24\r\nBME:Z;1;EUR;1;2026-12-24\r\nBME:B;abc;EUR;1;2026-12-24\r\n";
        JSONObject preview = rules.object("management.previewValuations", file, portfolio(stock("A", 1, 1, 10), stock("B", 1, 1, 10)), "2026-12-25", "Archivo");
        // Only the first row for A counts as a change; B keeps its price, since its row fails.
        assertEquals(1, preview.getJSONArray("changes").length());
        // The previewed state carries the new price, parsed from 12,5.
        assertEquals(12.5, preview.getJSONObject("state").getJSONArray("holdings").getJSONObject(0).getDouble("price"), 1e-9);
        // The second row for A is counted as a duplicate, not applied.
        assertEquals(1, preview.getInt("duplicates"));
        // Z matches no holding and is skipped.
        assertEquals(1, preview.getInt("skipped"));
        // B's price abc is counted as an error.
        assertEquals(1, preview.getInt("errors"));
    }

    @Test public void incomeTaxAndProjectionsFollowTheirAssumptions() throws Exception {
        // 100 shares paying 1 each: 100 gross a year.
        JSONObject us = portfolio(stock("A", 100, 1000, 10).put("annualDividendPerShare", 1).put("originTaxRate", 15).put("destinationTaxRate", 19).put("country", "Estados Unidos"));
        JSONObject year = rules.object("taxyear.incomeTaxYear", us, new JSONObject().put("treatyRate", 15).put("spanishRate", 19).put("availableCredit", JSONObject.NULL), "2026-12-25");
        // 100 gross: 15 at origin, 16.15 withheld in Spain, 19 due, 15 credit: 12.15 returned.
        assertEquals(-12.15, year.getDouble("portfolioSettlement"), 1e-9);
        JSONObject spanish = rules.object("spanishdividends.spanishDividendProjection", us, 5990, 2026);
        // The expected tax splits the 100 gross as 10 at 19% and 90 at 21%, which puts the step 10
        // above the 5990 already counted, at 6000.
        assertEquals(10 * 0.19 + 90 * 0.21, spanish.getDouble("spanishTax"), 1e-9);
        JSONObject scale = rules.object("savings.spanishSavingsTax", 400000, 2026);
        // 400000 in five bands: 6000 × 19% = 1140, 44000 × 21% = 9240, 150000 × 23% = 34500,
        // 100000 × 27% = 27000 and 100000 × 30% = 30000, with limits at 6000, 50000, 200000 and
        // 300000.
        assertEquals(1140 + 9240 + 34500 + 27000 + 30000, scale.getDouble("tax"), 1e-6);
        // 1200 net a year is 100 a month, exactly the monthly target, with no inflation.
        JSONObject hypotheses = new JSONObject().put("initialCapital", 1000).put("initialAnnualNet", 1200).put("initialAnnualGross", 1200).put("years", 2).put("monthlyTarget", 100).put("inflation", 0).put("scenarioSpread", 2);
        JSONObject plan = rules.object("projection.simulateProjection", hypotheses);
        // The first month's income, 1200 / 12 = 100, already meets the target of 100, so
        // targetMonth is 1.
        assertEquals(1, plan.getInt("targetMonth"));
        // One row for each of the 2 years.
        assertEquals(2, plan.getJSONArray("rows").length());
        JSONArray compared = rules.array("projection.compareProjections", hypotheses);
        // The first compared scenario ends with less capital than the third, with the same
        // hypotheses.
        assertTrue(compared.getJSONObject(0).getJSONObject("final").getDouble("capital") < compared.getJSONObject(2).getJSONObject("final").getDouble("capital"));
        JSONObject paid = portfolio();
        // Three actual receipts of 10 each: two in 2025, one in March 2026.
        for (String date : new String[]{"2025-03-01", "2025-11-01", "2026-03-01"}) paid.getJSONArray("dividends").put(new JSONObject().put("id", date).put("date", date).put("status", "actual").put("netEur", 10));
        JSONArray history = rules.array("insights.annualHistory", paid, "2026-06-30");
        // Row 0 is 2025, the oldest year, with 20 net for the whole year.
        assertEquals(20, history.getJSONObject(0).getDouble("net"), 1e-9);
        // Its ytd counts only 2025 receipts up to 30 June, the March one: 10.
        assertEquals(10, history.getJSONObject(0).getDouble("ytd"), 1e-9);
        // withAdvanced adds a 2024 receipt of 121.5 net for asset B from a separate receipts list.
        JSONObject coupon = rules.object("advanced.withAdvanced", paid, new JSONObject().put("receipts", new JSONArray().put(new JSONObject().put("assetId", "B").put("date", "2024-05-10").put("grossEur", 150).put("netEur", 121.5))));
        // The advanced receipt enters the history, and 2024 is now the oldest year, so row 0.
        assertEquals(121.5, rules.array("insights.annualHistory", coupon, "2026-06-30").getJSONObject(0).getDouble("net"), 1e-9);
        // Index 4 of the 2024 months is May, where the receipt of 2024-05-10 falls.
        assertEquals(121.5, rules.array("finance.monthlyIncome", coupon, 2024, "2026-06-30").getJSONObject(4).getDouble("actual"), 1e-9);
    }
}
