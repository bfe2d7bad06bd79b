/*
 * Builds the advanced-tools screens of the app and turns each form into an update of the saved
 * portfolio state. render lays out cards of buttons, and each button reloads the state from
 * activity.repo before opening its sheet or dialog, so every form starts from the latest saved
 * copy. Reads and writes of the advanced section go through named domain functions reached by
 * activity.domain(). Each write hands the new state to activity.save together with the updatedAt
 * of the state the form was opened with. Export, calendar, sharing and menu-order screens pass
 * their results to the activity's export, cloud and preference helpers instead of the state.
 */
package es.miberex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSuite {
/**
 * Every widget, format helper, domain call and persistence step is reached through this activity.
 */
final EntryActivity activity;
NativeSuite(EntryActivity activity) { this.activity = activity; }
/**
 * Appends the new box to the activity body, so cards show in the order they are created.
 */
LinearLayout card(String title) { LinearLayout box = activity.box(activity.body); box.addView(activity.text(title,19,activity.INK)); return box; }
/**
 * Returns the advanced section of a state, read through the domain function
 * "advanced.advancedData".
 */
JSONObject data(JSONObject state) throws Exception { return activity.domain().object("advanced.advancedData", state); }
void note(LinearLayout box, String text) { box.addView(activity.text(text,14,activity.MUTED)); }
/**
 * Merges the patch into the state with "advanced.withAdvanced", then saves it along with the
 * updatedAt of the state the caller loaded, not the current time.
 */
void save(JSONObject state, JSONObject patch) throws Exception { activity.save(activity.domain().object("advanced.withAdvanced",state,patch), state.getString("updatedAt")); }
/**
 * Appends one row to an advanced list and saves the whole list as a one-key patch. A missing list
 * counts as empty.
 */
void append(JSONObject state,String key,JSONObject row) throws Exception {
    JSONArray existing=data(state).optJSONArray(key); if(existing==null) existing=new JSONArray();
    // Reject duplicate series entries and duplicate opening lots
    for(int i=0;i<existing.length();i++){
        JSONObject item=existing.getJSONObject(i);
        // Series rows clash on holdingId plus year. Opening lots clash only when holding, date,
        // shares and cost all match, and the numbers are compared with ==.
        if(key.equals("dividendSeries") && item.optString("holdingId").equals(row.optString("holdingId")) && item.optInt("year")==row.optInt("year")) throw new Exception("Ya existe una referencia para esa empresa y año");
        if(key.equals("openingLots") && item.optString("holdingId").equals(row.optString("holdingId")) && item.optString("date").equals(row.optString("date")) && item.optDouble("shares")==row.optDouble("shares") && item.optDouble("costEur")==row.optDouble("costEur")) throw new Exception("Este lote inicial ya existe");
    }
    // Dates are compared as strings, which matches date order only for zero-padded AAAA-MM-DD. A
    // lot dated "2021-03-01" against a first transaction on "2021-03-01" gives compareTo 0 and is
    // rejected, so the lot must be strictly earlier.
    if(key.equals("openingLots")) for(JSONObject transaction:NativeFinance.rows(state,"transactions")) if(transaction.optString("holdingId").equals(row.optString("holdingId")) && row.optString("date").compareTo(transaction.optString("date"))>=0) throw new Exception("El lote inicial debe ser anterior al primer movimiento");
    existing.put(row); save(state,new JSONObject().put(key,existing));
}
/**
 * Random UUID string used as the id of each new row.
 */
String id(){ return UUID.randomUUID().toString(); }
void render(JSONObject state) throws Exception {
    activity.title("Herramientas avanzadas","Los mismos datos privados, disponibles también sin conexión");
    // Lambdas call activity.repo.load() at click time rather than reusing render's state, so
    // changes saved since the page was drawn are picked up.
    LinearLayout assets=card("Activos y operaciones"); assets.addView(activity.button("ETF, fondos, bonos y efectivo",()->assets(activity.repo.load()))); assets.addView(activity.button("Splits y transferencias",()->corporate(activity.repo.load()))); assets.addView(activity.button("Reinvertir un cobro real",()->reinvest(activity.repo.load()))); assets.addView(activity.button("Lotes iniciales y FIFO",()->lots(activity.repo.load()))); assets.addView(activity.button("Cupones e intereses reales",()->receipts(activity.repo.load())));
    // The portfolio-search button switches activity.page and redraws the whole page instead of
    // opening a sheet.
    LinearLayout analysis=card("Análisis y previsiones"); analysis.addView(activity.button("Patrimonio, XIRR y TWR",()->performance(activity.repo.load()))); analysis.addView(activity.button("Previsión 12 / 24 / 36 meses",()->forecast(activity.repo.load(),12))); analysis.addView(activity.button("Crecimiento del dividendo",()->growth(activity.repo.load()))); analysis.addView(activity.button("Buscar y filtrar mi cartera",()->{activity.page="Cartera";activity.render();}));
    LinearLayout exports=card("Exportación, avisos y comunidad"); exports.addView(activity.button("Exportar Excel completo",()->workbook(activity.repo.load()))); exports.addView(activity.button("Avisos y calendario",()->alerts(activity.repo.load()))); exports.addView(activity.button("Compartir y comunidad voluntaria",()->sharing()));
}
void assets(JSONObject state) throws Exception {
    LinearLayout box=activity.form(); JSONArray rows=data(state).getJSONArray("assets");
    // The shown euro value is valueNative times fxToEur, e.g. 1000 USD at 0.92 gives 920 €. Each
    // edit button keeps the asset row from this load but reloads the state for the form.
    for(int i=0;i<rows.length(); i++){ JSONObject asset=rows.getJSONObject(i); activity.domain().object("advanced.assetMetrics",asset); box.addView(activity.text(asset.optString("name")+" · "+asset.optString("kind")+" · "+activity.eur(asset.optDouble("valueNative")*asset.optDouble("fxToEur")),14,activity.MUTED)); box.addView(activity.button("Editar " + asset.optString("name"),()->assetForm(activity.repo.load(),asset))); }
    box.addView(activity.button("Añadir activo",()->assetForm(activity.repo.load(),null)));
    activity.features.sheet("ETF, fondos, bonos y efectivo",box);
}
void assetForm(JSONObject state,JSONObject existing) throws Exception {
    // The final copy is needed because the save lambda can only capture effectively final
    // variables, and existing is reassigned above.
    if(existing==null) existing=new JSONObject(); final JSONObject captured=existing;
    LinearLayout box=activity.form(); String[] kinds={"etf","fund","bond","cash"}; String[] currencies={"EUR","USD","GBP","CAD","CHF"};
    // indexOf gives -1 for a missing or unknown kind or currency, and Math.max turns that into 0,
    // so such assets open on "etf" and "EUR".
    EditText name=activity.field(box,"Nombre del activo",existing.optString("name")); Spinner kind=activity.spinner(kinds,Math.max(0,Arrays.asList(kinds).indexOf(existing.optString("kind")))); Spinner currency=activity.spinner(currencies,Math.max(0,Arrays.asList(currencies).indexOf(existing.optString("currency"))));
    box.addView(activity.text("Tipo · ETF / fondo / bono / efectivo",14,activity.INK)); box.addView(kind); box.addView(activity.text("Divisa",14,activity.INK)); box.addView(currency);
    // "principal" always comes first. ids and names are parallel lists, so a spinner position maps
    // back to an account id.
    List<String> accountIds=new ArrayList<>(); List<String> accountNames=new ArrayList<>(); accountIds.add("principal"); accountNames.add("Cartera principal");
    // Rows whose id is already "principal" are skipped so the main account appears only once.
    for(JSONObject account:NativeFinance.rows(state,"accounts")) if(!account.optString("id").equals("principal")){accountIds.add(account.optString("id")); accountNames.add(account.optString("name"));}
    Spinner account=activity.spinner(accountNames.toArray(new String[0]),Math.max(0,accountIds.indexOf(existing.optString("accountId","principal")))); box.addView(account);
    EditText value=activity.field(box,"Valor actual en su divisa",existing.optString("valueNative","0")), cost=activity.field(box,"Coste en euros",existing.optString("costEur","0")), fx=activity.field(box,"Euros por unidad de divisa",existing.optString("fxToEur","1")), rate=activity.field(box,"Tasa bruta anual (%)",existing.optString("rate","0")), tax=activity.field(box,"Retención (%)",existing.optString("taxRate","0")), start=activity.field(box,"Fecha inicial AAAA-MM-DD",existing.optString("startDate",activity.today().toString())), maturity=activity.field(box,"Vencimiento opcional AAAA-MM-DD",existing.optString("maturity")), frequency=activity.field(box,"Pagos por año",existing.optString("frequency","1")), source=activity.field(box,"Fuente o justificante",existing.optString("source")), asOf=activity.field(box,"Fecha de la valoración",existing.optString("asOf",activity.today().toString())), weights=activity.field(box,"Composición opcional: identidad;peso (una por línea)",composition(existing.optJSONArray("composition")));
    // Each non-blank line must split on ';' into exactly two parts, and a comma decimal is
    // allowed. "ABC;0,25" gives identity ABC and weight 0.25, while "ABC;" splits into a single
    // part and throws.
    activity.dialog("Datos del activo",box,()->{JSONArray weightRows=new JSONArray(); for(String line:weights.getText().toString().split("\\n")) if(!line.trim().isEmpty()){String[] parts=line.split(";"); if(parts.length!=2)throw new Exception("Usa identidad;peso en cada línea"); weightRows.put(new JSONObject().put("identity",parts[0].trim()).put("weight",Double.parseDouble(parts[1].trim().replace(',','.'))));}
        // Editing keeps the row's id and adding gets a new UUID. frequency is cut to an int, so
        // 2.7 is stored as 2.
        JSONObject row=new JSONObject().put("id",captured.optString("id",id())).put("name",name.getText().toString()).put("kind",kind.getSelectedItem().toString()).put("currency",currency.getSelectedItem().toString()).put("accountId",accountIds.get(account.getSelectedItemPosition())).put("valueNative",activity.number(value)).put("costEur",activity.number(cost)).put("fxToEur",activity.number(fx)).put("rate",activity.number(rate)).put("taxRate",activity.number(tax)).put("startDate",start.getText().toString()).put("maturity",maturity.getText().toString()).put("frequency",(int)activity.number(frequency)).put("source",source.getText().toString()).put("asOf",asOf.getText().toString()).put("composition",weightRows);
        // Upserts by id. Every matching row is replaced in place and the rest keep their order.
        // With no match the row goes at the end, and the whole assets array is saved.
        JSONArray all=new JSONArray(); boolean replaced=false; for(JSONObject old:NativeFinance.rows(data(state),"assets")) if(old.optString("id").equals(row.optString("id"))){all.put(row);replaced=true;} else all.put(old); if(!replaced)all.put(row); save(state,new JSONObject().put("assets",all));});
}
/**
 * Inverse of the parser in assetForm: writes one "identity;weight" line per row, and returns an
 * empty string for a null array.
 */
String composition(JSONArray rows) throws Exception{StringBuilder text=new StringBuilder(); if(rows==null)return""; for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);text.append(row.optString("identity")).append(';').append(row.optString("weight")).append('\n');}return text.toString();}
/**
 * Guard for the forms that need a holding: throws with a message when the list is empty.
 */
