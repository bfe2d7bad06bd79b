// Recognising broker and spreadsheet books: each table's kind and columns, the companies in them, and what they add to the portfolio, not saved.
(function () {
  var SYNONYMS = {
    identity: ["ticker", "simbolo", "symbol", "codigo", "identificador"], isin: ["isin", "codigo isin"], name: ["nombre", "empresa", "company", "name", "producto", "valor", "compania"],
    date: ["fecha", "date", "fecha operacion", "fecha de operacion", "fecha valor", "fecha de pago", "fecha pago"], type: ["tipo", "type", "operacion", "movimiento", "concepto"],
    shares: ["acciones", "titulos", "cantidad", "shares", "quantity", "participaciones", "numero de acciones"], amount: ["importe", "total", "amount", "importe total", "totaleur", "importe eur"],
    buy: ["compra", "buy", "importe compra"], sell: ["venta", "sell", "importe venta"], price: ["precio", "price", "cotizacion", "precio unitario"],
    fees: ["comision", "comisiones", "gastos", "fees", "commission", "feeseur"], currency: ["divisa", "moneda", "currency"], fx: ["cambio", "tipo de cambio", "fx", "fxtoeur", "exchange rate"],
    cost: ["coste", "coste total", "cost", "invertido", "importe invertido", "costeur"], average: ["precio medio", "coste medio", "average", "average price", "pmc"],
    marketValue: ["valor de mercado", "valor actual", "market value", "valoracion"], gross: ["bruto", "dividendo bruto", "gross", "importe bruto", "grosseur"],
    origin: ["retencion origen", "retencion en origen", "origin tax", "withholding", "origintaxeur", "origintaxrate"], destination: ["retencion destino", "retencion en destino", "retencion espana", "destinationtaxeur", "destinationtaxrate"],
    net: ["neto", "importe neto", "net", "dividendo neto", "neteur"], status: ["estado", "status"], country: ["pais", "country", "pais fiscal"], sector: ["sector"],
    dps: ["dividendo anual por accion", "dpa", "dividendo por accion", "dps", "annualdividendpershare"], months: ["meses de pago", "meses", "payment months", "paymentmonths"],
    quoteDate: ["fecha cotizacion", "fecha de cotizacion", "quote date", "quotedat"]
  };
  function fold(x) { return String(x == null ? "" : x).toLowerCase().normalize("NFD").replace(/[\u0300-\u036f]/g, "").replace(/\s*\(.*\)\s*$/, "").replace(/\s+/g, " ").trim(); }
  function copy(x) { return JSON.parse(JSON.stringify(x)); }
  function infer(headers) {
    var mapping = {}, used = {};
    Object.keys(SYNONYMS).forEach(function (k) { headers.forEach(function (h, i) { if (mapping[k] == null && !used[i] && SYNONYMS[k].indexOf(fold(h)) >= 0) { mapping[k] = i; used[i] = true; } }); });
    return mapping;
  }
  // The header is the row, among the first ten, with the most recognised columns.
  function headerRow(rows) {
    var best = 1, score = 0;
    rows.slice(0, 10).forEach(function (r, i) { var s = Object.keys(infer(r)).length; if (s > score) { score = s; best = i + 1; } });
    return best;
  }
  function kindOf(m, rows) {
    var types = m.type != null ? rows.map(function (r) { return fold(r[m.type]); }) : [];
    var dividends = types.some(function (t) { return /divid/.test(t); }), trades = types.some(function (t) { return /^(compra|venta|buy|sell)/.test(t); });
    if (dividends && trades) return "mixed";
    if (m.date != null && m.shares != null && (trades || m.buy != null || m.sell != null || m.amount != null || m.price != null) && m.gross == null && m.net == null) return "transactions";
    if (m.date != null && (m.gross != null || m.net != null || dividends)) return "dividends";
    if (m.shares != null && (m.identity != null || m.name != null || m.isin != null)) return "positions";
    return "unknown";
  }
  function previewAutomaticBooks(files, state, options) {
    var imp = module("imports"), next = copy(state), out = { positions: 0, cashReceipts: 0, dividends: 0, pendingDividends: 0, transactions: 0, duplicates: 0, review: 0, added: 0, tables: [], issues: [] };
    var unresolved = {}, fromPositions = {}, histories = {}, created = {};
    function issue(key, sheet, row, message, extra) { var i = { key: key, sheet: sheet, row: row, message: message }; Object.keys(extra || {}).forEach(function (k) { i[k] = extra[k]; }); out.issues.push(i); }
    // A company label becomes a holding of the portfolio, a catalogue entry made into one, or stays unresolved.
    function resolve(label, isin, rowKey, name) {
      var typed = ((options.tickers || {})[rowKey] || (options.identities || {})[label] || "").trim().toUpperCase();
      if (typed && typed.indexOf(":") < 0 && options.defaultMarket) typed = options.defaultMarket + ":" + typed;
      var t = typed || label, h = module("transactions").holdingFor(next, t, label) || (isin && next.holdings.filter(function (x) { return String(x.isin).toUpperCase() === isin.toUpperCase(); })[0]);
      if (h) return h;
      var found = module("companies").searchCompanies(isin || t).concat(module("companies").searchCompanies(label)).filter(function (c) {
        return [c.isin, c.ticker, c.ticker.split(":").pop(), c.name].map(fold).some(function (v) { return v && (v === fold(t) || v === fold(isin) || v === fold(label)); });
      })[0];
      if (!found && /^[A-Z]{2,8}:[A-Z0-9.\-]{1,10}$/.test(t)) found = { name: name || label, ticker: t, isin: isin || "" };
      if (!found && options.defaultMarket && /^[A-Z0-9.\-]{1,6}$/.test(t)) found = { name: name || label, ticker: options.defaultMarket + ":" + t, isin: isin || "" };
      if (!found) return null;
      h = { id: "libro-" + next.holdings.length + "-" + fold(found.ticker).replace(/[^a-z0-9]/g, ""), name: found.name, ticker: found.ticker, isin: found.isin || isin || "", currency: found.currency || "EUR",
        sector: found.sector || "Sin clasificar", country: found.country || "", shares: 0, costEur: 0, price: 0, fxToEur: 1, annualDividendPerShare: 0, originTaxRate: 0, destinationTaxRate: 19,
        paymentMonths: [], targetWeight: 0, buyBelow: null, note: "", source: "Libro importado; revisa los datos y la retención", quotedAt: null };
      next.holdings.push(h); created[h.id] = true;
      return h;
    }
    files.forEach(function (file) {
      (file.sheets && file.sheets.length ? file.sheets : [{ name: "Hoja 1", content: file.content }]).forEach(function (sheet) {
        var rows = imp.table(sheet.content), key = file.name + "|" + sheet.name, t = (options.tables || {})[key] || {};
        if (!rows.length) return;
        var head = t.headerRow > 0 ? t.headerRow : headerRow(rows), headers = rows[head - 1] || [], inferred = infer(headers), m = {};
        Object.keys(t.mapping || inferred).forEach(function (k) { var v = (t.mapping || inferred)[k]; if (v >= 0) m[k] = v; });
        var body = rows.slice(head), kind = t.kind || kindOf(m, body);
        out.tables.push({ key: key, file: file.name, sheet: sheet.name, kind: kind, headerRow: head, headers: headers, mapping: inferred });
        if (kind === "ignore") return;
        if (kind === "unknown") { issue(key, sheet.name, head, "Tabla sin reconocer; indica su tipo y columnas en Revisar tablas"); return; }
        body.forEach(function (cells, i) {
          var line = head + i + 1, rowKey = key + "|" + line;
          function raw(k) { return m[k] != null && cells[m[k]] != null ? String(cells[m[k]]).trim() : ""; }
          function num(k) {
            var s = raw(k).replace(/[%\s\u00a0€$£]/g, "");
            if (!s) return null;
            if (t.numbers === "en") s = s.replace(/,/g, ""); else if (t.numbers === "es") s = s.replace(/\./g, "").replace(",", ".");
            var v = imp.parseSpanishNumber(s); if (v == null) throw new Error("Número no válido en " + k + ": " + raw(k)); return v;
          }
          function date(k) {
            var s = ((options.dates || {})[rowKey] || raw(k)).trim(), p = /^(\d{1,2})[\/.-](\d{1,2})[\/.-](\d{2,4})/.exec(s);
            if (/^\d{4}-\d{2}-\d{2}/.test(s)) return s.substring(0, 10);
            if ((t.dateFormat === "excel" || (!p && /^\d{5}(\.\d+)?$/.test(s))) && /^\d+(\.\d+)?$/.test(s)) return imp.excelDate(s);
            if (!p) return null;
            var d = t.dateFormat === "mdy" ? p[2] : p[1], mo = t.dateFormat === "mdy" ? p[1] : p[2], y = p[3].length === 2 ? "20" + p[3] : p[3];
            return Number(mo) >= 1 && Number(mo) <= 12 && Number(d) >= 1 && Number(d) <= 31 ? y + "-" + ("0" + mo).slice(-2) + "-" + ("0" + d).slice(-2) : null;
          }
          var label = raw("identity") || raw("name") || raw("isin");
          if (!label) return;
          try {
            var type = fold(raw("type")), rowKind = kind === "mixed" || kind === "legacy" ? (/divid/.test(type) ? "dividends" : /^(compra|venta|buy|sell)/.test(type) ? "transactions" : t.defaultOperation ? "transactions" : null) : kind;
            if (!rowKind) { issue(rowKey, sheet.name, line, "Tipo de registro no reconocido: " + raw("type")); return; }
            // Amounts in euros: the amount currency, pence as pounds, and the row's or the table's exchange rate.
            var currency = (raw("currency") || t.currency || "EUR").toUpperCase(), amountCurrency = t.amountCurrency && t.amountCurrency !== "auto" ? t.amountCurrency : currency, pence = 1;
            if (currency === "GBX") { currency = "GBP"; if (amountCurrency === "GBX") { amountCurrency = "GBP"; pence = 100; } }
            var fx = num("fx"); if (fx == null && t.fx != null) fx = Number(t.fx); if (fx != null && t.inverseFx) fx = fx > 0 ? 1 / fx : 0;
            var toEur = amountCurrency === "EUR" ? 1 / pence : fx > 0 ? fx / pence : null;
            function eur(k) { var v = num(k); if (v == null) return null; if (/eur$/.test(fold(headers[m[k]]))) return Math.abs(v); if (toEur == null) throw new Error("Falta el cambio a EUR de " + amountCurrency); return Math.abs(v) * toEur; }
            var h = resolve(label, raw("isin"), rowKey, raw("name"));
            if (!h) { unresolved[label] = (unresolved[label] || 0) + 1; issue(rowKey, sheet.name, line, "Empresa sin identificar: " + label, { ticker: raw("identity") }); return; }
            if (rowKind === "positions") {
              if (fromPositions[h.id] || !created[h.id]) { out.duplicates++; return; }
              var shares = num("shares") || 0, cost = eur("cost"), avg = num("average"), price = num("price"), value = num("marketValue");
              if (cost == null && avg != null) cost = avg * shares * (toEur || 0);
              h.shares = shares; h.costEur = cost || 0; h.currency = currency; h.fxToEur = currency === "EUR" ? 1 : fx > 0 ? fx : h.fxToEur;
              h.price = price != null ? price / (currency === "GBP" && pence === 100 ? 100 : 1) : value != null && shares > 0 ? value / shares : 0;
              if (num("dps") != null) h.annualDividendPerShare = num("dps");
              var scale = t.taxRateScale === "fraction" ? 100 : 1;
              if (num("origin") != null) h.originTaxRate = num("origin") * scale;
              if (num("destination") != null) h.destinationTaxRate = num("destination") * scale;
              if (raw("months")) h.paymentMonths = raw("months").split(/[,;\s]+/).filter(Boolean).map(Number).filter(function (x, j, all) { return x >= 1 && x <= 12 && all.indexOf(x) === j; });
              if (raw("country")) h.country = raw("country"); if (raw("sector")) h.sector = raw("sector");
              if (raw("quoteDate")) h.quotedAt = date("quoteDate");
              fromPositions[h.id] = true; out.positions++;
              return;
            }
            var day = date("date");
            if (!day) { issue(rowKey, sheet.name, line, "Fecha no reconocida: " + raw("date"), { date: raw("date") }); return; }
            if (rowKind === "dividends") {
              if (/accion|scrip|stock/.test(type)) { issue(rowKey, sheet.name, line, "Dividendo en acciones; no se suma al efectivo"); return; }
              var gross = eur("gross"), net = eur("net"), amount = eur("amount"), fees = eur("fees") || 0;
              if (gross == null && net == null && amount != null) { if (t.dividendAmountRole === "gross") gross = amount; else if (t.dividendAmountRole === "net") net = amount; else { issue(rowKey, sheet.name, line, "Indica si Importe es bruto o neto"); return; } }
              var hasTaxes = m.origin != null || m.destination != null;
              if (!hasTaxes && !t.missingTaxesZero && gross != null && net == null) { issue(rowKey, sheet.name, line, "Sin columnas de retención; confirma que son 0"); return; }
              function tax(k, base) { var v = num(k); if (v == null) return 0; if (t.taxRateScale === "percent" || /%/.test(raw(k))) return base * v / 100; if (t.taxRateScale === "fraction") return base * v; return Math.abs(v) * toEur; }
              var origin = tax("origin", gross || 0), destination = tax("destination", t.destinationBase === "after-origin" ? (gross || 0) - origin : gross || 0);
              if (gross == null) gross = net + origin + destination + fees;
              if (net == null) net = gross - origin - destination - fees;
              var status = ["actual", "confirmed", "forecast"].indexOf(raw("status")) >= 0 ? raw("status") : /previs|forecast/.test(fold(raw("status"))) ? "forecast" : /confirm|anunci/.test(fold(raw("status"))) ? "confirmed" : m.status != null && raw("status") ? "actual" : t.defaultStatus || "actual";
              if (next.dividends.some(function (d) { return module("finance").belongs(d, h) && d.date === day && Math.abs(Number(d.grossEur) - gross) < 0.01; })) { out.duplicates++; return; }
              next.dividends.push({ id: "libro-" + rowKey.replace(/[^A-Za-z0-9]/g, "") + "-" + next.dividends.length, holdingId: h.id, ticker: h.ticker, company: h.name, date: day, status: status,
                grossEur: Math.round(gross * 100) / 100, originTaxEur: Math.round(origin * 100) / 100, destinationTaxEur: Math.round(destination * 100) / 100, feesEur: Math.round(fees * 100) / 100, netEur: Math.round(net * 100) / 100, source: file.name + " · " + sheet.name });
              out.dividends++; if (status === "actual") out.cashReceipts++; else out.pendingDividends++;
              return;
            }
            var side = /^(venta|sell|v$|s$)/.test(type) || (m.sell != null && num("sell") != null) ? "sell" : /^(compra|buy|c$|b$)/.test(type) || (m.buy != null && num("buy") != null) ? "buy" : t.defaultOperation;
            if (!side) { issue(rowKey, sheet.name, line, "Indica si es compra o venta"); return; }
            var qty = Math.abs(num("shares") || 0), total = eur(side === "sell" && m.sell != null ? "sell" : side === "buy" && m.buy != null ? "buy" : "amount"), fee = eur("fees") || 0;
            if (total == null && num("price") != null) total = qty * Math.abs(num("price")) * (toEur || 0);
            if (t.feesMode === "included" && total != null) total = side === "buy" ? total - fee : total + fee;
            if (!(qty > 0) || !(total > 0)) { issue(rowKey, sheet.name, line, "Faltan acciones o importe"); return; }
            // A company known only from its trades takes its currency, exchange rate and price from them.
            if (created[h.id] && !fromPositions[h.id]) { h.currency = currency; if (fx > 0) h.fxToEur = fx; if (num("price") > 0) { h.price = Math.abs(num("price")); h.quotedAt = day; } }
            (histories[h.id] = histories[h.id] || []).push({ holdingId: h.id, date: day, type: side, shares: qty, totalEur: total, feesEur: fee, note: file.name + " · " + sheet.name, line: rowKey });
          } catch (e) { issue(rowKey, sheet.name, line, e.message); }
        });
      });
    });
    // Histories go in only when they reconcile: on a position already held or read from a table they must end at its shares, without adding to it.
    Object.keys(histories).forEach(function (id) {
      var h = next.holdings.filter(function (x) { return x.id === id; })[0], list = histories[id].sort(function (a, b) { return a.date < b.date ? -1 : a.date > b.date ? 1 : 0; });
      var fresh = list.filter(function (x) { return !next.transactions.some(function (t) { return t.holdingId === id && t.date === x.date && t.type === x.type && Math.abs(Number(t.shares) - x.shares) < 1e-9; }); });
      out.duplicates += list.length - fresh.length;
      if (!fresh.length) return;
      var balance = 0; fresh.forEach(function (x) { balance += x.type === "buy" ? x.shares : -x.shares; });
      var held = created[id] && !fromPositions[id];
      if (!held && Math.abs(balance - Number(h.shares)) > 1e-6) { issue("historial|" + id, h.name, 0, "El historial suma " + balance + " acciones y la posición tiene " + h.shares + "; queda pendiente"); return; }
      try {
        var trial = next;
        fresh.forEach(function (x, i) {
          var deal = { id: "libro-" + id + "-" + i + "-" + x.date, holdingId: id, date: x.date, type: x.type, shares: x.shares, totalEur: Math.round(x.totalEur * 100) / 100, feesEur: Math.round(x.feesEur * 100) / 100, note: x.note };
          if (held) trial = module("management").applyTransaction(trial, deal); else trial.transactions.push(deal);
        });
        next = trial; out.transactions += fresh.length;
      } catch (e) { issue("historial|" + id, h.name, 0, e.message + "; el historial queda pendiente"); }
    });
    // Companies created for rows that then added nothing are left out again.
    next.holdings = next.holdings.filter(function (h) { return !created[h.id] || fromPositions[h.id] || next.transactions.some(function (t) { return t.holdingId === h.id; }) || next.dividends.some(function (d) { return d.holdingId === h.id; }); });
    var labels = Object.keys(unresolved);
    if (labels.length) out.unresolved = labels.map(function (l) { return { label: l, count: unresolved[l] }; });
    out.review = out.issues.length;
    out.added = out.positions + out.dividends + out.transactions;
    out.state = next;
    return out;
  }
  return { previewAutomaticBooks: previewAutomaticBooks };
})();
