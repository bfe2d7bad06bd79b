/*
 * Builds the analytics screens: a section spinner chooses between monthly dividend income, a
 * growth projection, a company-by-month matrix, a day calendar and two views drawn by other
 * classes. Each section reads the portfolio JSONObject, asks named calculations through
 * activity.domain() for JSON results, and turns them into MobileChart views, tables or text. Most
 * sections add their controls once, then define a Runnable that clears a content layout and
 * redraws it; control listeners re-run it, and it is also called once directly. activity.body is
 * shared state: it decides where views are added, so callers reassign it around rendering and
 * restore it in finally blocks.
 */
package es.miberex.app;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the owning activity, so every view, preference, formatter and
 * calculation goes through that reference.
 */
final class PremiumAnalytics {
    final EntryActivity activity;

    PremiumAnalytics(EntryActivity activity) { this.activity = activity; }

    /**
     * Adds a persistent section spinner plus an empty content layout, then fills the layout with
     * whichever section is selected.
     */
    void render(JSONObject data) throws Exception {
        activity.title("Análisis", "Ingresos, equilibrio y horizonte");
        String[] sections = {"Dividendos", "Distribución", "Proyección", "Matriz", "Calendario", "Patrimonio"};
        // The last chosen section is restored from the activity's private preferences under
        // "analytics-section", falling back to index 0 (Dividendos).
        Spinner spinner = activity.spinner(sections, activity.getPreferences(Context.MODE_PRIVATE).getInt("analytics-section", 0));
        activity.body.addView(spinner);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        activity.body.addView(content);
        // Shared by the spinner listener and the initial call below, so both paths persist the
        // choice and redraw the same way.
        EntryActivity.Selected action = index -> {
            // Saves on every selection, including the initial one, so reopening the screen returns
            // to the same section.
            activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("analytics-section", index).apply();
            // Clears the previous section's views before drawing the new one into the same layout.
            content.removeAllViews();
            // Sections render into activity.body, so point it at the content area temporarily.
            LinearLayout previous = activity.body;
            activity.body = content;
            try {
                // Indexes follow the sections array; the default branch handles index 5
                // (Patrimonio) and any other value.
                switch (index) {
                    case 0 -> income(data);
                    case 1 -> activity.features.analysis(data);
                    case 2 -> projection(data);
                    case 3 -> matrix(data);
                    case 4 -> calendar(data);
                    default -> new PremiumDashboard(activity).evolution(data);
                }
            } catch (Exception error) {
                content.addView(activity.text("No se pudo preparar el análisis: " + error.getMessage(), 13, activity.MUTED));
            } finally {
                // Restoring in finally matters: without it, a failure would leave later screens
                // adding their views into this section's layout.
                activity.body = previous;
            }
        };
        spinner.setOnItemSelectedListener(activity.select(action));
        // Draws the stored section immediately instead of waiting for a selection event.
        action.choose(spinner.getSelectedItemPosition());
    }

    // For the gross view, returns a copy with all tax rates zeroed and net amounts replaced by gross ones.
    JSONObject basis(JSONObject data, boolean gross) throws Exception {
        // The net view returns the caller's own object, not a copy, so callers must not modify the
        // result.
        if (!gross) return data;
        // Round-tripping through a JSON string gives a deep copy, so zeroing rates never touches
        // the original data.
        JSONObject copy = new JSONObject(data.toString());
        for (JSONObject holding : NativeFinance.rows(copy, "holdings")) {
            holding.put("originTaxRate", 0);
            holding.put("destinationTaxRate", 0);
        }
        for (JSONObject row : NativeFinance.rows(copy, "dividends")) row.put("netEur", row.optDouble("grossEur"));
        JSONObject advanced = copy.optJSONObject("advanced");
        if (advanced != null) {
            for (JSONObject asset : NativeFinance.rows(advanced, "assets")) asset.put("taxRate", 0);
            for (JSONObject receipt : NativeFinance.rows(advanced, "receipts")) receipt.put("netEur", receipt.optDouble("grossEur"));
        }
        return copy;
    }