List<JSONObject> holdings(JSONObject state)throws Exception{List<JSONObject> rows=NativeFinance.rows(state,"holdings"); if(rows.isEmpty())throw new Exception("Añade primero una empresa");return rows;}
/**
 * Spinner positions follow list order, so callers map a selection back with
 * rows.get(getSelectedItemPosition()). receipts also uses it for asset rows.
 */
Spinner holding(LinearLayout box,List<JSONObject> rows){Spinner spinner=activity.spinner(activity.names(rows),0); box.addView(spinner); return spinner;}
/**
 * Position 0 of the type spinner sends kind "split" and anything else "transfer". Ratio and target
 * account are sent for both kinds, and "advanced.applyCorporateAction" returns the state that is
 * saved. Unlike assetForm, account ids are read with getString, so an account without an id throws
 * here.
 */
void corporate(JSONObject state)throws Exception{List<JSONObject>rows=holdings(state);LinearLayout box=activity.form();Spinner company=holding(box,rows);Spinner type=activity.spinner(new String[]{"Split / contrasplit","Transferir posición completa"},0);box.addView(type);EditText date=activity.field(box,"Fecha AAAA-MM-DD",activity.today().toString()),ratio=activity.field(box,"Proporción (2 = dos por una)","2"),source=activity.field(box,"Justificante","");List<String>accountIds=new ArrayList<>();List<String>accountNames=new ArrayList<>();accountIds.add("principal");accountNames.add("Cartera principal");for(JSONObject account:NativeFinance.rows(state,"accounts"))if(!account.optString("id").equals("principal")){accountIds.add(account.getString("id"));accountNames.add(account.optString("name"));}Spinner target=activity.spinner(accountNames.toArray(new String[0]),0);box.addView(target);activity.dialog("Split o transferencia",box,()->activity.save(activity.domain().object("advanced.applyCorporateAction",state,new JSONObject().put("id",id()).put("holdingId",rows.get(company.getSelectedItemPosition()).getString("id")).put("kind",type.getSelectedItemPosition()==0?"split":"transfer").put("date",date.getText().toString()).put("ratio",activity.number(ratio)).put("targetAccount",accountIds.get(target.getSelectedItemPosition())).put("source",source.getText().toString())),state.getString("updatedAt")));}
void reinvest(JSONObject state)throws Exception{
List<JSONObject> dividends=new ArrayList<>();
// Only dividends with status "actual" and a holdingId are offered, and the labels are built in the
// same order as the list so the spinner position picks the dividend id. That id, the shares,
// amount, fee and date go to "advanced.reinvestDividend".
for(JSONObject row:NativeFinance.rows(state,"dividends"))if(row.optString("status").equals("actual") && !row.optString("holdingId").isEmpty())dividends.add(row);if(dividends.isEmpty())throw new Exception("No hay cobros reales con posición");LinearLayout box=activity.form();String[]names=new String[dividends.size()];for(int i=0;i<names.length;i++)names[i]=dividends.get(i).optString("company")+" · "+dividends.get(i).optString("date")+" · "+activity.eur(dividends.get(i).optDouble("netEur"));Spinner source=activity.spinner(names,0);box.addView(source);EditText date=activity.field(box,"Fecha de reinversión",activity.today().toString()),shares=activity.field(box,"Acciones compradas",""),amount=activity.field(box,"Importe sin comisión (€)",""),fee=activity.field(box,"Comisión (€)","0");activity.dialog("Reinvertir sin duplicar el cobro",box,()->activity.save(activity.domain().object("advanced.reinvestDividend",state,dividends.get(source.getSelectedItemPosition()).getString("id"),activity.number(shares),activity.number(amount),activity.number(fee),date.getText().toString()),state.getString("updatedAt")));}
/**
 * Null xirr or twr values from "advanced.performance" are shown as "—" instead of a percentage.
 * The metrics' reason text is shown under them, followed by the saved valuations.
 */
