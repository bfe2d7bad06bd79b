// Portfolio figures in euros: value, annual dividends, monthly income and weighted yield.
(function () {
  var MONTHS = ["Ene", "Feb", "Mar", "Abr", "May", "Jun", "Jul", "Ago", "Sep", "Oct", "Nov", "Dic"];
  function n(x) { x = Number(x); return isFinite(x) && x > 0 ? x : 0; }
  function rate(x) { return Math.min(100, n(x)) / 100; }
  function fx(h) { return h.dividendFxToEur != null ? n(h.dividendFxToEur) : h.fxToEur != null ? n(h.fxToEur) : 1; }
  function value(h) { return n(h.shares) * n(h.price) * n(h.fxToEur); }
  function gross(h) { return n(h.shares) * n(h.annualDividendPerShare) * fx(h); }
  function net(h) { return gross(h) * (1 - rate(h.originTaxRate)) * (1 - rate(h.destinationTaxRate)); }
  function belongs(d, h) { return d.holdingId ? d.holdingId === h.id : String(d.ticker || "").toUpperCase() === String(h.ticker || "").toUpperCase(); }
  // Expected net of a holding in one month (1-12): its exact schedule, else annual net split over its payment months.
  function expected(h, month) {
    var schedule = h.dividendSchedule || [], amount = 0, found = false;
    schedule.forEach(function (e) { if (e.month === month) { found = true; amount += n(e.amountPerShare) * n(h.shares) * fx(h) * (1 - rate(h.originTaxRate)) * (1 - rate(h.destinationTaxRate)); } });
    if (found) return amount;
    var months = h.paymentMonths || [];
    return months.indexOf(month) >= 0 ? net(h) / months.length : 0;
  }
  function summarize(state, year) {
    var out = { value: 0, cost: 0, annualGross: 0, annualNet: 0, receivedNet: 0, receivedGross: 0, holdings: state.holdings.length };
    state.holdings.forEach(function (h) { out.value += value(h); out.cost += n(h.costEur); out.annualGross += gross(h); out.annualNet += net(h); });
    state.dividends.forEach(function (d) { if (d.status === "actual" && String(d.date).indexOf(year + "-") === 0) { out.receivedNet += Number(d.netEur) || 0; out.receivedGross += Number(d.grossEur) || 0; } });
    out.monthlyNet = out.annualNet / 12;
    return out;
  }
  // Received (coupons and asset receipts too), confirmed and forecast net per month; forecasts only for the current and later months,
  // and only where the holding has no record of its own in that month.
  function monthlyIncome(state, year, today) {
    var current = String(today).substring(0, 7), rows = [], receipts = module("advanced").advancedData(state).receipts;
    for (var m = 1; m <= 12; m++) {
      var key = year + "-" + (m < 10 ? "0" : "") + m, row = { month: key, label: MONTHS[m - 1], actual: 0, confirmed: 0, forecast: 0 };
      state.dividends.forEach(function (d) { if (String(d.date).indexOf(key) === 0) row[d.status === "actual" ? "actual" : d.status === "confirmed" ? "confirmed" : "forecast"] += Number(d.netEur) || 0; });
      receipts.forEach(function (r) { if (String(r.date).indexOf(key) === 0) row.actual += Number(r.netEur) || 0; });
      if (key >= current) state.holdings.forEach(function (h) {
        if (!state.dividends.some(function (d) { return String(d.date).indexOf(key) === 0 && belongs(d, h); })) row.forecast += expected(h, m);
      });
      rows.push(row);
    }
    return rows;
  }
  function weightedDividendYield(state) {
    var total = 0; state.holdings.forEach(function (h) { total += value(h); });
    var gross = null, netSum = null;
    var rows = state.holdings.map(function (h) {
      var v = value(h), weight = total > 0 ? v / total * 100 : 0;
      var gy = v > 0 ? n(h.annualDividendPerShare) * fx(h) / (n(h.price) * n(h.fxToEur)) * 100 : null;
      var ny = gy == null ? null : gy * (1 - rate(h.originTaxRate)) * (1 - rate(h.destinationTaxRate));
      var row = { holding: h, value: v, weight: weight, grossYield: gy, netYield: ny, grossContribution: gy == null ? null : weight * gy / 100, netContribution: ny == null ? null : weight * ny / 100 };
      if (row.grossContribution != null) { gross = (gross || 0) + row.grossContribution; netSum = (netSum || 0) + row.netContribution; }
      return row;
    });
    return { rows: rows, gross: gross, net: netSum, netAt19: gross == null ? null : gross * 0.81 };
  }
  return { value: value, gross: gross, net: net, belongs: belongs, expected: expected, summarize: summarize, monthlyIncome: monthlyIncome, weightedDividendYield: weightedDividendYield };
})();
