// Results of sales by first in, first out, from the documented opening lots, the buys and sells and the recorded splits.
(function () {
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  function fifoReport(state) {
    var lotsByHolding = {}, data = module("advanced").advancedData(state);
    data.openingLots.forEach(function (l) { (lotsByHolding[l.holdingId] = lotsByHolding[l.holdingId] || []).push(l); });
    return state.holdings.map(function (h) {
      var deals = state.transactions.filter(function (t) { return t.holdingId === h.id; }).sort(function (a, b) { return a.date < b.date ? -1 : a.date > b.date ? 1 : 0; });
      var lots = (lotsByHolding[h.id] || []).slice().sort(function (a, b) { return a.date < b.date ? -1 : 1; }).map(function (l) { return { date: l.date, shares: n(l.shares), cost: n(l.costEur) }; });
      var splits = data.corporateActions.filter(function (a) { return a.kind === "split" && a.holdingId === h.id; }).sort(function (a, b) { return a.date < b.date ? -1 : 1; });
      // Splits up to a date multiply the shares of the lots bought before them, cost unchanged; operations of a split's day come after it.
      function split(until) { while (splits.length && (until == null || splits[0].date <= until)) { var s = splits.shift(); lots.forEach(function (l) { if (!(l.date >= s.date)) l.shares *= n(s.ratio); }); } }
      split(deals.length ? deals[0].date : null);
      // The balance held before the first recorded operation, which the opening lots must account for.
      var opening = deals.length ? n(deals[0].sharesBefore) : n(h.shares), documented = 0, warnings = [], realized = 0;
      lots.forEach(function (l) { documented += l.shares; });
      if (Math.abs(documented - opening) > 1e-6) warnings.push("los lotes iniciales suman " + documented + " acciones y el saldo inicial es " + opening);
      deals.forEach(function (t) {
        var shares = n(t.shares);
        split(t.date);
        if (t.type !== "sell") { lots.push({ date: t.date, shares: shares, cost: n(t.totalEur) + n(t.feesEur) }); return; }
        var removed = 0;
        while (shares > 1e-9 && lots.length) {
          var lot = lots[0], take = Math.min(lot.shares, shares), part = lot.shares > 0 ? lot.cost * take / lot.shares : 0;
          removed += part; lot.cost -= part; lot.shares -= take; shares -= take;
          if (lot.shares <= 1e-9) lots.shift();
        }
        if (shares > 1e-9) warnings.push("la venta del " + t.date + " supera los lotes documentados");
        realized += n(t.totalEur) - n(t.feesEur) - removed;
      });
      var remaining = 0; lots.forEach(function (l) { remaining += l.cost; });
      return { id: h.id, name: h.name, complete: !warnings.length, realized: realized, remainingCost: remaining, warnings: warnings.join("; ") };
    });
  }
  return { fifoReport: fifoReport };
})();
