/*
 * Works positions, operations and receipts through the dialogs EntryActivity opens, then reads the
 * saved state back to check shares, cost, transactions and fields. The holding and holdingOf
 * lookups also serve both FilesTaxAndTools test classes.
 */
package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Positions, operations, dividend receipts and the pages that show their figures, worked through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class PortfolioJobsTest {
    /**
     * Loads the saved state again on each call, so the result reflects the last save.
     */
    static JSONObject holding(EntryActivity a, String ticker) throws Exception { return holdingOf(a.repo.load(), ticker); }

    /**
     * Scans the holdings and returns the first whose ticker matches exactly, case included; a
     * missing ticker fails the test with an AssertionError that names it.
     */
    static JSONObject holdingOf(JSONObject state, String ticker) throws Exception {
        for (JSONObject h : NativeFinance.rows(state, "holdings")) if (h.getString("ticker").equals(ticker)) return h;
        throw new AssertionError("No holding " + ticker);
    }

    @Test public void addsOneCompanyBySearchAndOneByHandRefusingAnEmptyName() throws Exception {
        EntryActivity a = Ui.start();
        a.holdingDialog(a.repo.load(), null);
        Ui.type(a, "Buscar empresa por nombre, ticker o ISIN", "repsol");
        Ui.tap(a, "Repsol · BME:REP");
        Ui.tap(a, "Guardar");
        assertEquals("ES0173516115", holding(a, "BME:REP").getString("isin"));
        a.holdingDialog(a.repo.load(), null);
        Ui.tap(a, "Introducir empresa manualmente");
        Ui.tap(a, "Guardar");
        // Saving with name and ticker empty shows this message, and after Aceptar the form is
        // still there to be filled.
        assertTrue(Ui.shows(a, "Indica nombre y ticker"));
        Ui.tap(a, "Aceptar");
        Ui.type(a, "Nombre", "Iberdrola");
        // The lowercase ticker is found as BME:IBE by the exact lookup, and the cost is 100 shares
        // × 10 = 1000.
        Ui.type(a, "Ticker", "bme:ibe");
        Ui.type(a, "Acciones", "100");
        Ui.type(a, "Precio medio de compra (EUR, con comisiones)", "10");
        Ui.tap(a, "Guardar");
        assertEquals(1000, holding(a, "BME:IBE").getDouble("costEur"), 1e-9);
        assertEquals(2, a.repo.load().getJSONArray("holdings").length());
    }

    @Test public void buysSellsAndUndoesTheSell() throws Exception {
        EntryActivity a = Ui.start();
        JSONObject state = a.repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Repsol").put("ticker", "BME:REP"), "2026-12-20").put("price", 15));
        a.repo.save(state, state.getString("updatedAt"));
        // The holding starts from HoldingFactory with only a price set, so a buy of 50 at 15 costs
        // 750.
        a.tradeDialog(a.repo.load(), holding(a, "BME:REP").getString("id"), false);
        Ui.type(a, "Acciones (también fraccionadas)", "50");
        Ui.type(a, "Precio de ejecución (EUR)", "15");
        Ui.tap(a, "Guardar");
        Ui.tap(a, "+ Nueva operación");
        // Choosing the second option of the Compra selector records the next operation, 20 at 16,
        // as a sale listed as Venta.
        Ui.pick(a, "Compra", 1);
        Ui.type(a, "Acciones (también fraccionadas)", "20");
        Ui.type(a, "Precio de ejecución (EUR)", "16");
        Ui.tap(a, "Guardar");
        assertTrue(Ui.shows(a, "Venta · "));
        Ui.tap(a, "Deshacer");
        // Undoing the sale and saving restores 50 shares at a cost of 750 and leaves only the buy
        // among the transactions.
        Ui.tap(a, "Guardar");
        JSONObject saved = holding(a, "BME:REP");
        assertEquals(50, saved.getDouble("shares"), 1e-9);
        assertEquals(750, saved.getDouble("costEur"), 1e-9);
        JSONArray operations = a.repo.load().getJSONArray("transactions");
        assertEquals(1, operations.length());
        assertEquals("buy", operations.getJSONObject(0).getString("type"));
    }

    @Test public void registersAReceiptAndThePagesShowTheFigures() throws Exception {
        EntryActivity a = Ui.start();
        JSONObject state = a.repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Iberdrola").put("ticker", "BME:IBE"), a.today().toString())
                .put("shares", 100).put("costEur", 1000).put("price", 12).put("annualDividendPerShare", 0.6).put("paymentMonths", new JSONArray("[1,7]")).put("targetWeight", 100));
        a.repo.save(state, state.getString("updatedAt"));
        a.receiptDialog(a.repo.load(), null);
        Ui.type(a, "Bruto (€)", "30");
        Ui.type(a, "Retención en destino (€)", "5,7");
        Ui.tap(a, "Guardar");
        assertEquals(24.3, a.repo.load().getJSONArray("dividends").getJSONObject(0).getDouble("netEur"), 1e-9);
        // Each page is paired with text it must show: the 100 × 12 = 1.200,00 value on the
        // summary, the 24,30 receipt on the calendar, and 48,6, which is 81 % of the 100 × 0.6 =
        // 60 yearly gross.
        String[][] pages = {{"Resumen", "1.200,00"}, {"Cartera", "respecto al coste"}, {"Calendario", "24,30"}, {"Análisis", "Dividendos mensuales"},
                {"Libertad financiera", "48,6"}, {"Plan y revisión", "Incluir Iberdrola"}, {"Movimientos", "0 ventas"}};
        for (String[] page : pages) {
            a.features.go(page[0]);
            // The page name is the assertion message, so a failure tells which page lacked its
            // text.
            assertTrue(page[0], Ui.shows(a, page[1]));
        }
    }

    @Test public void savesATargetWeightAndANoteForAHoldingWithoutABuyBelowPrice() throws Exception {
        EntryActivity a = Ui.start();
        JSONObject state = a.repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Repsol").put("ticker", "BME:REP"), "2026-12-20"));
        a.repo.save(state, state.getString("updatedAt"));
        a.features.holdingExtra(holding(a, "BME:REP").getString("id"));
        Ui.type(a, "Peso objetivo (%)", "25");
        Ui.type(a, "Notas", "Revisar en junta");
        Ui.tap(a, "Guardar");
        JSONObject saved = holding(a, "BME:REP");
        assertEquals(25, saved.getDouble("targetWeight"), 1e-9);
        assertEquals("Revisar en junta", saved.getString("note"));
        // Leaving the buy-below field blank keeps buyBelow null rather than storing zero.
        assertTrue(saved.isNull("buyBelow"));
    }
}
