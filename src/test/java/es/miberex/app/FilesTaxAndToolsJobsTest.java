/*
 * Drives the app's screens through the Ui helper to import and export files, read tax pages,
 * handle notices and risk limits, and use the advanced tools, checking both what is shown and what
 * is saved. Most tests start from withPortfolio, then move to a page with features.go and tap,
 * type or pick by label. Files come in as bytes through Ui.open, and go out through Ui.save as
 * bytes that the tests decode as UTF-8.
 */
package es.miberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Imports, exports, taxes, notices, risk limits and the advanced tools, worked through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class FilesTaxAndToolsJobsTest {
    static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    /**
     * Saves a two-holding fixture on a fresh activity: Iberdrola, 100 shares worth 100 × 12 =
     * 1.200 EUR, and Coca-Cola, 50 shares at 62 USD and 0.92 EUR per dollar, 2.852 EUR. One actual
     * receipt on 15 January of the current year nets 30 − 5,7 = 24,3. One confirmed receipt dated
     * today nets 23 − 3,45 − 3,71 = 15,84, where 23 is 50 × 2 / 4 × 0.92.
     */
    static EntryActivity withPortfolio() throws Exception {
        EntryActivity a = Ui.start();
        JSONObject state = a.repo.load();
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Iberdrola").put("ticker", "BME:IBE"), a.today().toString()).put("id", "ibe")
                .put("shares", 100).put("costEur", 1000).put("price", 12).put("annualDividendPerShare", 0.6).put("paymentMonths", new JSONArray("[1,7]")));
        state.getJSONArray("holdings").put(HoldingFactory.create(new JSONObject().put("name", "Coca-Cola").put("ticker", "NYSE:KO").put("currency", "USD"), a.today().toString()).put("id", "ko")
                .put("shares", 50).put("costEur", 2500).put("price", 62).put("fxToEur", 0.92).put("annualDividendPerShare", 2).put("originTaxRate", 15).put("paymentMonths", new JSONArray("[4,7,10,12]")));
        state.getJSONArray("dividends").put(new JSONObject().put("id", "d1").put("holdingId", "ibe").put("ticker", "BME:IBE").put("company", "Iberdrola").put("date", a.today().getYear() + "-01-15")
                .put("status", "actual").put("grossEur", 30).put("originTaxEur", 0).put("destinationTaxEur", 5.7).put("feesEur", 0).put("netEur", 24.3));
        state.getJSONArray("dividends").put(new JSONObject().put("id", "d2").put("holdingId", "ko").put("ticker", "NYSE:KO").put("company", "Coca-Cola").put("date", a.today().toString())
                .put("status", "confirmed").put("grossEur", 23).put("originTaxEur", 3.45).put("destinationTaxEur", 3.71).put("feesEur", 0).put("netEur", 15.84));
        a.repo.save(state, state.getString("updatedAt"));
        return a;
    }

    @Test public void importsHoldingsAndDividendsFromCsvRefusingABadNumber() throws Exception {
        EntryActivity a = Ui.start();
        a.features.go("Datos y ajustes");
        Ui.tap(a, "Importar posiciones CSV/XLSX");
        // A non-numeric shares cell stops the preview: the error names the column and the value,
        // and no confirm button is offered.
        Ui.open(a, utf8("name;ticker;shares;costEur;price\nMala;BME:MAL;abc;1;1\n"));
        assertTrue(Ui.shows(a, "Número no válido en shares: abc"));
        assertFalse(Ui.shows(a, "Confirmar importación revisada"));
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Importar posiciones CSV/XLSX");
        // Quoted fields may hold separators: "1.200,50" is read as 1200.5, and "1,7" keeps both
        // payment months in one cell.
        Ui.open(a, utf8("name;ticker;shares;costEur;price;paymentMonths\nIberdrola;BME:IBE;100;\"1.200,50\";12,5;\"1,7\"\n"));
        Ui.tap(a, "Confirmar importación revisada");
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Importar dividendos CSV/XLSX");
        // The day-first date 15/01/2026 is stored as 2026-01-15, and the net is the gross less the
        // destination tax, 30 − 5,7 = 24,3.
        Ui.open(a, utf8("date;ticker;grossEur;destinationTaxEur\n15/01/2026;BME:IBE;30;5,7\n"));
        Ui.tap(a, "Confirmar importación revisada");
        JSONObject state = a.repo.load();
        assertEquals(1200.5, state.getJSONArray("holdings").getJSONObject(0).getDouble("costEur"), 1e-9);
        JSONObject receipt = state.getJSONArray("dividends").getJSONObject(0);
        assertEquals("2026-01-15", receipt.getString("date"));
        assertEquals(24.3, receipt.getDouble("netEur"), 1e-9);
    }

    @Test public void importsTransactionsThroughColumnMappingAndExportsThem() throws Exception {
        EntryActivity a = withPortfolio();
        a.features.go("Datos y ajustes");
        Ui.tap(a, "Importar movimientos CSV/XLSX");
        Ui.open(a, utf8("Fecha;Valor;Operación;Títulos;Precio;Importe;Comisión\n10/02/2026;BME:IBE;Compra;10;12;120;1\n"));
        // The Spanish headers are mapped to transaction fields before review; the Compra row of 10
        // shares lifts Iberdrola from 100 to 110.
        Ui.tap(a, "Revisar movimientos del archivo");
        Ui.tap(a, "Confirmar importación revisada");
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Cerrar");
        assertEquals(110, PortfolioJobsTest.holding(a, "BME:IBE").getDouble("shares"), 1e-9);
        Ui.tap(a, "Exportar movimientos CSV");
        String csv = new String(Ui.save(a), StandardCharsets.UTF_8);
        // The exported row quotes its fields, writes the date in ISO form and writes the operation
        // type as buy.
        assertTrue(csv, csv.contains("\"2026-02-10\";\"BME:IBE\";\"Iberdrola\";\"buy\";\"10\""));
    }

    @Test public void exportsTheWorkbookAndRecognisesItOnAnEmptyPortfolio() throws Exception {
        EntryActivity a = withPortfolio();
        a.features.go("Herramientas avanzadas");
        Ui.tap(a, "Exportar Excel completo");
        byte[] workbook = Ui.save(a);
        // An xlsx workbook is a ZIP archive, whose bytes begin with the letter P.
        assertEquals('P', workbook[0]);
        JSONObject empty = NativePortfolio.empty();
        // The portfolio is emptied first, so every position and receipt found afterwards comes
        // from the exported workbook.
        a.repo.save(empty, a.repo.load().getString("updatedAt"));
        a.features.go("Datos y ajustes");
        Ui.tap(a, "Reconocer libros de cartera y compraventa");
        Ui.tap(a, "Añadir Excel o CSV");
        Ui.open(a, workbook);
        // The fixture's two holdings, its actual receipt and its confirmed receipt are counted as
        // two positions, one receipt and one pending dividend.
        assertTrue(Ui.shows(a, "2 posiciones · 1 cobros · 1 dividendos pendientes"));
        Ui.tap(a, "He revisado");
        Ui.tap(a, "Incorporar selección revisada");
        JSONObject state = a.repo.load();
        assertEquals(2, state.getJSONArray("holdings").length());
        assertEquals(0.92, PortfolioJobsTest.holding(a, "NYSE:KO").getDouble("fxToEur"), 1e-9);
        assertEquals(2, state.getJSONArray("dividends").length());
    }

    @Test public void taxPagesComputeFromTheReceipts() throws Exception {
        EntryActivity a = withPortfolio();
        JSONObject state = a.repo.load();
        // A company name that starts with = and holds a newline is saved for the CSV export below.
        state.getJSONArray("dividends").getJSONObject(0).put("company", "=Iberdrola\nPreferentes");
        a.repo.save(state, state.getString("updatedAt"));
        a.features.go("Fiscalidad");
        Ui.pick(a, "Mi neto tras IRPF", 1);
        // Only d1 is an actual receipt, and its figures add up, so there is one receipt with
        // nothing to review; its net 24,30 is shown.
        assertTrue(Ui.shows(a, "1 cobros · 0 desgloses a revisar"));
        assertTrue(Ui.shows(a, "24,30"));
        Ui.tap(a, "Exportar resumen fiscal CSV");
        // The exported field keeps the newline inside its quotes and gains a leading apostrophe
        // before the =.
        assertTrue(new String(Ui.save(a), StandardCharsets.UTF_8).contains("\"'=Iberdrola\nPreferentes\""));
        Ui.tap(a, "Calcular medias y deducción");
        assertTrue(Ui.shows(a, "Deducción hipotética del año"));
        Ui.tap(a, "Cerrar");
        Ui.pick(a, "Mi neto tras IRPF", 2);
        Ui.tap(a, "Calcular bruto, neto y tributación final");
        assertTrue(Ui.shows(a, "16,15"));
        assertTrue(Ui.shows(a, "68,85"));
    }

    @Test public void noticesAndRiskLimitsFollowThePortfolio() throws Exception {
        EntryActivity a = withPortfolio();
        a.features.go("Avisos");
        // The confirmed Coca-Cola receipt appears as a notice with its net, and marking it read
        // removes it from the page.
        assertTrue(Ui.shows(a, "Pago confirmado · neto 15,84"));
        Ui.tap(a, "Marcar como leído");
        assertFalse(Ui.shows(a, "Pago confirmado · neto 15,84"));
        a.features.go("Análisis");
        Ui.pick(a, "Dividendos", 1);
        Ui.type(a, "Empresa sobre cartera (%)", "40");
        Ui.tap(a, "Guardar límites");
        // Coca-Cola is 2.852 of the 4.052 EUR portfolio, 70,38 %, which is above the 40 % company
        // limit just saved.
        assertTrue(Ui.shows(a, "Coca-Cola · 70,38 % / límite 40,00 %"));
        Ui.tap(a, "Exportar concentración CSV");
        assertTrue(new String(Ui.save(a), StandardCharsets.UTF_8).contains("\"company\";\"Coca-Cola\""));
    }

    @Test public void advancedToolsComputeFromThePortfolio() throws Exception {
        EntryActivity a = withPortfolio();
        a.features.go("Herramientas avanzadas");
        Ui.tap(a, "Lotes iniciales y FIFO");
        assertTrue(Ui.shows(a, "Iberdrola · Pendiente de documentar lotes"));
        Ui.type(a, "Fecha de compra del lote inicial", "2020-01-01");
        Ui.type(a, "Acciones del lote", "100");
        Ui.type(a, "Coste del lote (€)", "1000");
        Ui.tap(a, "Guardar");
        Ui.tap(a, "Lotes iniciales y FIFO");
        assertTrue(Ui.shows(a, "Iberdrola · Realizado: 0,00"));
        // One opening lot of 100 shares costing 1.000 covers the whole holding, and with no sales
        // nothing is realised and the full cost remains.
        assertTrue(Ui.shows(a, "coste restante: 1.000,00"));
        Ui.tap(a, "Cancelar");
        Ui.tap(a, "Reinvertir un cobro real");
        Ui.type(a, "Acciones compradas", "2");
        Ui.type(a, "Importe sin comisión (€)", "24");
        Ui.tap(a, "Guardar");
        // Reinvesting 2 shares bought for 24 takes Iberdrola from 100 to 102 shares.
        assertEquals(102, PortfolioJobsTest.holding(a, "BME:IBE").getDouble("shares"), 1e-9);
        Ui.tap(a, "Splits y transferencias");
        // Saving the split dialog as it opens doubles the holding, from 102 to 204.
        Ui.tap(a, "Guardar");
        assertEquals(204, PortfolioJobsTest.holding(a, "BME:IBE").getDouble("shares"), 1e-9);
        Ui.tap(a, "Patrimonio, XIRR y TWR");
        // Two valuations a year apart, 5.000 then 5.500, give a TWR of 5.500 / 5.000 − 1 = 10 %.
        for (String[] valuation : new String[][]{{"2025-01-01", "5000"}, {"2026-01-01", "5500"}}) {
            Ui.tap(a, "Registrar valoración");
            Ui.type(a, "Fecha AAAA-MM-DD", valuation[0]);
            Ui.type(a, "Valor total en euros", valuation[1]);
            Ui.tap(a, "Guardar");
        }
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Patrimonio, XIRR y TWR");
        assertTrue(Ui.shows(a, "TWR: 10,00 %"));
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Previsión 12 / 24 / 36 meses");
        // The confirmed receipt's net of 15,84 appears in the forecast as announced.
        assertTrue(Ui.shows(a, "anunciado 15,84"));
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "ETF, fondos, bonos y efectivo");
        Ui.tap(a, "Añadir activo");
        Ui.type(a, "Nombre del activo", "Letras");
        Ui.type(a, "Valor actual en su divisa", "1000");
        Ui.tap(a, "Guardar");
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "ETF, fondos, bonos y efectivo");
        // The row shows the name, the type etf, which the test never typed, and the value
        // 1.000,00.
        assertTrue(Ui.shows(a, "Letras · etf · 1.000,00"));
        Ui.tap(a, "Cerrar");
        Ui.tap(a, "Avisos y calendario");
        assertTrue(Ui.shows(a, "Coca-Cola · " + a.today() + " · nuevo"));
        Ui.tap(a, "Preparar calendario ICS");
        Ui.tap(a, "Exportar");
        String ics = new String(Ui.save(a), StandardCharsets.UTF_8);
        // The ICS export holds an event whose summary names the confirmed Coca-Cola dividend.
        assertTrue(ics, ics.contains("SUMMARY:Dividendo confirmado · Coca-Cola"));
    }
}