void performance(JSONObject state)throws Exception{LinearLayout box=activity.form();JSONObject metrics=activity.domain().object("advanced.performance",state);note(box,"XIRR: "+(metrics.isNull("xirr")?"—":activity.pct(metrics.optDouble("xirr")))+" · TWR: "+(metrics.isNull("twr")?"—":activity.pct(metrics.optDouble("twr"))));box.addView(activity.text(metrics.optString("reason"),14,activity.MUTED));for(JSONObject row:NativeFinance.rows(data(state),"valuations"))box.addView(activity.text(row.optString("date")+" · "+activity.eur(row.optDouble("value")),14,activity.MUTED));box.addView(activity.button("Registrar valoración",()->capital(activity.repo.load(),false)));box.addView(activity.button("Registrar aportación o retirada",()->capital(activity.repo.load(),true)));activity.features.sheet("Patrimonio y rentabilidad",box);}
/**
 * flow picks the target list and its field names: flows store "amount" and "note" read through
 * features.num, and valuations store "value" and "source" read through activity.number. Per the
 * label, a contribution is negative and a withdrawal positive. append has no duplicate rule for
 * either list.
 */
void capital(JSONObject state,boolean flow)throws Exception{LinearLayout box=activity.form();EditText date=activity.field(box,"Fecha AAAA-MM-DD",activity.today().toString()),amount=activity.field(box,flow?"Importe EUR: aportación negativa / retirada positiva":"Valor total en euros",""),note=activity.field(box,flow?"Nota":"Fuente","");activity.dialog(flow?"Flujo externo":"Valoración",box,()->append(state,flow?"flows":"valuations",new JSONObject().put("id",id()).put("date",date.getText().toString()).put(flow?"amount":"value",flow?activity.features.num(amount):activity.number(amount)).put(flow?"note":"source",note.getText().toString())));}
/**
 * Each horizon button reopens this sheet with 12, 24 or 36 months. Every forecast row shows
 * collected, announced and estimated amounts separately.
 */
