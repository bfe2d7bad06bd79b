// A purchase tried on a copy of the portfolio: position, average cost, extra income by month and concentration after it.
(function () {
  function simulatePurchase(state, input, year, today) {
    var f = module("finance"), h = state.holdings.filter(function (x) { return x.id === input.holdingId; })[0];
    if (!h) throw new Error("Elige una empresa de tu cartera");
    var unit = Number(input.price) * Number(input.fxToEur), fees = Number(input.feesEur) || 0, purchase;
    if (input.mode === "budget") purchase = module("purchases").purchaseByAmount({ amount: input.amount, fees: fees, price: input.price, fxToEur: input.fxToEur, fractional: input.fractional, includesFees: true });
    else {
      var shares = Number(input.shares);
      if (!(shares > 0) || !(unit > 0)) throw new Error("Indica acciones, precio y cambio válidos");
      purchase = { shares: shares, totalEur: shares * unit, feesEur: fees, outflow: shares * unit + fees, remaining: 0 };
    }
    var after = module("management").applyTransaction(state, { id: "simulacion", holdingId: h.id, date: today, type: "buy", shares: purchase.shares, totalEur: purchase.totalEur, feesEur: fees });
    var h2 = after.holdings.filter(function (x) { return x.id === h.id; })[0];
    var before = f.monthlyIncome(state, year, today), later = f.monthlyIncome(after, year, today);
    var months = before.map(function (m, i) { var a = m.actual + m.confirmed + m.forecast, b = later[i].actual + later[i].confirmed + later[i].forecast; return { month: m.month, before: a, after: b, additional: b - a }; });
    var limits = (state.settings || {}).riskLimits || {};
    return { purchase: purchase, afterShares: h2.shares, averageBefore: h.shares > 0 ? h.costEur / h.shares : 0, averageAfter: h2.shares > 0 ? h2.costEur / h2.shares : 0,
      additionalGross: f.gross(h2) - f.gross(h), additionalNet: f.net(h2) - f.net(h), monthlyNetAfter: f.summarize(after, year).monthlyNet,
      months: months, concentrationAlerts: module("risk").riskAlerts(after, limits) };
  }
  return { simulatePurchase: simulatePurchase };
})();
