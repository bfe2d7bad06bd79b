// Checks a whole portfolio before it is saved; gives it back unchanged or throws the first problem found.
(function () {
  function validateState(state) {
    if (!state || state.schemaVersion !== 1) throw new Error("Formato de cartera no compatible");
    ["holdings", "dividends", "transactions", "sources", "issues"].forEach(function (k) { if (!Array.isArray(state[k])) throw new Error("Falta la lista " + k); });
    state.holdings.forEach(function (h) {
      if (!String(h.name || "").trim() || !String(h.ticker || "").trim()) throw new Error("Indica nombre y ticker");
      ["shares", "costEur", "price", "fxToEur", "annualDividendPerShare"].forEach(function (k) { var v = Number(h[k]); if (h[k] == null || !isFinite(v) || v < 0) throw new Error("Revisa " + k + " de " + h.name); });
      if (!(Number(h.fxToEur) > 0)) throw new Error("Cambio de divisa no válido en " + h.name);
      ["originTaxRate", "destinationTaxRate"].forEach(function (k) { var v = Number(h[k]); if (!(v >= 0 && v <= 100)) throw new Error("Retención no válida en " + h.name); });
    });
    state.dividends.concat(state.transactions).forEach(function (r) { if (!/^\d{4}-\d{2}-\d{2}$/.test(String(r.date))) throw new Error("Fecha no válida: " + r.date); });
    state.transactions.forEach(function (t) { if (!(Number(t.shares) > 0) || (t.type !== "buy" && t.type !== "sell")) throw new Error("Operación no válida del " + t.date); });
    return state;
  }
  return { validateState: validateState };
})();