void forecast(JSONObject state,int months)throws Exception{LinearLayout box=activity.form();for(int option:new int[]{12,24,36})box.addView(activity.button(option+" meses",()->forecast(activity.repo.load(),option)));JSONArray rows=activity.domain().array("advanced.forecastMonths",state,months,activity.today().toString());for(int i=0;i<rows.length();i++){JSONObject row=rows.getJSONObject(i);box.addView(activity.text(row.optString("label")+" · cobrado "+activity.eur(row.optDouble("actual"))+" · anunciado "+activity.eur(row.optDouble("confirmed"))+" · estimado "+activity.eur(row.optDouble("forecast")),14,activity.MUTED));}activity.features.sheet("Previsión "+months+" meses",box);}
/**
 * Holdings whose FIFO report is not complete show their warnings instead of realized amounts.
 * holdings() runs after the report is drawn, so with no holdings it throws before the dialog
 * opens. New lots pass through append's duplicate and date checks.
 */
void lots(JSONObject state)throws Exception{LinearLayout box=activity.form();JSONArray report=activity.domain().array("fifo.fifoReport",state);for(int i=0;i<report.length();i++){JSONObject row=report.getJSONObject(i);box.addView(activity.text(row.optString("name")+" · "+(row.optBoolean("complete")?"Realizado: "+activity.eur(row.optDouble("realized"))+" · coste restante: "+activity.eur(row.optDouble("remainingCost")):"Pendiente de documentar lotes: "+row.optString("warnings")),14,activity.MUTED));}List<JSONObject>rows=holdings(state);Spinner company=holding(box,rows);EditText date=activity.field(box,"Fecha de compra del lote inicial",""),shares=activity.field(box,"Acciones del lote",""),cost=activity.field(box,"Coste del lote (€)",""),source=activity.field(box,"Justificante del lote","");box.addView(activity.text("Los lotes iniciales desglosan el saldo importado; no añaden acciones ni coste a la posición.",14,activity.MUTED));activity.dialog("Lotes iniciales para FIFO",box,()->append(state,"openingLots",new JSONObject().put("id",id()).put("holdingId",rows.get(company.getSelectedItemPosition()).getString("id")).put("date",date.getText().toString()).put("shares",activity.number(shares)).put("costEur",activity.number(cost)).put("source",source.getText().toString())));}
/**
 * The year defaults to last year, and Integer.parseInt throws on non-numeric input. The currency
 * falls back from dividendCurrency to currency. The list above the form shows every series row,
 * not just the selected holding's.
 */
