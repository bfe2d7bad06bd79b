/*
 * Builds the summary page into the activity's body: action buttons, a portfolio-value card, income
 * and yield figures, the next dividend and a chart of recorded valuations. Figures come from the
 * activity's domain calls on the passed state JSON, and metric and pair append labelled value
 * cells to a given layout. The chart keeps its period in the activity's preferences and rebuilds
 * its area on each selection, while the save button reloads state from the repository before
 * appending a valuation sample.
 */
package es.miberex.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dashboard-specific presentation and derived display labels. */
final class PremiumDashboard
{
    final EntryActivity activity;

    PremiumDashboard(EntryActivity activity) { this.activity = activity; }

    /**
     * Adds a label-over-value cell with zero width and weight 1, so cells added to the same
     * horizontal row share its width equally.
     */
    void metric(LinearLayout target, String label, String value)
    {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(8));
        cell.addView(activity.text(label, 12, activity.MUTED));
        TextView amount = activity.text(value, 19, activity.INK);
        amount.setMaxLines(2);
        cell.addView(amount);
        target.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    void pair(LinearLayout target, String firstLabel, String firstValue, String secondLabel, String secondValue)
    {
        LinearLayout row = new LinearLayout(activity);
        // Stacks the two metrics vertically when the font scale exceeds 1.3 or the screen is under
        // 340dp wide; otherwise the row keeps the default horizontal orientation.
        if (activity.getResources().getConfiguration().fontScale > 1.3f || activity.getResources().getConfiguration().screenWidthDp < 340)
            row.setOrientation(LinearLayout.VERTICAL);
        target.addView(row); metric(row, firstLabel, firstValue); metric(row, secondLabel, secondValue);
        // In a vertical row the zero-width params set by metric would give each cell no width, so
        // they are replaced with full-width ones.
        if (row.getOrientation() == LinearLayout.VERTICAL)
            for (int i = 0; i < row.getChildCount(); i++)
                row.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    String performance(JSONObject result)
    {
        // isNull is true for both a missing key and a JSON null, so either yields the unavailable
        // text instead of formatting NaN.
        if (result.isNull("amount")) return "No disponible";
        // Private mode masks only the percentage line; the euro amount is shown either way.
        return activity.eur(result.optDouble("amount")) + "\n" + (activity.privateMode ? "••••" : activity.pct(result.optDouble("percent")));
    }

    void render(JSONObject state) throws Exception
    {
        activity.title("Resumen", "Tu patrimonio, de un vistazo");
        LinearLayout orders = new LinearLayout(activity); activity.body.addView(orders);
        orders.addView(activity.button("Registrar compra", () -> activity.tradeDialog(state, null, false)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams)orders.getChildAt(0).getLayoutParams()).setMargins(0,0,activity.dp(8),activity.dp(8));
        orders.addView(activity.button("Registrar cobro", () -> activity.receiptDialog(state, null)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Three domain lookups: totals for the selected year, and the portfolio return measured
        // from today and from inception, both as of today's date.
        JSONObject summary = activity.domain().object("finance.summarize", state, activity.year);
        JSONObject daily = activity.domain().object("returns.portfolioReturn", state, "today", activity.today().toString());
        JSONObject lifetime = activity.domain().object("returns.portfolioReturn", state, "inception", activity.today().toString());
        LinearLayout value = activity.box(activity.body); value.setPadding(activity.dp(22),activity.dp(22),activity.dp(22),activity.dp(16));
        value.setBackground(new PremiumSurface(activity.darkTheme, activity.getResources().getDisplayMetrics().density));
        TextView label=activity.text("VALOR DE LA CARTERA",10,activity.GOLD); label.setLetterSpacing(.14f); value.addView(label);
        TextView amount=activity.text(activity.eur(summary.optDouble("value")),38,activity.INK); amount.setTypeface(Typeface.create("sans-serif-light",Typeface.NORMAL));
        amount.setPadding(0,activity.dp(10),0,activity.dp(14)); amount.setMaxLines(1);
        // Shrinks the value text from 38sp down to 20sp in 1sp steps so a large total stays on its
        // single line.
        amount.setAutoSizeTextTypeUniformWithConfiguration(20,38,1,TypedValue.COMPLEX_UNIT_SP);
        value.addView(amount);
        pair(value, "Hoy", performance(daily), "Desde el inicio", performance(lifetime));
        TextView details=activity.text("Detalles de rentabilidad  ›",11,activity.MUTED); details.setMinHeight(activity.dp(40)); value.addView(details);
        // The detail text appends the reason strings of both return results; optString gives an
        // empty string when a reason is absent.
        details.setOnClickListener(v -> activity.notice("Variación de capital de las posiciones actuales. Excluye dividendos y ventas realizadas.\n"+daily.optString("reason")+"\n"+lifetime.optString("reason")));
        LinearLayout money=activity.box(activity.body); activity.features.amount(money,"Cobrado · "+activity.year,summary.optDouble("receivedNet"));
        // Invested capital comes from the lifetime return result; a null or missing value is shown
        // as incomplete cost rather than a number.
        pair(money,"Neto anual al cobrar", activity.eur(summary.optDouble("annualNet")), "Capital invertido", lifetime.isNull("invested")?"Coste incompleto":activity.eur(lifetime.optDouble("invested")));
        JSONObject rpd=activity.domain().object("finance.weightedDividendYield", state);
        // Each yield shows a dash when its value is null or missing, dots in private mode,
        // otherwise the percentage.
        pair(money,"RPD neta · cotización", rpd.isNull("net")?"—":activity.privateMode?"••••":activity.pct(rpd.optDouble("net")), "RPD bruta · cotización", rpd.isNull("gross")?"—":!activity.privateMode?activity.pct(rpd.optDouble("gross")):"••••");
        activity.features.incomeSummary(state);
        List<JSONObject> upcomingPayments = NativeFinance.upcoming(state, activity.today(), 12);
        LinearLayout nextCard=activity.box(activity.body); nextCard.addView(activity.text("Próximo dividendo",15,activity.INK));
        // Picks the earliest payment by comparing date strings, skipping entries without a date;
        // if none qualifies, next stays null and the placeholder text is shown.
        JSONObject next=null; for(JSONObject p:upcomingPayments) if(p.has("date") && (next==null||p.optString("date").compareTo(next.optString("date"))<0)) next=p;
        if(next!=null){nextCard.addView(activity.text(next.optString("company")+" · "+activity.eur(next.optDouble("net")),18,activity.GREEN)); nextCard.addView(activity.text(next.optString("date")+" · "+(next.optString("status").equals("confirmed")?"Confirmado":"Previsto"),12,activity.MUTED));}
        else nextCard.addView(activity.text("Sin próximas fechas de pago registradas. Las estimaciones mensuales están en Calendario.",13,activity.MUTED));
        activity.features.quoteUpdateStatus(state);
        evolution(state); if(state.getJSONArray("holdings").length()==0) activity.body.addView(activity.button("Entrar y traer mi cartera", () -> {activity.page="Mi cuenta"; activity.render();}));
    }

    /** The portfolio-value chart is drawn only from valuation samples explicitly recorded by the user;
     *  absent dates remain absent instead of being interpolated. */
    void evolution(JSONObject state) throws Exception
    {
        LinearLayout card=activity.box(activity.body); card.addView(activity.text("Evolución de cartera",16,activity.INK));
        String[] options={"1 mes","3 meses","6 meses","1 año","5 años","Máximo"};
        // The stored period index defaults to 5, the maximum range, until a selection has been
        // saved.
        Spinner period=activity.spinner(options,activity.getPreferences(Context.MODE_PRIVATE).getInt("chart-period",5));
        card.addView(period);
        LinearLayout area=new LinearLayout(activity); area.setOrientation(LinearLayout.VERTICAL); card.addView(area);
        EntryActivity.Selected refresh=position -> {
            // Saving the index first keeps the choice for the next render; clearing the area stops
            // an earlier chart or message from stacking with the new one.
            try{activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("chart-period",position).apply(); area.removeAllViews();
            JSONObject advanced=state.optJSONObject("advanced"); JSONArray raw=advanced==null?new JSONArray():advanced.optJSONArray("valuations");
            TreeMap<String,Double> marketValues=new TreeMap<>(); TreeMap<String,Double> costs=new TreeMap<>();
            // Position 5 uses the string 0000 as lower bound instead of subtracting months, so its
            // 120000 entry is not read; positions 0 to 4 go back 1, 3, 6, 12 or 60 months from
            // today.
            int[] months={1,3,6,12,60,120000}; String from=position==5?"0000":activity.today().minusMonths(months[position]).toString();
            // Keeps samples dated from the lower bound through today; the TreeMap orders them by
            // date string, and a later sample with the same date overwrites the earlier one. Costs
            // are kept only for samples carrying costEur.
            if(raw!=null)for(int i=0;i<raw.length();i++){JSONObject item=raw.getJSONObject(i); String date=item.optString("date"); if(date.compareTo(from)>=0&&date.compareTo(activity.today().toString())<=0){marketValues.put(date,item.optDouble("value")); if(item.has("costEur"))costs.put(date,item.optDouble("costEur"));}}
            // Fewer than two samples in range show a message and return without drawing a chart.
            if(marketValues.size()<2){area.addView(activity.text("Sin historial suficiente en este periodo. Registra valoraciones en Herramientas avanzadas; no se reconstruyen precios pasados a partir del saldo actual.",13,activity.MUTED));return;}
            String[] dates=marketValues.keySet().toArray(new String[0]); double[][] values=new double[2][dates.length];
            // Series 0 is market value and series 1 cost; a date without a cost gets NaN, which
            // the caption below describes as a gap of absent data.
            for(int i=0;i<dates.length;i++){values[0][i]=marketValues.get(dates[i]); values[1][i]=costs.containsKey(dates[i])?costs.get(dates[i]):Double.NaN;}
            area.addView(new MobileChart(activity,2,dates,values,new String[]{"Valor de mercado registrado","Coste de posiciones registrado"},activity.privateMode,null));
            area.addView(activity.text("Valoraciones registradas · "+dates[0]+" — "+dates[dates.length-1]+". Verde: mercado · gris: coste registrado. Los huecos indican datos ausentes. Sin interpolar flujos ni rentabilidades.",11,activity.MUTED));
            }catch(Exception e){activity.notice(e.getMessage());}};
        // Refresh is also called directly so the chart is built for the restored selection at
        // render time.
        period.setOnItemSelectedListener(activity.select(refresh)); refresh.choose(period.getSelectedItemPosition());
        card.addView(activity.button("Guardar valoración de hoy", () -> {
            // Reloads state from the repository instead of using the captured state, so the sample
            // is computed from the stored data at click time.
            JSONObject current=activity.repo.load();
            // Refuses to save while any row holding shares lacks a positive price or exchange rate
            // to euros; the thrown message says what to complete.
            for(JSONObject row:NativeFinance.rows(current,"holdings")) if(row.optDouble("shares")>0&&(row.optDouble("price")<=0||row.optDouble("fxToEur")<=0)) throw new Exception("Completa las cotizaciones y cambios antes de guardar una valoración.");
            JSONObject summary=activity.domain().object("finance.summarize",current,activity.year);
            JSONObject lifetime=activity.domain().object("returns.portfolioReturn",current,"inception",activity.today().toString());
            JSONObject sample=new JSONObject().put("id",UUID.randomUUID().toString()).put("date",activity.today().toString()).put("value",summary.optDouble("value")).put("source","Observación Android; cotizaciones y cambios disponibles al guardar");
            // Cost is added only when the lifetime result has an invested amount; samples without
            // it appear as cost gaps in the chart.
            if(!lifetime.isNull("invested")) sample.put("costEur",lifetime.optDouble("invested"));
            new NativeSuite(activity).append(current,"valuations",sample);
        }));
        card.addView(activity.button("Registrar valoración / flujos", () -> {activity.page="Herramientas avanzadas"; activity.render();}));
    }
}
