// Reading numbers typed or imported in Spanish ("1.234,5") or plain ("1234.5") form.
(function () {
  // Gives null, not a number, for empty or unreadable text.
  function parseSpanishNumber(text) {
    var s = String(text == null ? "" : text).replace(/[\s€%\u00a0]/g, "");
    if (s.indexOf(",") >= 0) s = s.replace(/\./g, "").replace(",", ".");
    else if (/^-?\d{1,3}(\.\d{3}){2,}$/.test(s)) s = s.replace(/\./g, "");
    if (!/^[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?$/.test(s)) return null;
    return Number(s);
  }
  // CSV text as rows of cells: optional BOM, ";" or "," separator (the one in the first line), quoted cells,
  // and the quote that exports put before formula-like text taken off again.
  function table(text) {
    var s = String(text || "").replace(/^\uFEFF/, ""), first = s.split(/\r?\n/)[0];
    var sep = first.split(";").length >= first.split(",").length ? ";" : ",", rows = [], row = [], cell = "", quoted = false, wasQuoted = false;
    function end() { if (wasQuoted && /^'[=+@\-\t\r\n]/.test(cell)) cell = cell.substring(1); row.push(cell); cell = ""; wasQuoted = false; }
    for (var i = 0; i < s.length; i++) {
      var ch = s[i];
      if (quoted) { if (ch === '"' && s[i + 1] === '"') { cell += '"'; i++; } else if (ch === '"') quoted = false; else cell += ch; }
      else if (ch === '"') { quoted = true; wasQuoted = true; }
      else if (ch === sep) end();
      else if (ch === "\n" || ch === "\r") { if (ch === "\r" && s[i + 1] === "\n") i++; end(); if (row.some(function (c) { return c.trim(); })) rows.push(row); row = []; }
      else cell += ch;
    }
    end(); if (row.some(function (c) { return c.trim(); })) rows.push(row);
    return rows;
  }
  // An Excel serial day (days since 1899-12-30, time of day dropped) as AAAA-MM-DD.
  function excelDate(serial) { return new Date(Date.UTC(1899, 11, 30) + Math.floor(Number(serial)) * 86400000).toISOString().substring(0, 10); }
  // A day/month/year date or an Excel serial day as AAAA-MM-DD; other text as it is.
  function isoDate(text) {
    var m = /^(\d{1,2})[\/.-](\d{1,2})[\/.-](\d{4})$/.exec(text);
    if (/^\d{5}(\.\d+)?$/.test(text)) return excelDate(text);
    return m ? m[3] + "-" + ("0" + m[2]).slice(-2) + "-" + ("0" + m[1]).slice(-2) : text;
  }
  // Holdings or dividends from a file with the template's columns: what it adds, row by row, not saved.
  function importCsv(text, kind, state) {
    var rows = table(text), next = JSON.parse(JSON.stringify(state));
    if (kind !== "holdings" && kind !== "dividends") throw new Error("Tipo de importación no válido: " + kind);
    var head = (rows[0] || []).map(function (h) { return String(h).trim().toLowerCase(); });
    var out = { added: 0, skipped: 0, duplicates: 0, errors: 0, warnings: [], rows: [], state: next };
    rows.slice(1).forEach(function (cells, i) {
      function get(c) { var k = head.indexOf(c.toLowerCase()); return k >= 0 && cells[k] != null ? String(cells[k]).trim() : ""; }
      function num(c, fallback) { if (!get(c)) return fallback; var v = parseSpanishNumber(get(c)); if (v == null || v < 0) throw new Error("Número no válido en " + c + ": " + get(c)); return v; }
      var row = { line: i + 2, company: get("name") || get("company") || get("ticker") };
      out.rows.push(row);
      try {
        if (kind === "holdings") {
          if (!get("name") || !get("ticker")) throw new Error("Indica nombre y ticker");
          var h = { id: "imp-" + Date.now().toString(36) + "-" + i, name: get("name"), ticker: get("ticker").toUpperCase(), isin: get("isin").toUpperCase(), currency: (get("currency") || "EUR").toUpperCase(),
            shares: num("shares", 0), costEur: num("costEur", 0), price: num("price", 0), fxToEur: num("fxToEur", 1), quotedAt: get("quotedAt") || null, annualDividendPerShare: num("annualDividendPerShare", 0),
            originTaxRate: num("originTaxRate", 0), destinationTaxRate: num("destinationTaxRate", 19), paymentMonths: get("paymentMonths").split(/[,\s]+/).filter(Boolean).map(Number),
            sector: get("sector") || "Sin clasificar", country: get("country"), accountId: get("accountId") || null, targetWeight: 0, buyBelow: null, note: "", source: "Archivo importado" };
          if (!(h.fxToEur > 0) || h.paymentMonths.some(function (m) { return !(m >= 1 && m <= 12); })) throw new Error("Revisa el cambio y los meses de pago");
          if (next.holdings.some(function (x) { return String(x.ticker).toUpperCase() === h.ticker || (h.isin && String(x.isin).toUpperCase() === h.isin); })) { out.duplicates++; row.status = "duplicada"; row.message = "Ya está en tu cartera"; return; }
          next.holdings.push(h); out.added++; row.status = "nueva"; row.message = h.shares + " acciones";
          return;
        }
        var holding = module("transactions").holdingFor(next, get("ticker"), get("company")), date = isoDate(get("date"));
        if (!holding) { out.skipped++; row.status = "omitida"; row.message = "Empresa no encontrada en tu cartera; añádela antes"; return; }
        if (!/^\d{4}-\d{2}-\d{2}$/.test(date) || isNaN(Date.parse(date))) throw new Error("Fecha no válida: " + get("date"));
        var gross = num("grossEur", 0), origin = num("originTaxEur", 0), destination = num("destinationTaxEur", 0), fees = num("feesEur", 0), status = get("status") || "actual";
        if (!(gross > 0)) throw new Error("Indica el bruto");
        if (["actual", "confirmed", "forecast"].indexOf(status) < 0) throw new Error("Estado no válido: " + status);
        row.company = holding.name;
        if (next.dividends.some(function (d) { return module("finance").belongs(d, holding) && d.date === date && Math.abs(Number(d.grossEur) - gross) < 0.005; })) { out.duplicates++; row.status = "duplicado"; row.message = "Ya está registrado"; return; }
        next.dividends.push({ id: "imp-" + Date.now().toString(36) + "-" + i, holdingId: holding.id, ticker: holding.ticker, company: holding.name, date: date, status: status, grossEur: gross, originTaxEur: origin,
          destinationTaxEur: destination, feesEur: fees, netEur: num("netEur", Math.round((gross - origin - destination - fees) * 100) / 100), source: get("source") || "Archivo importado" });
        out.added++; row.status = "nuevo"; row.message = "Bruto " + gross;
      } catch (e) { out.errors++; row.status = "error"; row.message = e.message; }
    });
    return out;
  }
  return { parseSpanishNumber: parseSpanishNumber, table: table, excelDate: excelDate, isoDate: isoDate, importCsv: importCsv };
})();