void growth(JSONObject state)throws Exception{List<JSONObject>rows=holdings(state);LinearLayout box=activity.form();Spinner company=holding(box,rows);EditText year=activity.field(box,"Año",String.valueOf(activity.today().getYear()-1)),amount=activity.field(box,"Dividendo anual bruto por acción",""),source=activity.field(box,"Fuente histórica","");for(JSONObject row:NativeFinance.rows(data(state),"dividendSeries"))box.addView(activity.text(row.optString("year")+" · "+row.optString("amountPerShare")+" "+row.optString("currency"),14,activity.MUTED));activity.dialog("Serie histórica de dividendos",box,()->{JSONObject selected=rows.get(company.getSelectedItemPosition());append(state,"dividendSeries",new JSONObject().put("holdingId",selected.getString("id")).put("year",Integer.parseInt(year.getText().toString())).put("amountPerShare",activity.number(amount)).put("currency",selected.optString("dividendCurrency",selected.optString("currency"))).put("source",source.getText().toString()).put("asOf",activity.today().toString()));});}
/**
 * The date must parse as ISO and not be after today, and gross must be above zero. Net is gross
 * minus withholding minus fees, e.g. 100 − 19 − 1 = 80. A receipt with the same asset, date and
 * all three amounts is rejected before append.
 */
