// Accounts (brokers) of the portfolio: the principal one plus state.accounts, positions per account and per company.
(function () {
  function accountOf(h) { return h.accountId ? h.accountId : "principal"; }
  function portfolioAccounts(state) {
    var list = [{ id: "principal", name: "Cartera principal", broker: "" }];
    (state.accounts || []).forEach(function (a) { if (a.id !== "principal") list.push({ id: a.id, name: a.name, broker: a.broker || "" }); });
    return list;
  }
  // One entry per company identity (ISIN, else ticker) with every position that holds it.
  function consolidatedPositions(state) {
    var groups = {}, order = [];
    state.holdings.forEach(function (h) {
      var identity = String(h.isin || h.ticker || h.id).toUpperCase();
      if (!groups[identity]) { groups[identity] = { identity: identity, name: h.name, positions: [], accountIds: {} }; order.push(identity); }
      groups[identity].positions.push(h); groups[identity].accountIds[accountOf(h)] = true;
    });
    return order.map(function (key) { var g = groups[key]; return { identity: g.identity, name: g.name, accounts: Object.keys(g.accountIds).length, positions: g.positions }; });
  }
  function accountPortfolio(state, id) {
    var copy = JSON.parse(JSON.stringify(state)), kept = {};
    copy.holdings = copy.holdings.filter(function (h) { if (accountOf(h) === id) { kept[h.id] = h; return true; } return false; });
    copy.dividends = copy.dividends.filter(function (d) { return d.holdingId ? kept[d.holdingId] : copy.holdings.some(function (h) { return module("finance").belongs(d, h); }); });
    copy.transactions = copy.transactions.filter(function (t) { return kept[t.holdingId]; });
    return copy;
  }
  return { portfolioAccounts: portfolioAccounts, consolidatedPositions: consolidatedPositions, accountPortfolio: accountPortfolio };
})();