    /**
     * Loads default assumptions from "projection.portfolioProjection", then lets the user vary
     * horizon, contribution, dividend growth, yield and reinvestment and charts the simulated
     * yearly income.
     */
    void projection(JSONObject base) throws Exception {
        JSONObject initial = activity.domain().object("projection.portfolioProjection", base);
        LinearLayout card = activity.box(activity.body);
        card.addView(activity.text("Crecimiento futuro de dividendos", 16, activity.INK));
        // Default index 1 selects the ten-year horizon.
        Spinner horizon = activity.spinner(new String[]{"5 años", "10 años", "15 años", "20 años", "25 años"}, 1);
        card.addView(horizon);
        LinearLayout results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        card.addView(results);
        LinearLayout form = activity.box(activity.body);
        // Field defaults come from the initial projection; dividend growth starts at 0 regardless
        // of the stored assumptions.
        EditText monthly = activity.features.number(form, "Aportación mensual (€)", initial.optDouble("monthlyContribution"));
        EditText growth = activity.features.number(form, "Crecimiento anual del dividendo (%)", 0);
        EditText yield = activity.features.number(form, "RPD bruta de nuevas compras (%)", initial.optDouble("newGrossYield"));
        Switch reinvest = new Switch(activity);
        reinvest.setText("Reinvertir el dividendo neto");
        reinvest.setTextColor(activity.INK);
        // Any positive stored reinvestment percentage turns the switch on, and the scenario later
        // sends only 100 or 0.
        reinvest.setChecked(initial.optDouble("reinvestPct") > 0);
        form.addView(reinvest);
        Runnable run = () -> {
            try {
                // Each run starts from a fresh copy of the initial assumptions, so fields the form
                // does not edit, such as priceGrowth or inflation, carry through unchanged.
                JSONObject scenario = new JSONObject(initial.toString());
                // Horizon position maps to years as (position + 1) * 5; for example position 3
                // gives 20 years.
                scenario.put("years", (horizon.getSelectedItemPosition() + 1) * 5)
                    .put("monthlyContribution", activity.features.num(monthly))
                    .put("dividendGrowth", activity.features.num(growth))
                    .put("newGrossYield", activity.features.num(yield))
                    .put("reinvestPct", reinvest.isChecked() ? 100 : 0);
                JSONObject projection = activity.domain().object("projection.simulateProjection", scenario);
                JSONArray chartRows = projection.getJSONArray("rows");
                String[] years = new String[chartRows.length()];
                // Row 0 holds the net series and row 1 the gross series, one column per simulated
                // year.
                double[][] values = new double[2][chartRows.length()];
                for (int index = 0; index < chartRows.length(); index++) {
                    JSONObject point = chartRows.getJSONObject(index);
                    years[index] = String.valueOf(point.optInt("year"));
                    values[0][index] = point.optDouble("annualNet");
                    values[1][index] = point.optDouble("annualGross");
                }
                // Cleared only after the simulation succeeds, so a failed run leaves the previous
                // chart visible.
                results.removeAllViews();
                results.addView(new MobileChart(activity, 2, years, values, new String[]{"Ritmo anual neto estimado", "Ritmo anual bruto estimado"}, activity.privateMode, null));
                JSONObject end = projection.getJSONObject("final");
                results.addView(activity.text("Verde: neto · gris: bruto. Año " + scenario.optInt("years") + ": " + activity.eur(end.optDouble("monthlyNet")) + " netos/mes estimados.", 12, activity.GREEN));
                // These assumptions are read back from the scenario copy, so they show the stored
                // values that were actually simulated.
                results.addView(activity.text("Hipótesis: crecimiento de precios " + activity.pct(scenario.optDouble("priceGrowth")) + ", retención efectiva en nuevas compras " + activity.pct(scenario.optDouble("newTaxDrag")) + ", inflación " + activity.pct(scenario.optDouble("inflation")) + ". No son pagos confirmados. Toca un año para consultar la estimación.", 11, activity.MUTED));
            } catch (Exception error) { activity.notice(error.getMessage()); }
        };
        form.addView(activity.button("Actualizar estimación", () -> run.run()));
        // Horizon and reinvestment changes re-run immediately, while typed numbers are applied
        // only through the button or one of these changes.
        horizon.setOnItemSelectedListener(activity.select(value -> run.run()));
        reinvest.setOnCheckedChangeListener((view, value) -> run.run());
        run.run();
        // Navigates by setting the activity's page name and re-rendering the whole activity.
        activity.body.addView(activity.button("Todos los supuestos y escenarios", () -> { activity.page = "Libertad financiera"; activity.render(); }));
    }