void receipts(JSONObject state)throws Exception{List<JSONObject>rows=NativeFinance.rows(data(state),"assets");if(rows.isEmpty())throw new Exception("Añade un bono, fondo o cuenta primero");LinearLayout box=activity.form();Spinner asset=holding(box,rows);EditText date=activity.field(box,"Fecha real del cobro",activity.today().toString()),gross=activity.field(box,"Bruto en euros",""),withholding=activity.field(box,"Retención en euros","0"),fees=activity.field(box,"Comisión en euros","0"),source=activity.field(box,"Justificante","");activity.dialog("Cupón o interés real",box,()->{if(LocalDate.parse(date.getText().toString()).isAfter(activity.today()))throw new Exception("La fecha no puede ser futura");double grossEur=activity.number(gross),withholdingEur=activity.number(withholding),feesEur=activity.number(fees);if(grossEur<=0)throw new Exception("Indica un importe positivo");JSONObject row=new JSONObject().put("id",id()).put("assetId",rows.get(asset.getSelectedItemPosition()).getString("id")).put("date",date.getText().toString()).put("grossEur",grossEur).put("withholdingEur",withholdingEur).put("feesEur",feesEur).put("netEur",grossEur-withholdingEur-feesEur).put("source",source.getText().toString());for(JSONObject old:NativeFinance.rows(data(state),"receipts"))if(old.optString("assetId").equals(row.optString("assetId"))&&old.optString("date").equals(row.optString("date"))&&old.optDouble("grossEur")==grossEur&&old.optDouble("withholdingEur")==withholdingEur&&old.optDouble("feesEur")==feesEur)throw new Exception("Este cobro ya está registrado");append(state,"receipts",row);});}
/**
 * The domain returns the workbook as a JSON array of ints. Each is cast to a byte, so 200 becomes
 * −56 with the same bits. The bytes are Base64-encoded without line breaks and given a prefix,
 * then passed as text with the spreadsheet MIME type.
 */
void workbook(JSONObject state)throws Exception{JSONArray bytes=activity.domain().array("workbook.native",state);byte[]output=new byte[bytes.length()];for(int i=0;i<output.length;i++)output[i]=(byte)bytes.getInt(i);activity.export("Dragon-Dividendos.xlsx","DRAGON_BINARY_BASE64:"+Base64.encodeToString(output,Base64.NO_WRAP),"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");}
/**
 * "Mark as reviewed" saves the current payment signatures as alertBaseline, and later change lists
 * are measured against it. Private mode disables the amounts switch and is checked again at export
 * time. Reminder positions map to JSON null, 0, 1, 2 and 7 days, so the array's first entry is
 * never read. Export errors go to activity.notice because they happen inside the confirm listener.
 */
void alerts(JSONObject state)throws Exception{LinearLayout box=activity.form();JSONArray changes=activity.domain().array("paymentalerts.paymentChanges",state);for(int i=0;i<changes.length();i++){JSONObject row=changes.getJSONObject(i);box.addView(activity.text(row.optString("company")+" · "+row.optString("date")+" · "+row.optString("kind"),14,activity.MUTED));}if(changes.length()==0)box.addView(activity.text("No hay cambios pendientes respecto a tu última revisión.",14,activity.MUTED));box.addView(activity.button("Marcar avisos como revisados",()->save(state,new JSONObject().put("alertBaseline",activity.domain().array("paymentalerts.paymentSignatures",state)))));Switch amounts=new Switch(activity);amounts.setText("Incluir importes y fuentes en el archivo");amounts.setTextColor(activity.INK);amounts.setEnabled(!activity.privateMode);box.addView(amounts);Spinner advance=activity.spinner(new String[]{"Sin aviso","El mismo día","1 día antes","2 días antes","7 días antes"},0);box.addView(advance);box.addView(activity.button("Preparar calendario ICS",()->{boolean include=amounts.isChecked()&&!activity.privateMode;int option=advance.getSelectedItemPosition();JSONObject options=new JSONObject().put("includeAmounts",include).put("futureOnly",true).put("includeActual",false).put("reminderDaysBefore",option==0?JSONObject.NULL:new int[]{0,0,1,2,7}[option]);new AlertDialog.Builder(activity).setTitle("Exportar a tu calendario").setMessage("El archivo incluirá empresas y fechas"+(include?", importes y fuentes":"; sin importes ni fuentes")+". El aviso depende de la app de calendario donde lo importes.").setNegativeButton("Cancelar",null).setPositiveButton("Exportar",(dialog,which)->{try{activity.export("Dividendos.ics",String.valueOf(activity.domain().run("calendar.dividendCalendar",state,activity.today().getYear(),activity.today().toString()+"T12:00:00Z",options)),"text/calendar");}catch(Exception error){activity.notice(error.getMessage());}}).show();}));activity.features.sheet("Avisos y calendario",box);}
/**
 * Each cloud call runs through activity.background, and widgets are built or changed only inside
 * runOnUiThread. A new link is created with accountId "all" and explicit consent, and the returned
 * token is put into the shown URL. Each existing share gets its own revoke button, and the switch
 * starts from the server's participating flag.
 */
