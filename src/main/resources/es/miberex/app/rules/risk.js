// Concentration by sector, country, currency, company value and company income, against personal limits.
(function () {
  var CATEGORIES = ["sector", "country", "currency", "company", "incomeCompany"];
  function riskDistribution(state) {
    var f = module("finance"), out = [];
    CATEGORIES.forEach(function (category) {
      var groups = {}, order = [], total = 0;
      state.holdings.forEach(function (h) {
        var company = category === "company" || category === "incomeCompany", amount = category === "incomeCompany" ? f.net(h) : f.value(h);
        var identity = company ? String(h.isin || h.ticker || h.id).toUpperCase() : String(h[category] || "Sin clasificar");
        if (!groups[identity]) { groups[identity] = { category: category, name: company ? h.name : identity, identity: identity, value: 0 }; order.push(identity); }
        groups[identity].value += amount; total += amount;
      });
      order.forEach(function (k) { var g = groups[k]; g.weight = total > 0 ? g.value / total * 100 : 0; out.push(g); });
    });
    return out;
  }
  // Groups above their category's limit; a limit of 0 or none means no limit.
  function riskAlerts(state, limits) {
    limits = limits || {};
    return riskDistribution(state).filter(function (g) { var l = Number(limits[g.category]) || 0; return l > 0 && g.weight > l; })
      .map(function (g) { return { category: g.category, name: g.name, identity: g.identity, value: g.value, weight: g.weight, limit: Number(limits[g.category]) }; });
  }
  function riskCsv(state, limits) {
    limits = limits || {};
    var rows = riskDistribution(state).map(function (g) { var l = Number(limits[g.category]) || 0; return { category: g.category, name: g.name, value: g.value, weight: g.weight, limit: l, exceeded: l > 0 && g.weight > l ? "sí" : "no" }; });
    return module("csv").rows(["category", "name", "value", "weight", "limit", "exceeded"], rows);
  }
  return { riskDistribution: riskDistribution, riskAlerts: riskAlerts, riskCsv: riskCsv };
})();
