// Buys and sells on a position, their undo, income per company, review signals, contribution scenarios and price updates.
(function () {
  function copy(x) { return JSON.parse(JSON.stringify(x)); }
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  function holdingOf(state, id) { var h = state.holdings.filter(function (x) { return x.id === id; })[0]; if (!h) throw new Error("La empresa de la operación no existe"); return h; }
  // A buy adds its shares and its cost with fees; a sell removes shares and the average cost of what it sells.
  function applyTransaction(state, deal) {
    var next = copy(state), h = holdingOf(next, deal.holdingId), t = copy(deal), shares = n(t.shares);
    if (!(shares > 0)) throw new Error("Indica un número de acciones mayor que cero");
    if (!/^\d{4}-\d{2}-\d{2}$/.test(String(t.date))) throw new Error("Indica la fecha AAAA-MM-DD");
    t.sharesBefore = n(h.shares); t.costBefore = n(h.costEur);
    if (t.type === "sell") {
      if (shares > t.sharesBefore + 1e-9) throw new Error("No puedes vender más acciones de las que tienes");
      t.costRemovedEur = t.sharesBefore > 0 ? t.costBefore * shares / t.sharesBefore : 0;
      h.shares = Math.max(0, t.sharesBefore - shares); h.costEur = Math.max(0, t.costBefore - t.costRemovedEur);
    } else { h.shares = t.sharesBefore + shares; h.costEur = t.costBefore + n(t.totalEur) + n(t.feesEur); }
    next.transactions.push(t);
    return next;
  }
  // Null when the operation can be undone: only the latest operation of its company can.
  function undoTransactionReason(state, id) {
    var t = state.transactions.filter(function (x) { return x.id === id; })[0];
    if (!t) return "La operación ya no existe";
    var own = state.transactions.filter(function (x) { return x.holdingId === t.holdingId; });
    if (own[own.length - 1].id !== id) return "Deshaz antes las operaciones posteriores de esta empresa";
    if (t.sharesBefore == null) return "Operación importada sin saldo anterior";
    return null;
  }
  function undoTransaction(state, id) {
    var reason = undoTransactionReason(state, id);
    if (reason) throw new Error(reason);
    var next = copy(state), t = next.transactions.filter(function (x) { return x.id === id; })[0], h = holdingOf(next, t.holdingId);
    h.shares = t.sharesBefore; h.costEur = t.costBefore;
    next.transactions = next.transactions.filter(function (x) { return x.id !== id; });
    return next;
  }
  // Per company, the twelve months of the year (received, confirmed, forecast) and what it received.
  function incomeByCompany(state, year, today) {
    var f = module("finance");
    return state.holdings.map(function (h) {
      var own = { holdings: [h], dividends: state.dividends.filter(function (d) { return f.belongs(d, h); }) };
      var months = f.monthlyIncome(own, year, today), actual = 0;
      months.forEach(function (m) { actual += m.actual; });
      return { id: h.id, name: h.name, ticker: h.ticker, actual: actual, months: months };
    });
  }
  function days(from, to) { return (Date.parse(to) - Date.parse(String(from).substring(0, 10))) / 86400000; }
  function reviewPortfolio(state, today) {
    var f = module("finance"), out = [], total = 0;
    function add(kind, id, title, detail) { out.push({ kind: kind, targetId: id, title: title, detail: detail }); }
    state.holdings.forEach(function (h) { total += f.value(h); });
    if (!state.holdings.length) add("portfolio", null, "Cartera vacía", "Añade tu primera empresa en Cartera.");
    state.holdings.forEach(function (h) {
      if (!(n(h.price) > 0)) add("holding", h.id, h.name + ": sin cotización", "Indica la cotización actual para valorar la posición.");
      else if (!h.quotedAt || days(h.quotedAt, today) > 30) add("holding", h.id, h.name + ": cotización antigua", "Última fecha: " + (h.quotedAt || "sin fecha") + ".");
      if (n(h.annualDividendPerShare) > 0 && !(h.paymentMonths || []).length) add("holding", h.id, h.name + ": sin meses de pago", "Indica los meses habituales para prever los cobros.");
      if (n(h.shares) > 0 && !(n(h.costEur) > 0)) add("holding", h.id, h.name + ": coste sin indicar", "Sin coste no se calcula la plusvalía.");
      var weight = total > 0 ? f.value(h) / total * 100 : 0;
      if (n(h.targetWeight) > 0 && Math.abs(weight - n(h.targetWeight)) > 5) add("holding", h.id, h.name + ": lejos del peso objetivo", "Peso " + weight.toFixed(1) + " % frente a objetivo " + n(h.targetWeight) + " %.");
    });
    state.dividends.forEach(function (d) {
      if (d.status !== "actual" && String(d.date) < String(today)) add("dividend", d.id, (d.company || d.ticker || "Dividendo") + ": cobro sin confirmar", "Fecha " + d.date + "; márcalo como cobrado o corrígelo.");
    });
    return out;
  }
  // Splits a budget towards the target weights of the included holdings, never beyond their gap to the target.
  function allocationScenario(state, budget, excluded) {
    var f = module("finance"), total = 0, gaps = 0; budget = n(budget); excluded = excluded || [];
    state.holdings.forEach(function (h) { total += f.value(h); });
    var rows = state.holdings.map(function (h) {
      var out = excluded.indexOf(h.id) >= 0, value = f.value(h), target = n(h.targetWeight);
      var gap = out ? 0 : Math.max(0, (total + budget) * target / 100 - value); gaps += gap;
      return { id: h.id, name: h.name, ticker: h.ticker, weight: total > 0 ? value / total * 100 : 0, target: target, gap: gap, unit: n(h.price) * n(h.fxToEur), excluded: out };
    });
    var scale = gaps > budget ? budget / gaps : 1, assigned = 0;
    rows.forEach(function (r) { r.allocation = r.gap * scale; assigned += r.allocation; r.equivalentShares = r.unit > 0 ? Math.round(r.allocation / r.unit * 100) / 100 : 0; delete r.gap; delete r.unit; });
    return { budget: budget, assigned: assigned, unassigned: budget - assigned, rows: rows };
  }
  function applyReferenceRates(state, rates, currencies) {
    var next = copy(state), values = rates.rates || rates;
    next.holdings.forEach(function (h) {
      if (currencies.indexOf(h.currency) >= 0 && n(values[h.currency]) > 0) { h.fxToEur = n(values[h.currency]); h.fxUpdatedAt = rates.date || null; }
      var dc = h.dividendCurrency || h.currency;
      if (currencies.indexOf(dc) >= 0 && n(values[dc]) > 0) h.dividendFxToEur = n(values[dc]);
    });
    return next;
  }
  // Prices file (ticker or ISIN, price, currency, fxToEur, quotedAt): the changes it makes, not saved.
  function previewValuations(text, state, today, title) {
    var imp = module("imports"), table = imp.table(text), next = copy(state), out = { changes: [], rows: [], skipped: 0, duplicates: 0, errors: 0, warnings: [], state: next };
    var head = table[0] || [], seen = {};
    function col(name) { return head.map(function (x) { return String(x).trim().toLowerCase(); }).indexOf(name.toLowerCase()); }
    if (col("ticker") < 0 && col("isin") < 0) throw new Error("El archivo necesita una columna ticker o isin");
    if (col("price") < 0) throw new Error("El archivo necesita una columna price");
    table.slice(1).forEach(function (cells, i) {
      function get(name) { var c = col(name); return c >= 0 && cells[c] != null ? String(cells[c]).trim() : ""; }
      var line = i + 2, key = (get("ticker") || get("isin")).toUpperCase(), row = { line: line, company: key };
      var h = next.holdings.filter(function (x) { return String(x.ticker).toUpperCase() === key || (x.isin && String(x.isin).toUpperCase() === key); })[0];
      if (!key) return;
      if (!h) { out.skipped++; row.status = "omitida"; row.message = "No está en tu cartera"; out.rows.push(row); return; }
      if (seen[h.id]) { out.duplicates++; row.status = "duplicada"; row.message = "Empresa repetida en el archivo"; out.rows.push(row); return; }
      seen[h.id] = true; row.company = h.name;
      var price = imp.parseSpanishNumber(get("price")), fx = get("fxToEur") ? imp.parseSpanishNumber(get("fxToEur")) : n(h.fxToEur), date = get("quotedAt") || today;
      if (!(price > 0) || !(fx > 0) || !/^\d{4}-\d{2}-\d{2}/.test(date)) { out.errors++; row.status = "error"; row.message = "Precio, cambio o fecha no válidos"; out.rows.push(row); return; }
      if (get("currency") && get("currency").toUpperCase() !== String(h.currency).toUpperCase()) out.warnings.push(h.name + ": la divisa del archivo (" + get("currency") + ") no coincide con la de la posición (" + h.currency + ")");
      out.changes.push({ id: h.id, name: h.name, oldPrice: n(h.price), price: price, oldFx: n(h.fxToEur), fx: fx });
      h.price = price; h.fxToEur = fx; h.quotedAt = date; h.priceSource = title;
      row.status = "actualizada"; row.message = "Precio " + price; out.rows.push(row);
    });
    return out;
  }
  return { applyTransaction: applyTransaction, undoTransaction: undoTransaction, undoTransactionReason: undoTransactionReason, incomeByCompany: incomeByCompany,
    reviewPortfolio: reviewPortfolio, allocationScenario: allocationScenario, applyReferenceRates: applyReferenceRates, previewValuations: previewValuations };
})();
