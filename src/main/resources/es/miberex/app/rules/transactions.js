// Buys and sells as files: export, column recognition, import preview, and results of sales by average cost.
(function () {
  var SYNONYMS = { date: ["fecha", "date", "fecha operacion"], ticker: ["ticker", "isin", "simbolo", "symbol", "codigo"], company: ["empresa", "company", "nombre", "valor", "producto"],
    type: ["tipo", "type", "operacion", "compra/venta"], shares: ["acciones", "shares", "titulos", "cantidad", "numero"], price: ["precio", "price", "cotizacion"],
    currency: ["divisa", "currency", "moneda"], fxToEur: ["fxtoeur", "cambio", "tipo de cambio"], totalEur: ["totaleur", "importe", "total", "importe eur", "valor eur"],
    feesEur: ["feeseur", "comision", "comisiones", "gastos"], note: ["nota", "note", "notas", "descripcion"] };
  function fold(x) { return String(x == null ? "" : x).toLowerCase().normalize("NFD").replace(/[\u0300-\u036f]/g, "").replace(/\s*\(.*\)\s*$/, "").trim(); }
  function holdingFor(state, ticker, company) {
    var t = fold(ticker), c = fold(company);
    function code(h, x) { return x && (fold(h.ticker) === x || fold(h.isin) === x || fold(String(h.ticker).split(":").pop()) === x); }
    return state.holdings.filter(function (h) { return code(h, t); })[0] || state.holdings.filter(function (h) { return c && fold(h.name) === c; })[0]
      || state.holdings.filter(function (h) { return code(h, c); })[0];
  }
  // Operations with the ticker, company, currency and rate of their holding, and the price per share, as the export columns need them.
  function transactionRows(state) {
    var byId = {}; state.holdings.forEach(function (h) { byId[h.id] = h; });
    return state.transactions.map(function (t) { var h = byId[t.holdingId] || {}, r = JSON.parse(JSON.stringify(t)); r.ticker = h.ticker; r.company = h.name; r.currency = r.currency || h.currency;
      r.fxToEur = r.currency === "EUR" ? 1 : Number(h.fxToEur); r.price = Number(t.totalEur) / Number(t.shares) / r.fxToEur; return r; });
  }
  function transactionCsv(state) {
    var csv = module("csv"); return csv.rows(csv.COLUMNS.transactions, transactionRows(state));
  }
  function inspectTransactionCsv(text) {
    var headers = module("imports").table(text)[0] || [], mapping = {};
    Object.keys(SYNONYMS).forEach(function (field) {
      var i = headers.map(fold).findIndex(function (h) { return SYNONYMS[field].indexOf(h) >= 0; });
      if (i >= 0 && Object.keys(mapping).map(function (k) { return mapping[k]; }).indexOf(i) < 0) mapping[field] = i;
    });
    return { headers: headers, mapping: mapping };
  }
  function previewTransactionImport(text, mapping, state) {
    var imp = module("imports"), table = imp.table(text), next = JSON.parse(JSON.stringify(state));
    var out = { added: 0, skipped: 0, duplicates: 0, errors: 0, warnings: [], rows: [] };
    if (mapping.date == null || mapping.shares == null || (mapping.ticker == null && mapping.company == null)) throw new Error("Asocia al menos fecha, acciones y ticker o empresa");
    table.slice(1).forEach(function (cells, i) {
      function get(f) { return mapping[f] != null && cells[mapping[f]] != null ? String(cells[mapping[f]]).trim() : ""; }
      function num(f, fallback) { if (!get(f)) return fallback; var v = imp.parseSpanishNumber(get(f)); if (v == null) throw new Error("Número no válido en " + f + ": " + get(f)); return v; }
      var row = { line: i + 2, company: get("company") || get("ticker") };
      out.rows.push(row);
      try {
        var h = holdingFor(next, get("ticker"), get("company"));
        if (!h) { out.skipped++; row.status = "omitida"; row.message = "Empresa no encontrada en tu cartera; añádela antes"; return; }
        row.company = h.name;
        var kind = fold(get("type")), type = /^(v|venta|sell|s)/.test(kind) ? "sell" : "buy", shares = Math.abs(num("shares", 0));
        var fx = num("fxToEur", h.currency === "EUR" ? 1 : Number(h.fxToEur)), total = num("totalEur", null), fees = num("feesEur", 0);
        if (total == null) total = shares * num("price", 0) * fx;
        var date = imp.isoDate(get("date"));
        if (!(total > 0)) throw new Error("Indica el importe o el precio");
        var same = next.transactions.some(function (t) { return t.holdingId === h.id && t.date === date && t.type === type && Math.abs(Number(t.shares) - shares) < 1e-9; });
        if (same) { out.duplicates++; row.status = "duplicada"; row.message = "Ya está registrada"; return; }
        next = module("management").applyTransaction(next, { id: "imp-" + Date.now().toString(36) + "-" + i, holdingId: h.id, date: date, type: type, shares: shares, totalEur: Math.abs(total), feesEur: Math.abs(fees), note: get("note") || "Importado del bróker" });
        out.added++; row.status = "nueva"; row.message = (type === "buy" ? "Compra" : "Venta") + " de " + shares + " acciones";
      } catch (e) { out.errors++; row.status = "error"; row.message = e.message; }
    });
    out.state = next;
    return out;
  }
  // Sales with the average cost that they took out of the position; those without it are counted apart.
  function realizedSales(state) {
    var out = { count: 0, known: 0, unknown: 0, result: null };
    state.transactions.forEach(function (t) {
      if (t.type !== "sell") return;
      out.count++;
      if (t.costRemovedEur == null) { out.unknown++; return; }
      out.known++; out.result = (out.result || 0) + Number(t.totalEur) - (Number(t.feesEur) || 0) - Number(t.costRemovedEur);
    });
    return out;
  }
  return { holdingFor: holdingFor, transactionRows: transactionRows, transactionCsv: transactionCsv, inspectTransactionCsv: inspectTransactionCsv, previewTransactionImport: previewTransactionImport, realizedSales: realizedSales };
})();