    /**
     * Draws a monthly chart for a chosen year in net or gross terms, then a yearly history with
     * per-year growth and a CAGR line over closed years.
     */
    void income(JSONObject data) throws Exception {
        LinearLayout controls = new LinearLayout(activity);
        // Captured once, so redirecting activity.body before calling this (as company does) sends
        // every view to that layout.
        LinearLayout body = activity.body;
        body.addView(controls);
        // A descending comparator puts the newest year first, so spinner index 0 selects it by
        // default.
        TreeSet<Integer> yearSet = new TreeSet<>((a, b) -> Integer.compare(b, a));
        // The current year is always offered, even with no records.
        yearSet.add(activity.today().getYear());
        // LocalDate.parse throws on a missing or malformed date, which aborts the whole section.
        for (JSONObject row : NativeFinance.rows(data, "dividends")) yearSet.add(LocalDate.parse(row.getString("date")).getYear());
        JSONObject received = data.optJSONObject("advanced");
        if (received != null) for (JSONObject row : NativeFinance.rows(received, "receipts")) yearSet.add(LocalDate.parse(row.getString("date")).getYear());
        List<Integer> years = new ArrayList<>(yearSet);
        String[] labels = new String[years.size()];
        for (int index = 0; index < years.size(); index++) labels[index] = String.valueOf(years.get(index));
        Spinner year = activity.spinner(labels, 0);
        Spinner mode = activity.spinner(new String[]{"Neto", "Bruto"}, 0);
        // Equal weights split the row evenly between the year and mode spinners.
        controls.addView(year, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(mode, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        Runnable render = () -> {
            try {
                content.removeAllViews();
                int selected = years.get(year.getSelectedItemPosition());
                // Spinner position 1 is "Bruto", which switches to the gross copy built by basis.
                JSONObject basis = basis(data, mode.getSelectedItemPosition() == 1);
                JSONArray rowsData = activity.domain().array("finance.monthlyIncome", basis, selected, activity.today().toString());
                // The previous year is fetched separately to draw its collected amounts as a
                // comparison series.
                JSONArray previous = activity.domain().array("finance.monthlyIncome", basis, selected - 1, activity.today().toString());
                String[] monthLabels = new String[12];
                double[][] values = new double[4][12];
                double totalYear = 0;
                // Assumes both monthly arrays hold at least twelve rows; fewer makes getJSONObject
                // throw and the notice path runs.
                for (int index = 0; index < 12; index++) {
                    JSONObject row = rowsData.getJSONObject(index);
                    monthLabels[index] = row.optString("label");
                    values[0][index] = row.optDouble("actual");
                    values[1][index] = row.optDouble("confirmed");
                    values[2][index] = row.optDouble("forecast");
                    values[3][index] = previous.getJSONObject(index).optDouble("actual");
                    // The year total adds collected, confirmed and forecast amounts but not the
                    // previous-year series; for example 2400 in total gives a monthly average of
                    // 200.
                    totalYear += values[0][index] + values[1][index] + values[2][index];
                }
                LinearLayout chartCard = activity.box(content);
                chartCard.addView(activity.text("Dividendos mensuales · " + selected, 16, activity.INK));
                MobileChart chart = new MobileChart(activity, 0, monthLabels, values, new String[]{"Cobrado", "Confirmado", "Previsto", "Cobrado año anterior"}, activity.privateMode, null);
                // The previous-year series (index 3) is passed as overlayFrom, and the legend
                // below describes it as a line over the others.
                chart.overlayFrom = 3; chart.average = totalYear / 12.0;
                chartCard.addView(chart);
                chartCard.addView(activity.text("Esmeralda: cobrado · gris: confirmado · oro: previsto\nLínea azul: año anterior · línea discontinua: media mensual " + activity.eur(chart.average), 11, activity.MUTED));
                chartCard.addView(activity.text("Sin registro no implica ingreso cero. La media combina cobros y previsiones del año seleccionado; no garantiza ingresos.", 11, activity.MUTED));
                JSONArray annualRows = activity.domain().array("insights.annualHistory", basis, activity.today().toString());
                LinearLayout history = activity.box(content);
                history.addView(activity.text("Evolución anual · solo cobros", 16, activity.INK));
                String[] annualLabels = new String[annualRows.length()]; double[][] annualValues = new double[1][annualRows.length()];
                for (int index = 0; index < annualRows.length(); index++) { JSONObject point = annualRows.getJSONObject(index); annualLabels[index] = String.valueOf(point.optInt("year")); annualValues[0][index] = point.optDouble("net"); }
                history.addView(new MobileChart(activity, 0, annualLabels, annualValues, new String[]{"Cobrado"}, activity.privateMode, null));
                TreeMap<Integer,Double> yearlyNet = new TreeMap<>();
                // Only years before the current one are kept, so the partial current year never
                // affects growth or CAGR.
                for (int index = 0; index < annualRows.length(); index++) { JSONObject point = annualRows.getJSONObject(index); int historyYear = point.optInt("year"); if (historyYear < activity.today().getYear()) yearlyNet.put(historyYear, point.optDouble("net")); }
                for (Map.Entry<Integer,Double> entry : yearlyNet.entrySet()) {
                    // Growth needs the immediately preceding year with a positive base; for
                    // example 1000 then 1100 shows 10%.
                    Double base = yearlyNet.get(entry.getKey() - 1);
                    if (base != null && base > 0) history.addView(activity.text(entry.getKey() + " · crecimiento " + (activity.privateMode ? "••••" : activity.pct((entry.getValue() / base - 1) * 100)), 12, activity.MUTED));
                }
                // With unique sorted keys, last minus first equal to size minus one proves the
                // years are consecutive; for example 2020 to 2022 with three entries passes.
                if (yearlyNet.size() >= 3 && yearlyNet.lastKey() - yearlyNet.firstKey() == yearlyNet.size() - 1 && yearlyNet.firstEntry().getValue() > 0) {
                    // Worked example: 1000 in 2020 and 1210 in 2022 gives (1210/1000)^(1/2) - 1 =
                    // 10%.
                    double cagr = (Math.pow(yearlyNet.lastEntry().getValue() / yearlyNet.firstEntry().getValue(), 1.0 / (yearlyNet.lastKey() - yearlyNet.firstKey())) - 1) * 100;
                    history.addView(activity.text("CAGR de cobros registrados · " + yearlyNet.firstKey() + "–" + yearlyNet.lastKey() + ": " + (activity.privateMode ? "••••" : activity.pct(cagr)), 13, activity.GREEN));
                } else history.addView(activity.text("CAGR: se necesitan al menos tres años cerrados consecutivos con base positiva.", 12, activity.MUTED));
                history.addView(activity.text("El año en curso es parcial. Los cálculos describen registros, no certifican que el historial esté completo.", 11, activity.MUTED));
            } catch (Exception e) { activity.notice(e.getMessage()); }
        };
        year.setOnItemSelectedListener(activity.select(value -> render.run()));
        mode.setOnItemSelectedListener(activity.select(value -> render.run()));
        render.run();
    }

    /**
     * Lays out one row per company and one column per month for activity.year, with a mark showing
     * whether each month has any amount.
     */
    void matrix(JSONObject data) throws Exception {
        activity.body.addView(activity.text("Matriz de dividendos · " + activity.year, 17, activity.INK));
        activity.yearPicker();
        activity.body.addView(activity.text("Cada celda muestra cobrado / confirmado / previsto. Toca para ver los importes.", 12, activity.MUTED));
        // Each returned row is expected to carry a name and a twelve-entry months array with
        // actual, confirmed and forecast amounts.
        JSONArray rows = activity.domain().array("management.incomeByCompany", data, activity.year, activity.today().toString());
        // The table is wider than a phone screen, so it scrolls horizontally.
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        TableLayout table = new TableLayout(activity);
        scroll.addView(table);
        activity.body.addView(scroll);
        TableRow heading = new TableRow(activity);
        table.addView(heading);
        heading.addView(cell("Empresa", 150));
        String[] months = {"Ene","Feb","Mar","Abr","May","Jun","Jul","Ago","Sep","Oct","Nov","Dic"};
        for (String month : months) heading.addView(cell(month, 68));
        for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
            JSONObject company = rows.getJSONObject(rowIndex);
            TableRow row = new TableRow(activity);
            table.addView(row);
            row.addView(cell(company.optString("name"), 150));
            JSONArray values = company.getJSONArray("months");
            for (int index = 0; index < 12; index++) {
                JSONObject value = values.getJSONObject(index);
                double actual = value.optDouble("actual"), confirmed = value.optDouble("confirmed"), forecast = value.optDouble("forecast");
                // The ternary nests as private ? mask : (any amount ? dot : dash), so private mode
                // masks every cell.
                TextView tile = cell(activity.privateMode ? "••••" : actual + confirmed + forecast > 0 ? "●" : "—", 68);
                // Colour reflects the strongest status: green when anything was collected, ink
                // when only confirmed, muted for forecast-only or empty months.
                tile.setTextColor(actual > 0 ? activity.GREEN : confirmed > 0 ? activity.INK : activity.MUTED);
                // A per-iteration copy lets the click lambda capture the month name.
                String month = months[index];
                tile.setContentDescription(company.optString("name") + " " + month + (activity.privateMode ? " importes ocultos" : " cobrado " + activity.eur(actual) + ", confirmado " + activity.eur(confirmed) + ", previsto " + activity.eur(forecast)));
                tile.setOnClickListener(view -> activity.notice(company.optString("name") + " · " + month + "\nCobrado: " + activity.eur(actual) + "\nConfirmado: " + activity.eur(confirmed) + "\nPrevisto: " + activity.eur(forecast)));
                row.addView(tile);
            }
        }
        // The heading row is still shown above this message when no company has data.
        if (rows.length() == 0) activity.body.addView(activity.text("No hay dividendos registrados para este año.", 13, activity.MUTED));
    }

    /**
     * Gives every matrix cell the same padding, a 48dp minimum height and a fixed dp width so
     * columns line up across rows.
     */
    TextView cell(String value, int width) { TextView cell = activity.text(value, 12, activity.INK); cell.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12)); cell.setMinHeight(activity.dp(48)); cell.setWidth(activity.dp(width)); return cell; }

    /**
     * Builds a bottom sheet for one holding: its income charts, upcoming payments and
     * dividend-per-share history.
     */
    void company(JSONObject source, JSONObject holding) throws Exception {
        LinearLayout original = activity.body;
        LinearLayout sheet = activity.form();
        // income reads activity.body when it starts, so redirecting it here places the charts
        // inside the sheet.
        activity.body = sheet;
        try {
            // The copy keeps only this holding, so the shared data is never modified.
            JSONObject local = new JSONObject(source.toString()); local.put("holdings", new JSONArray().put(holding));
            // Dividends are filtered with NativeFinance.belongs, keeping only those attributed to
            // this holding.
            JSONArray company = new JSONArray(); for (JSONObject dividend : NativeFinance.rows(source, "dividends")) if (NativeFinance.belongs(dividend, holding)) company.put(dividend);
            // Dropping "advanced" keeps other holdings' receipts out of the year list and income
            // totals.
            local.put("dividends", company); local.remove("advanced");
            sheet.addView(activity.text("Dividendos históricos y previstos", 17, activity.INK));
            income(local);
            sheet.addView(activity.text("Próximos pagos registrados", 16, activity.INK));
            boolean found = false;
            for (JSONObject payment : NativeFinance.upcoming(local, activity.today(), 12)) {
                found = true;
                // Payments without an exact date fall back to their month plus an unconfirmed-day
                // note; any status other than confirmed is labelled as forecast.
                sheet.addView(activity.text((payment.optString("date", payment.optString("month") + " · día sin confirmar")) + " · " + activity.eur(payment.optDouble("net")) + " · " + (payment.optString("status").equals("confirmed") ? "Confirmado" : "Previsto"), 13, activity.MUTED));
            }
            if (!found) sheet.addView(activity.text("Sin pagos próximos disponibles.", 13, activity.MUTED));
            JSONObject advanced = source.optJSONObject("advanced");
            // The dividend currency is preferred, falling back to the holding's trading currency,
            // so only series in that currency are listed.
            TreeMap<Integer,Double> series = new TreeMap<>(); String currency = holding.optString("dividendCurrency", holding.optString("currency"));
            // Keyed by year in a TreeMap, so entries print in ascending year order and a duplicate
            // year keeps the last row read.
            if (advanced != null) for (JSONObject row : NativeFinance.rows(advanced, "dividendSeries")) if (row.optString("holdingId").equals(holding.optString("id")) && row.optString("currency").equals(currency)) series.put(row.optInt("year"), row.optDouble("amountPerShare"));
            sheet.addView(activity.text("Evolución del dividendo por acción", 16, activity.INK));
            if (series.isEmpty()) sheet.addView(activity.text("Sin serie histórica por acción. Puedes añadir referencias documentadas desde Herramientas avanzadas → Crecimiento del dividendo.", 12, activity.MUTED));
            // Per-share amounts use four decimals in Spanish formatting, for example 0,4500 EUR.
            for (Map.Entry<Integer,Double> value : series.entrySet()) sheet.addView(activity.text(value.getKey() + " · " + (activity.privateMode ? "••••" : String.format(new Locale("es","ES"), "%.4f %s", value.getValue(), currency)) + " por acción", 13, activity.INK));
        } finally { activity.body = original; }
        activity.features.sheet(holding.optString("name"), sheet);
    }

    /**
     * Shows a month grid for activity.year whose day tiles are shaded by the net dividend recorded
     * on that day, filtered by status.
     */
    void calendar(JSONObject data) throws Exception {
        LinearLayout body = activity.body;
        // Defaults to the current month; the year comes from activity.year, not from today.
        Spinner month = activity.spinner(new String[]{"Enero","Febrero","Marzo","Abril","Mayo","Junio","Julio","Agosto","Septiembre","Octubre","Noviembre","Diciembre"}, activity.today().getMonthValue() - 1);
        body.addView(month);
        Spinner status = activity.spinner(new String[]{"Todos","Cobrados","Confirmados","Previstos"}, 0);
        body.addView(status);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content);
        Runnable render = () -> {
            try {
                content.removeAllViews();
                YearMonth selected = YearMonth.of(activity.year, month.getSelectedItemPosition() + 1);
                List<JSONObject> rows = new ArrayList<>();
                // Maps status spinner positions to stored status codes; position 0 means no
                // filter, so its empty entry is never compared.
                String[] internal = {"", "actual", "confirmed", "forecast"};
                // YearMonth.toString gives "yyyy-MM", so a prefix match on the date string selects
                // rows in that month.
                for (JSONObject row : NativeFinance.rows(data, "dividends")) if (row.optString("date").startsWith(selected.toString()) && (status.getSelectedItemPosition() == 0 || row.optString("status").equals(internal[status.getSelectedItemPosition()]))) rows.add(row);
                // One extra slot lets day numbers index directly; slot 0 stays unused.
                double[] net = new double[selected.lengthOfMonth() + 1]; double maximum = 0;
                for (JSONObject row : rows) { int day = LocalDate.parse(row.getString("date")).getDayOfMonth(); net[day] += row.optDouble("netEur"); }
                for (int day=1; day<net.length; day++) maximum = Math.max(maximum, net[day]);
                LinearLayout weekdays = new LinearLayout(activity); content.addView(weekdays);
                for (String day : new String[]{"L","M","X","J","V","S","D"}) { TextView label = activity.text(day,12,activity.MUTED); label.setGravity(Gravity.CENTER); weekdays.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); }
                // Offset of day 1 from Monday (0 to 6); for example a month starting on Wednesday
                // gives 2.
                int first = selected.atDay(1).getDayOfWeek().getValue() - 1; LinearLayout current=null;
                // The cell count rounds up to whole weeks; with offset 2 and 31 days, (2 + 31 + 6)
                // / 7 = 5 rows of 7 cells.
                for (int cell = 0; cell < ((first + selected.lengthOfMonth() + 6) / 7) * 7; cell++) {
                    // current is always set on cell 0 before use, so it is non-null when tiles are
                    // added.
                    if (cell % 7 == 0) { current = new LinearLayout(activity); content.addView(current); }
                    int day = cell - first + 1; TextView tile = activity.text(day > 0 && day <= selected.lengthOfMonth() ? String.valueOf(day) : "", 13, activity.INK);
                    tile.setGravity(Gravity.CENTER); tile.setMinHeight(activity.dp(48)); current.addView(tile,new LinearLayout.LayoutParams(0,activity.dp(48),1));
                    // Alpha ranges from 35 upward to 165 for the busiest day; for example 50
                    // against a maximum of 200 gives 35 + 32.5, truncated to 67. Math.max(1,
                    // maximum) caps the ratio when the maximum is below one. Shading is hidden in
                    // private mode.
                    if (day > 0 && day <= selected.lengthOfMonth() && net[day] > 0 && !activity.privateMode) tile.setBackgroundColor(Color.argb((int)(35 + 130*net[day]/Math.max(1,maximum)), 25, 170, 125));
                    // The click handler rescans the filtered rows for that day, so the details
                    // match the current month and status filters.
                    if (day > 0 && day <= selected.lengthOfMonth()) { tile.setContentDescription(day + " " + selected + " · " + activity.eur(net[day])); tile.setOnClickListener(view -> { StringBuilder details = new StringBuilder(); for (JSONObject row : rows) if (LocalDate.parse(row.optString("date")).getDayOfMonth() == day) details.append(row.optString("company", row.optString("ticker"))).append(" · ").append(activity.eur(row.optDouble("netEur"))).append(" · ").append(row.optString("status").equals("actual") ? "Cobrado" : row.optString("status").equals("confirmed") ? "Confirmado" : "Previsto").append('\n'); activity.notice(details.length() == 0 ? "Sin pagos registrados" : details.toString()); }); }
                }
                // Appended after the grid on every redraw, since content is cleared each time.
                content.addView(activity.text("Más intensidad = mayor importe neto. Solo fechas registradas; las previsiones sin día exacto están en Calendario.", 12, activity.MUTED));
            } catch (Exception error) { activity.notice(error.getMessage()); }
        };
        month.setOnItemSelectedListener(activity.select(index -> render.run()));
        status.setOnItemSelectedListener(activity.select(index -> render.run()));
        render.run();
    }

}
