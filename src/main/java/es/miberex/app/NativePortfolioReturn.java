/*
 * Adds a portfolio return card to a container: a period selector, amount, percentage, invested
 * total, reason and an explanatory note, all filled from the domain call returns.portfolioReturn.
 * The chosen period is kept in the activity's private preferences, read when the card is built and
 * written on each selection. The same update routine runs once at build time and again on every
 * change. The card ends with the newest valid quote time among the holdings.
 */
package es.miberex.app;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

final class NativePortfolioReturn {
    static void add(EntryActivity app, LinearLayout container, JSONObject portfolio) throws Exception {
        LinearLayout box = app.box(container);
        box.addView(app.text("Rentabilidad de mi cartera", 16, app.INK));
        box.addView(app.text("Mostrar rentabilidad", 12, app.MUTED));
        Spinner period = app.spinner(new String[]{"Hoy", "Desde el inicio"},
                app.getPreferences(Context.MODE_PRIVATE).getString("portfolio-return-period", "today").equals("inception") ? 1 : 0);
        period.setContentDescription("Mostrar rentabilidad");
        box.addView(period);
        TextView amount = app.text("—", 21, app.INK), percent = app.text("—", 17, app.INK),
                invested = app.text("", 13, app.INK), reason = app.text("", 12, app.MUTED), note = app.text("", 11, app.MUTED);
        box.addView(amount); box.addView(percent); box.addView(invested); box.addView(reason); box.addView(note);
        Runnable update = () -> {
            try {
                boolean all = period.getSelectedItemPosition() == 1;
                // The period key and today's date go to the domain layer, whose result carries
                // amount, percent, invested and reason; a null amount or percent means the figure
                // cannot be computed and shows a dash.
                JSONObject result = app.domain().object("returns.portfolioReturn", portfolio, all ? "inception" : "today", app.today().toString());
                boolean unavailable = result.isNull("amount");
                double money = result.optDouble("amount");
                // Private mode masks the figures; only positive values get an explicit plus sign,
                // and zero shows none.
                amount.setText(unavailable ? "—" : app.privateMode ? "•••• €"
                        : (money > 0 ? "+" : "") + app.eur(money));
                percent.setText(result.isNull("percent") ? "—" : app.privateMode ? "••••"
                        : (result.optDouble("percent") > 0 ? "+" : "") + app.pct(result.optDouble("percent")));
                // Unavailable figures are muted, losses use a red tone matched to the theme, and
                // zero or gains are green.
                int color = unavailable ? app.MUTED : money < 0 ? (app.darkTheme ? 0xfff2a5aa : 0xffa63e48) : app.GREEN;
                amount.setTextColor(color); percent.setTextColor(color);
                invested.setText("Total invertido: " + (result.isNull("invested") ? "Coste incompleto" : app.eur(result.optDouble("invested"))));
                reason.setText(result.optString("reason"));
                note.setText(all ? "Valor actual menos coste de las posiciones actuales. Sin ventas realizadas ni dividendos." : "Frente al cierre anterior, con los cambios de divisa de referencia. Sin dividendos.");
            } catch (Exception e) { reason.setText(e.getMessage()); }
        };
        // Each selection stores the key and recomputes; errors from the domain call appear in the
        // reason line instead of escaping the listener.
        period.setOnItemSelectedListener(app.select(position -> { app.getPreferences(Context.MODE_PRIVATE).edit().putString("portfolio-return-period", position == 1 ? "inception" : "today").apply(); update.run(); }));
        update.run();
        // Keeps the greatest quotedAt that contains T and parses as an Instant; string comparison
        // orders ISO-8601 UTC instants chronologically when they share a format, and unparsable
        // values are skipped.
        String quoted = ""; for (JSONObject row : NativeFinance.rows(portfolio, "holdings")) { String value = row.optString("quotedAt"); if (value.contains("T") && value.compareTo(quoted) > 0) try { Instant.parse(value); quoted = value; } catch (Exception ignored) {} }
        // Nothing is shown when no holding has a valid quote time; otherwise the time appears in
        // Madrid local time.
        if (!quoted.isEmpty()) box.addView(app.text("Última cotización: " + Instant.parse(quoted).atZone(ZoneId.of("Europe/Madrid")).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")), 11, app.MUTED));
    }
}
