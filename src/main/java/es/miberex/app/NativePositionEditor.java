/*
 * Edits one portfolio position through Android dialogs while working only on JSON copies of the
 * state. The constructor keeps two copies: base stays as it was loaded, and draft collects edits.
 * holding is a separate working copy of one holdings row. open either shows a company picker or
 * goes straight to the company sheet, and in trade mode it then opens the operation form. snapshot
 * writes the sheet's fields into holding and then into draft. Applying or undoing a transaction
 * replaces draft with the domain's result, and adopt reloads holding from it. Saving the sheet
 * merges base, freshly loaded stored state, draft and holding, validates the result and saves it.
 */
package es.miberex.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePositionEditor {
    final EntryActivity activity;
    /**
     * Snapshot of the state at construction, never edited here, and passed to the merge on save as
     * the common starting point.
     */
    final JSONObject base;
    /**
     * Trade mode: when true, choosing a company also opens the operation form, and the tracking
     * switch starts checked.
     */
    final boolean start;
    /**
     * Working copy of the edited row. It is null until the constructor finds a matching id or
     * choose sets it, and its edits reach draft only when snapshot writes it back into draft's
     * holdings array.
     */
    JSONObject holding;
    LinearLayout sheetLayout, history;
    EditText name, ticker, note, shares, average, fx, price, quoteDate, dps, origin, destination, months, isin, sector, country, target, buyBelow, dividendFx;
    Spinner account, currency, dividendCurrency;
    /**
     * Evolving state. snapshot replaces its holdings array, and applying or undoing a transaction
     * swaps the whole object for the domain's result.
     */
    JSONObject draft;
    /**
     * Parallel to the account spinner's labels, so the spinner's position i maps to
     * accountIds.get(i). It is rebuilt on every sheet call.
     */
    List<String> accountIds = new ArrayList<>();
    Switch tracking;
    boolean hasHistory;

    /**
     * Rebuilds the transaction panel. It is assigned in sheet, so adopt and the tracking listener
     * must only run after sheet has built the form.
     */
    Runnable refresh;

    /**
     * The loop does not break, so with duplicate ids the last matching row wins. If no row
     * matches, or id is null, holding stays null and open falls back to choose.
     */
    NativePositionEditor(EntryActivity activity, JSONObject state, String id, boolean trade) throws Exception {
        this.activity = activity;
        base = NativePortfolio.copy(state);
        draft = NativePortfolio.copy(state);
        start = trade;
        for (JSONObject row : NativeFinance.rows(draft, "holdings"))
            if (row.optString("id").equals(id)) holding = NativePortfolio.copy(row);
    }

    /**
     * New row with a random UUID, EUR currency, a destination rate of 19, zero amounts and a JSON
     * null buyBelow, so snapshot and the sheet find every key they read.
     */
    JSONObject blank() throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "").put("ticker", "")
                .put("isin", "").put("currency", "EUR").put("shares", 0).put("costEur", 0).put("price", 0)
                .put("fxToEur", 1).put("annualDividendPerShare", 0).put("paymentMonths", new JSONArray())
                .put("originTaxRate", 0).put("destinationTaxRate", 19).put("targetWeight", 0)
                .put("buyBelow", JSONObject.NULL).put("sector", "").put("country", "").put("note", "")
                .put("source", "Registro Android").put("quotedAt", "");
    }

    void open() throws Exception {
        if (holding == null) {
            choose();
            return;
        }
        sheet();
        if (start) operation();
    }

    /**
     * The one-element array lets the button lambdas reach the dialog, which is only built after
     * them. dialog[0] is assigned before show, so it is set before any click can run.
     */
    void choose() throws Exception {
        LinearLayout body = activity.form();
        AlertDialog[] dialog = new AlertDialog[1];
        // In trade mode, existing holdings are listed first, so a trade can go straight to a
        // position the user already owns.
        if (start) {
            for (JSONObject stock : NativeFinance.rows(draft, "holdings")) {
                body.addView(activity.button(stock.optString("name") + " · " + stock.optString("ticker"), () -> {
                    dialog[0].dismiss();
                    holding = NativePortfolio.copy(stock);
                    sheet();
                    operation();
                }));
            }
        }
        EditText search = activity.field(body, "Buscar empresa por nombre, ticker o ISIN", "");
        LinearLayout found = activity.form();
        body.addView(found);
        // Runs on every change to the search text. It clears the old results, queries the domain
        // with the full text and shows at most 12 matches; for example, 30 results give 12
        // buttons.
        Runnable searchWatcher = () -> {
            try {
                found.removeAllViews();
                JSONArray results = activity.domain().array("companies.searchCompanies", search.getText().toString());
                for (int i = 0; i < Math.min(12, results.length()); i++) {
                    JSONObject match = results.getJSONObject(i);
                    found.addView(activity.button(match.optString("name") + " · " + match.optString("ticker"), () -> {
                        // Reuses an existing holding whose ticker matches case-insensitively.
                        // Because choose only runs while holding is null, the null check below
                        // tells whether such a match was found.
                        for (JSONObject stock : NativeFinance.rows(draft, "holdings"))
                            if (stock.optString("ticker").equalsIgnoreCase(match.optString("ticker"))) {
                                holding = NativePortfolio.copy(stock);
                                break;
                            }
                        if (holding == null) {
                            holding = blank();
                            // Copies only the keys the match actually has, so missing ones keep
                            // blank's defaults.
                            for (String key : new String[]{"name", "ticker", "isin", "currency", "country", "sector"})
                                if (match.has(key)) holding.put(key, match.get(key));
                            // The origin rate is used only if the domain returns a Number; any
                            // other result leaves blank's 0.
                            Object tax = activity.domain().run("spanishdividends.originAssumption", holding.optString("country"));
                            if (tax instanceof Number) holding.put("originTaxRate", tax);
                            // A zero rate marks a non-EUR conversion as unknown. Saving refuses it
                            // until a rate is entered, and recalc fills the probe's rate from the
                            // trade form.
                            if (!holding.optString("currency").equals("EUR")) holding.put("fxToEur", 0);
                        }
                        dialog[0].dismiss();
                        sheet();
                        if (start) operation();
                    }));
                }
            } catch (Exception e) {
                activity.notice(e.getMessage());
            }
        };
        search.addTextChangedListener(activity.watch(searchWatcher));
        // Unlike a search result, manual entry never opens the operation form, even when start is
        // true.
        body.addView(activity.button("Introducir empresa manualmente", () -> {
            holding = blank();
            dialog[0].dismiss();
            sheet();
        }));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog[0] = new AlertDialog.Builder(activity).setTitle(start ? "Añadir operación" : "Añadir empresa")
                .setView(scroll).setNegativeButton("Cancelar", null).create();
        dialog[0].show();
    }

    void sheet() throws Exception {
        sheetLayout = activity.form();
        activity.companyTitle(sheetLayout, holding);
        List<String> labels = new ArrayList<>();
        // Principal is always index 0. A stored account with id principal is skipped so it is not
        // listed twice.
        accountIds.clear();
        accountIds.add("principal");
        labels.add("Cartera principal");
        for (JSONObject ledger : NativeFinance.rows(draft, "accounts")) {
            if (!ledger.optString("id").equals("principal")) {
                accountIds.add(ledger.optString("id"));
                labels.add(ledger.optString("name"));
            }
        }
        sheetLayout.addView(activity.text("Cartera", 14, activity.INK));
        // An unknown or missing accountId gives indexOf -1, which Math.max turns into 0, the
        // principal account.
        account = activity.spinner(labels.toArray(new String[0]), Math.max(0, accountIds.indexOf(holding.optString("accountId", "principal"))));
        sheetLayout.addView(account);
        name = activity.field(sheetLayout, "Nombre", holding.optString("name"));
        ticker = activity.field(sheetLayout, "Ticker", holding.optString("ticker"));
        note = activity.field(sheetLayout, "Nota", holding.optString("note"));
        shares = activity.field(sheetLayout, "Acciones", String.valueOf(holding.optDouble("shares")));
        // Average cost per share is costEur divided by shares, so 1500 over 10 shares shows 15.0.
        // With zero shares it shows 0 rather than dividing by zero.
        average = activity.field(sheetLayout, "Precio medio de compra (EUR, con comisiones)", String.valueOf(holding.optDouble("shares") > 0 ? holding.optDouble("costEur") / holding.optDouble("shares") : 0));
        tracking = new Switch(activity);
        tracking.setText("Operaciones · compras y ventas");
        tracking.setChecked(start || hasTransactions());
        tracking.setTextColor(activity.INK);
        sheetLayout.addView(tracking);
        history = activity.form();
        sheetLayout.addView(history);
        // Once the holding has transactions, shares and average are locked because operations
        // derive them, and tracking is forced on and locked.
        refresh = () -> {
            try {
                hasHistory = hasTransactions();
                shares.setEnabled(!hasHistory);
                average.setEnabled(!hasHistory);
                tracking.setEnabled(!hasHistory);
                if (hasHistory) tracking.setChecked(true);
                history.removeAllViews();
                // With tracking off the panel stays empty, so the first operation can only be
                // added after switching it on.
                if (!tracking.isChecked()) return;
                history.addView(activity.text(hasHistory ? "Compras y ventas" : "Añade tu primera operación", 18, activity.INK));
                if (!hasHistory) history.addView(activity.text(holding.optDouble("shares") > 0 ? "Se conserva tu posición como saldo inicial. Añade solo operaciones todavía no incluidas." : "Las acciones y el precio medio se calcularán con tus operaciones.", 13, activity.MUTED));
                List<JSONObject> operations = NativeFinance.rows(draft, "transactions");
                // Reversed so the last rows of the transactions array appear first.
                Collections.reverse(operations);
                for (JSONObject operation : operations) {
                    if (!operation.optString("holdingId").equals(holding.optString("id"))) continue;
                    history.addView(activity.text((operation.optString("type").equals("buy") ? "Compra" : "Venta") + " · " + operation.optString("date") + " · " + (activity.privateMode ? "••••" : operation.optString("shares")) + " acciones · " + activity.eur(operation.optDouble("totalEur")), 14, activity.INK));
                    // snapshot runs first so unsaved form edits are in draft before the domain
                    // replaces draft, and adopt then reloads holding and the fields from the new
                    // draft.
                    Button undo = activity.button("Deshacer", () -> {
                        snapshot();
                        draft = activity.domain().object("management.undoTransaction", draft, operation.optString("id"));
                        adopt();
                    });
                    // Undo is enabled only when the domain returns JSONObject.NULL for this
                    // transaction; any other value disables the button.
                    Object reason = activity.domain().run("management.undoTransactionReason", draft, operation.optString("id"));
                    undo.setEnabled(reason == JSONObject.NULL);
                    history.addView(undo);
                }
                history.addView(activity.button("+ Nueva operación", () -> {
                    snapshot();
                    operation();
                }));
            } catch (Exception e) {
                activity.notice(e.getMessage());
            }
        };
        tracking.setOnCheckedChangeListener((button, selected) -> refresh.run());
        LinearLayout advanced = activity.form();
        advanced.setVisibility(View.GONE);
        sheetLayout.addView(activity.button("Más ajustes: cotización, dividendos y fiscalidad", () ->
                advanced.setVisibility(advanced.getVisibility() == View.GONE ? View.VISIBLE : View.GONE)));
        sheetLayout.addView(advanced);
        // A currency outside this list falls back to index 0, EUR, which snapshot will then store.
        String[] currencies = {"EUR", "USD", "GBP", "CAD", "CHF"};
        currency = activity.spinner(currencies, Math.max(0, Arrays.asList(currencies).indexOf(holding.optString("currency"))));
        advanced.addView(activity.text("Divisa de la acción", 14, activity.INK));
        advanced.addView(currency);
        price = activity.field(advanced, "Cotización actual", holding.optString("price", "0"));
        // Keeps only the first ten characters, the YYYY-MM-DD part of a longer timestamp; shorter
        // values show an empty field.
        quoteDate = activity.field(advanced, "Fecha de cotización AAAA-MM-DD", holding.optString("quotedAt").length() >= 10 ? holding.optString("quotedAt").substring(0, 10) : "");
        fx = activity.field(advanced, "Euros por unidad de divisa", holding.optString("fxToEur", "1"));
        dps = activity.field(advanced, "Dividendo anual por acción", holding.optString("annualDividendPerShare", "0"));
        // The dividend currency defaults to the stock's currency, and its rate defaults to fxToEur
        // below.
        dividendCurrency = activity.spinner(currencies, Math.max(0, Arrays.asList(currencies).indexOf(holding.optString("dividendCurrency", holding.optString("currency")))));
        advanced.addView(activity.text("Divisa del dividendo", 14, activity.INK));
        advanced.addView(dividendCurrency);
        dividendFx = activity.field(advanced, "Euros por unidad de divisa del dividendo", holding.optString("dividendFxToEur", holding.optString("fxToEur", "1")));
        origin = activity.field(advanced, "Retención origen (%)", holding.optString("originTaxRate", "0"));
        destination = activity.field(advanced, "Retención destino (%)", holding.optString("destinationTaxRate", "0"));
        // Shows the months array as bare comma-separated text, so [3,9] becomes "3,9", which is
        // the format snapshot parses back.
        months = activity.field(advanced, "Meses habituales de pago (1,3,6…)", holding.optJSONArray("paymentMonths").toString().replace("[", "").replace("]", ""));
        isin = activity.field(advanced, "ISIN", holding.optString("isin"));
        sector = activity.field(advanced, "Sector", holding.optString("sector"));
        country = activity.field(advanced, "País", holding.optString("country"));
        target = activity.field(advanced, "Peso objetivo (%)", holding.optString("targetWeight", "0"));
        buyBelow = activity.field(advanced, "Precio de compra deseado (opcional)", holding.isNull("buyBelow") ? "" : holding.optString("buyBelow"));
        refresh.run();
        // The save callback runs snapshot first, so the checks on name, ticker, months and quote
        // date also guard the save.
        activity.dialog("Ficha de empresa", sheetLayout, () -> {
            snapshot();
            // The rate is read from holding after snapshot has written the field, so a zero typed
            // in More settings is also rejected.
            if (holding.optDouble("fxToEur") <= 0) throw new Exception("Completa el cambio de divisa en Más ajustes");
            // Merge against the currently stored state so concurrent changes are kept
            JSONObject current = activity.repo.load();
            JSONObject merged = activity.domain().object("editor.mergePositionDraft", base, current, draft, holding);
            JSONObject validated = activity.domain().object("validator.validateState", merged);
            // Passes the updatedAt from the same load the merge used.
            activity.save(validated, current.getString("updatedAt"));
        });
    }

    /**
     * True if any transaction row has a holdingId equal to this holding's id.
     */
    boolean hasTransactions() throws Exception {
        for (JSONObject item : NativeFinance.rows(draft, "transactions"))
            if (item.optString("holdingId").equals(holding.optString("id"))) return true;
        return false;
    }

    /**
     * Name and ticker are checked before any write, but a bad month or quote date throws after
     * holding is partly updated. draft's holdings stay unchanged in that case, because draft is
     * written only at the end.
     */
    void snapshot() throws Exception {
        if (name.getText().toString().trim().isEmpty() || ticker.getText().toString().trim().isEmpty())
            throw new Exception("Indica nombre y ticker");
        holding.put("name", name.getText().toString().trim())
                .put("ticker", ticker.getText().toString().trim().toUpperCase(Locale.ROOT))
                .put("note", note.getText().toString())
                .put("accountId", accountIds.get(account.getSelectedItemPosition()));
        // Shares and cost come from the fields only while there are no transactions, with cost
        // equal to shares times average; for example, 10 × 15 gives 150.
        if (!hasTransactions()) holding.put("shares", activity.number(shares))
                .put("costEur", activity.number(shares) * activity.number(average));
        holding.put("currency", currency.getSelectedItem().toString())
                .put("price", activity.number(price)).put("fxToEur", activity.number(fx))
                .put("annualDividendPerShare", activity.number(dps)).put("originTaxRate", activity.number(origin))
                .put("destinationTaxRate", activity.number(destination)).put("isin", isin.getText().toString())
                .put("sector", sector.getText().toString()).put("country", country.getText().toString())
                .put("targetWeight", activity.number(target)).put("buyBelow", buyBelow.getText().toString().trim().isEmpty() ? JSONObject.NULL : activity.number(buyBelow))
                .put("dividendCurrency", dividendCurrency.getSelectedItem().toString());
        // The dividend rate is stored only when positive; otherwise any earlier value is kept.
        double factor = activity.number(dividendFx);
        if (factor > 0) holding.put("dividendFxToEur", factor);
        // The quote date is required only when a price is set. LocalDate.parse throws on anything
        // but an ISO date, and the text is stored as typed.
        if (holding.optDouble("price") > 0) {
            LocalDate.parse(quoteDate.getText().toString());
            holding.put("quotedAt", quoteDate.getText().toString());
        }
        JSONArray paymentMonths = new JSONArray();
        // The TreeSet removes duplicates and sorts the months, so "9, 3, 3" becomes [3,9].
        Set<Integer> uniqueMonths = new TreeSet<>();
        for (String value : months.getText().toString().split(",")) if (!value.trim().isEmpty()) {
            int month = Integer.parseInt(value.trim());
            if (month < 1 || month > 12) throw new Exception("Los meses van de 1 a 12");
            uniqueMonths.add(month);
        }
        for (int month : uniqueMonths) paymentMonths.put(month);
        // Changing the payment months drops any stored dividendSchedule.
        if (!paymentMonths.toString().equals(holding.getJSONArray("paymentMonths").toString()))
            holding.remove("dividendSchedule");
        holding.put("paymentMonths", paymentMonths);
        // Rebuilds the holdings array with this row replaced in place, or appended if its id is
        // new.
        JSONArray updated = new JSONArray();
        boolean found = false;
        for (JSONObject item : NativeFinance.rows(draft, "holdings")) {
            if (item.optString("id").equals(holding.optString("id"))) {
                updated.put(holding);
                found = true;
            } else updated.put(item);
        }
        if (!found) updated.put(holding);
        draft.put("holdings", updated);
    }

    /**
     * Reloads holding from draft after the domain has changed it, then refreshes the fields that
     * transactions can change.
     */
    void adopt() throws Exception {
        for (JSONObject item : NativeFinance.rows(draft, "holdings"))
            if (item.optString("id").equals(holding.optString("id"))) holding = NativePortfolio.copy(item);
        shares.setText(holding.optString("shares"));
        average.setText(String.valueOf(holding.optDouble("shares") > 0 ? holding.optDouble("costEur") / holding.optDouble("shares") : 0));
        fx.setText(holding.optString("fxToEur"));
        tracking.setChecked(true);
        refresh.run();
    }

    /**
     * snapshot first, so draft holds the current form values before the probe copy is taken.
     */
    void operation() throws Exception {
        snapshot();
        LinearLayout form = activity.form();
        Spinner type = activity.spinner(new String[]{"Compra", "Venta"}, 0);
        form.addView(type);
        EditText date = activity.field(form, "Fecha AAAA-MM-DD", activity.today().toString());
        EditText quantity = activity.field(form, "Acciones (también fraccionadas)", "");
        EditText executionPrice = activity.field(form, "Precio de ejecución (" + holding.optString("currency") + ")", "");
        EditText fee = activity.field(form, "Comisión (€)", "0");
        EditText rate = activity.field(form, "Euros por unidad de divisa", holding.optString("fxToEur", "1"));
        EditText invest = activity.field(form, "Importe de compra (€)", "");
        Switch byAmount = new Switch(activity);
        byAmount.setText("Comprar por importe en euros");
        byAmount.setTextColor(activity.INK);
        form.addView(byAmount);
        Switch fractional = new Switch(activity);
        fractional.setText("Permitir acciones fraccionadas");
        fractional.setChecked(true);
        fractional.setTextColor(activity.INK);
        form.addView(fractional);
        Switch amountFees = new Switch(activity);
        amountFees.setText("El importe incluye la comisión");
        amountFees.setChecked(true);
        amountFees.setTextColor(activity.INK);
        form.addView(amountFees);
        TextView result = activity.text("Completa los datos para ver la nueva media.", 14, activity.GREEN);
        form.addView(result);
        // Holds the last successful recalc result. It is reset to null on any error, so confirming
        // can never apply a stale proposal.
        JSONObject[] proposal = new JSONObject[1];
        Runnable recalc = () -> {
            try {
                boolean sell = type.getSelectedItemPosition() == 1;
                double feesNow = activity.number(fee);
                // EUR stocks always use a rate of 1 and ignore the rate field.
                double fxNow = holding.optString("currency").equals("EUR") ? 1 : activity.number(rate);
                double purchasedShares;
                double total;
                double feesEur;
                // Buying by amount applies only to buys; sells always use the typed quantity.
                if (byAmount.isChecked() && !sell) {
                    JSONObject calc = activity.domain().object("purchases.purchaseByAmount", new JSONObject()
                            .put("amount", activity.number(invest)).put("fees", feesNow)
                            .put("price", activity.number(executionPrice)).put("fxToEur", fxNow)
                            .put("fractional", fractional.isChecked())
                            .put("includesFees", amountFees.isChecked()));
                    purchasedShares = calc.getDouble("shares");
                    total = calc.getDouble("totalEur");
                    feesEur = calc.getDouble("feesEur");
                } else {
                    purchasedShares = activity.number(quantity);
                    // The total is shares × price × rate, so 10 × 20 × 0.9 gives 180. Fees are
                    // kept separate in feesEur.
                    total = purchasedShares * activity.number(executionPrice) * fxNow;
                    feesEur = feesNow;
                }
                // Checked after computing, so a zero price or rate throws and recalc clears the
                // proposal.
                if (fxNow <= 0 || activity.number(executionPrice) <= 0) throw new Exception("Indica precio y cambio válidos");
                JSONObject deal = new JSONObject().put("id", UUID.randomUUID().toString()).put("holdingId", holding.optString("id"))
                        .put("date", date.getText().toString()).put("type", sell ? "sell" : "buy").put("shares", purchasedShares)
                        .put("totalEur", total).put("feesEur", feesEur).put("note", "Precio de ejecución " + executionPrice.getText() + " " + holding.optString("currency"));
                // Applies the trade to a copy, so draft stays untouched until the dialog is
                // confirmed.
                JSONObject probe = NativePortfolio.copy(draft);
                // While the holding's rate is unknown, the probe's row takes the trade's rate, so
                // the domain can value the position.
                if (holding.optDouble("fxToEur") <= 0)
                    for (JSONObject item : NativeFinance.rows(probe, "holdings"))
                        if (item.optString("id").equals(holding.optString("id"))) item.put("fxToEur", fxNow);
                proposal[0] = activity.domain().object("management.applyTransaction", probe, deal);
                JSONObject expected = null;
                for (JSONObject item : NativeFinance.rows(proposal[0], "holdings"))
                    if (item.optString("id").equals(holding.optString("id")))
                        expected = item;
                // The new average comes from the holding returned by the domain, as costEur
                // divided by shares, or 0 when no shares remain.
                result.setText("Acciones: " + (activity.privateMode ? "••••" : expected.optString("shares")) + "\nNueva media: " + activity.eur(expected.optDouble("shares") > 0 ? expected.optDouble("costEur") / expected.optDouble("shares") : 0));
            } catch (Exception e) {
                proposal[0] = null;
                result.setText(e.getMessage());
            }
        };
        // Every input and switch reruns recalc, so the preview and the proposal follow each edit.
        for (EditText item : new EditText[]{date, quantity, executionPrice, fee, rate, invest}) item.addTextChangedListener(activity.watch(recalc));
        type.setOnItemSelectedListener(activity.select(position -> recalc.run()));
        byAmount.setOnCheckedChangeListener((button, selected) -> recalc.run());
        fractional.setOnCheckedChangeListener((button, selected) -> recalc.run());
        amountFees.setOnCheckedChangeListener((button, selected) -> recalc.run());
        activity.dialog("Nueva operación · " + holding.optString("name"), form, () -> {
            // Recalculates once more on confirm so the fields as they now stand decide, then
            // adopts the proposed state.
            recalc.run();
            if (proposal[0] == null) throw new Exception("Revisa los datos de la operación");
            draft = proposal[0];
            adopt();
        });
    }

}
