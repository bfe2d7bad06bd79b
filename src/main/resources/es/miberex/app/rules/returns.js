// Capital return of the current positions, for today (against the previous close) or since inception (against cost).
(function () {
  var finance = module("finance");
  function portfolioReturn(state, period, today) {
    var open = state.holdings.filter(function (h) { return Number(h.shares) > 0; });
    var value = 0, cost = 0, complete = true;
    open.forEach(function (h) { value += finance.value(h); cost += Number(h.costEur) || 0; if (!(Number(h.costEur) > 0)) complete = false; });
    var invested = open.length && complete ? cost : null;
    if (period === "inception") {
      if (invested == null) return { amount: null, percent: null, invested: null, reason: open.length ? "Falta el coste de alguna posición" : "Sin posiciones abiertas" };
      return { amount: value - cost, percent: (value - cost) / cost * 100, invested: cost, reason: "Valor actual " + value.toFixed(2) + " € frente a un coste de " + cost.toFixed(2) + " €" };
    }
    var before = 0, missing = 0;
    open.forEach(function (h) { var ref = h.dailyReference; if (ref && Number(ref.previousClose) > 0) before += Number(h.shares) * Number(ref.previousClose) * (Number(ref.previousFxToEur) || Number(h.fxToEur) || 1); else missing++; });
    if (!open.length || missing || before <= 0) return { amount: null, percent: null, invested: invested, reason: "Sin cierre anterior en las cotizaciones guardadas" };
    return { amount: value - before, percent: (value - before) / before * 100, invested: invested, reason: "Frente al cierre anterior de " + open.length + " posiciones" };
  }
  return { portfolioReturn: portfolioReturn };
})();
