// Data of the advanced tools kept in state.advanced: other assets, lots, series, valuations, flows and receipts; and their figures.
(function () {
  var LISTS = ["assets", "openingLots", "dividendSeries", "valuations", "flows", "receipts", "alertBaseline", "corporateActions"];
  function copy(x) { return JSON.parse(JSON.stringify(x)); }
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  function advancedData(state) {
    var data = copy(state.advanced || {});
    LISTS.forEach(function (k) { if (!Array.isArray(data[k])) data[k] = []; });
    return data;
  }
  // The state with the given keys of its advanced data replaced.
  function withAdvanced(state, patch) {
    var next = copy(state), data = advancedData(state);
    Object.keys(patch).forEach(function (k) { data[k] = patch[k]; });
    next.advanced = data;
    return next;
  }
  // A buy paid with a received dividend; the receipt stays as it is, so the income is not counted twice.
  function reinvestDividend(state, dividendId, shares, amount, fee, date) {
    var d = state.dividends.filter(function (x) { return x.id === dividendId; })[0];
    if (!d || d.status !== "actual" || !d.holdingId) throw new Error("Elige un cobro real de una empresa de tu cartera");
    if (state.transactions.some(function (t) { return t.reinvestedFrom === dividendId; })) throw new Error("Este cobro ya se ha reinvertido");
    if (!(n(amount) > 0)) throw new Error("Indica el importe reinvertido");
    return module("management").applyTransaction(state, { id: "reinv-" + dividendId, holdingId: d.holdingId, date: date, type: "buy", shares: n(shares), totalEur: n(amount), feesEur: n(fee),
      note: "Reinversión del cobro del " + d.date, reinvestedFrom: dividendId });
  }
  function years(from, to) { return (Date.parse(to) - Date.parse(from)) / 31557600000; }
  // XIRR from the first valuation (as money put in), the flows and the last valuation; TWR chaining the periods between valuations.
  function performance(state) {
    var data = advancedData(state), vals = data.valuations.slice().sort(function (a, b) { return a.date < b.date ? -1 : 1; }), flows = data.flows;
    if (vals.length < 2) return { xirr: null, twr: null, reason: "Registra al menos dos valoraciones para calcular la rentabilidad" };
    var first = vals[0], last = vals[vals.length - 1], cash = [{ date: first.date, amount: -n(first.value) }];
    flows.forEach(function (f) { if (f.date > first.date && f.date <= last.date) cash.push({ date: f.date, amount: n(f.amount) }); });
    cash.push({ date: last.date, amount: n(last.value) });
    function npv(r) { var s = 0; cash.forEach(function (c) { s += c.amount / Math.pow(1 + r, years(first.date, c.date)); }); return s; }
    var low = -0.9999, high = 10, xirr = null;
    if (npv(low) * npv(high) < 0) { for (var i = 0; i < 200; i++) { var mid = (low + high) / 2; if (npv(low) * npv(mid) <= 0) high = mid; else low = mid; } xirr = (low + high) / 2 * 100; }
    var growth = 1;
    for (var k = 1; k < vals.length; k++) {
      var put = 0; flows.forEach(function (f) { if (f.date > vals[k - 1].date && f.date <= vals[k].date) put -= n(f.amount); });
      if (!(n(vals[k - 1].value) > 0)) return { xirr: xirr, twr: null, reason: "Una valoración es cero; no se puede encadenar la TWR" };
      growth *= (n(vals[k].value) - put) / n(vals[k - 1].value);
    }
    return { xirr: xirr, twr: (growth - 1) * 100, reason: xirr == null ? "Los flujos no permiten calcular la XIRR" : "Desde " + first.date + " hasta " + last.date + " con " + (cash.length - 2) + " flujos externos" };
  }
  // Received, announced and estimated net for the coming months, starting with the current one.
  function forecastMonths(state, months, today) {
    var f = module("finance"), year = Number(String(today).substring(0, 4)), month = Number(String(today).substring(5, 7)), byYear = {}, out = [];
    for (var i = 0; i < months; i++) {
      var m = (month - 1 + i) % 12 + 1, y = year + Math.floor((month - 1 + i) / 12);
      if (!byYear[y]) byYear[y] = f.monthlyIncome(state, y, today);
      var row = byYear[y][m - 1];
      out.push({ month: row.month, label: row.label + " " + y, actual: row.actual, confirmed: row.confirmed, forecast: row.forecast });
    }
    return out;
  }
  // Value, result and yearly income of an ETF, fund, bond or cash asset, in euros.
  function assetMetrics(asset) {
    var value = n(asset.valueNative) * n(asset.fxToEur), income = value * n(asset.rate) / 100;
    return { valueEur: value, gainEur: value - n(asset.costEur), annualIncomeEur: income, annualNetIncomeEur: income * (1 - n(asset.taxRate) / 100) };
  }
  // A split multiplies the shares and divides the per-share figures, cost unchanged; a transfer moves the whole position to another account.
  function applyCorporateAction(state, action) {
    var next = copy(state), h = next.holdings.filter(function (x) { return x.id === action.holdingId; })[0];
    if (!h) throw new Error("La empresa no existe");
    if (!/^\d{4}-\d{2}-\d{2}$/.test(String(action.date))) throw new Error("Indica la fecha AAAA-MM-DD");
    if (action.kind === "split") {
      var r = n(action.ratio);
      if (!(r > 0)) throw new Error("Indica una proporción mayor que cero");
      h.shares = n(h.shares) * r; h.price = n(h.price) / r; h.annualDividendPerShare = n(h.annualDividendPerShare) / r;
      if (h.buyBelow != null) h.buyBelow = n(h.buyBelow) / r;
      (h.dividendSchedule || []).forEach(function (e) { e.amountPerShare = n(e.amountPerShare) / r; });
    } else h.accountId = action.targetAccount;
    return withAdvanced(next, { corporateActions: advancedData(next).corporateActions.concat([copy(action)]) });
  }
  return { advancedData: advancedData, withAdvanced: withAdvanced, reinvestDividend: reinvestDividend, performance: performance, forecastMonths: forecastMonths, assetMetrics: assetMetrics, applyCorporateAction: applyCorporateAction };
})();
