// Figures of one position: value, cost, gain, dividends, weight and yields (null where there is no base).
(function () {
  function positionMetrics(h, total) {
    var f = module("finance"), value = f.value(h), cost = Number(h.costEur) || 0, shares = Number(h.shares) || 0;
    var gross = f.gross(h), net = f.net(h);
    function pct(a, b) { return b > 0 ? a / b * 100 : null; }
    return { value: value, cost: cost, gain: value - cost, gross: gross, net: net, unitCost: shares > 0 ? cost / shares : 0,
      weight: pct(value, Number(total) || 0), gainPct: pct(value - cost, cost), grossYield: pct(gross, value), netYield: pct(net, value),
      grossYoc: pct(gross, cost), netYoc: pct(net, cost) };
  }
  return { positionMetrics: positionMetrics };
})();