void sharing(){activity.background("Cargando opciones privadas…",()->{JSONObject loaded=activity.cloud.call("shares","GET",new JSONObject());activity.runOnUiThread(()->{try{LinearLayout box=activity.form();box.addView(activity.text("Solo se publica si lo decides. El enlace muestra pesos y empresas, sin acciones, importes, operaciones ni cobros. Caduca y se puede revocar.",14,activity.MUTED));EditText title=activity.field(box,"Título del enlace","Mi cartera de dividendos");box.addView(activity.button("Crear enlace de lectura…",()->new AlertDialog.Builder(activity).setTitle("Publicar esta selección").setMessage("¿Compartir las empresas y pesos de tus carteras? No se publican importes ni movimientos.").setNegativeButton("Cancelar",null).setPositiveButton("Crear enlace",(dialog,choice)->activity.background("Creando enlace…",()->{String url="https://wallet.example/gestor/#share="+activity.cloud.call("share-create","POST",new JSONObject().put("accountId","all").put("title",title.getText().toString()).put("consent",true)).getString("token");activity.runOnUiThread(()->{EditText output=new EditText(activity);output.setText(url);output.setSelectAllOnFocus(true);new AlertDialog.Builder(activity).setTitle("Tu enlace de lectura").setView(output).setPositiveButton("Cerrar",null).show();});})).show()));for(JSONObject share:NativeFinance.rows(loaded,"shares"))box.addView(activity.button("Revocar "+share.optString("title"),()->activity.background("Revocando enlace…",()->{activity.cloud.call("share-revoke","POST",new JSONObject().put("id",share.getString("id")));activity.runOnUiThread(()->activity.notice("Enlace revocado"));})));Switch community=new Switch(activity);community.setText("Participar en estadísticas agregadas");community.setChecked(loaded.optBoolean("participating"));community.setTextColor(activity.INK);box.addView(community);box.addView(activity.text("Participación voluntaria. No se publican resultados con menos de diez participantes.",14,activity.MUTED));box.addView(activity.button("Guardar preferencia comunitaria",()->activity.background("Guardando preferencia…",()->{activity.cloud.call("community","POST",new JSONObject().put("consent",community.isChecked()));activity.runOnUiThread(()->activity.notice("Preferencia guardada"));})));activity.features.sheet("Compartir y comunidad",box);}catch(Exception error){activity.notice(error.getMessage());}});});}
/**
 * The redraw Runnable sits in a one-element array so its own buttons can call it again. Up is
 * disabled on the first row and down on the last, which keeps both swap indexes in range.
 * Confirming stores the order as a JSON array under "navigation-order" and rebuilds the activity.
 */
void navigation(){List<String>order=new ArrayList<>(Arrays.asList(activity.orderedPages()));LinearLayout box=activity.form();final Runnable[]draw=new Runnable[1];draw[0]=()->{box.removeAllViews();for(int i=0;i<order.size();i++){LinearLayout row=new LinearLayout(activity);row.addView(activity.text(order.get(i),14,activity.INK),new LinearLayout.LayoutParams(0,-2,1));int index=i;Button up=activity.button("↑",()->{Collections.swap(order,index,index-1);draw[0].run();});up.setEnabled(i>0);row.addView(up);Button down=activity.button("↓",()->{Collections.swap(order,index,index+1);draw[0].run();});down.setEnabled(i<order.size()-1);row.addView(down);box.addView(row);}box.addView(activity.button("Restablecer orden",()->{order.clear();order.addAll(Arrays.asList(activity.pages));draw[0].run();}));};draw[0].run();activity.dialog("Ordenar menú",box,()->{activity.getPreferences(Context.MODE_PRIVATE).edit().putString("navigation-order",new JSONArray(order).toString()).apply();activity.build();});}
}
