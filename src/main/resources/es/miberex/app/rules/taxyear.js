// Spanish income tax year of the dividends: credit for foreign withholding, settlement and monthly averages.
(function () {
  function n(x) { x = Number(x); return isFinite(x) && x > 0 ? x : 0; }
  // Credit for double taxation: the foreign tax paid, at most the treaty rate and the Spanish tax on that income.
  function credit(gross, origin, a) { return Math.min(origin, gross * n(a.treatyRate) / 100, gross * n(a.spanishRate) / 100); }
  function incomeTaxYear(state, a, today) {
    var f = module("finance"), annualNet = 0, gross = 0, withheld = 0, estimated = 0, actual = 0, year = String(today).substring(0, 4);
    state.holdings.forEach(function (h) {
      var g = f.gross(h), origin = g * Math.min(100, n(h.originTaxRate)) / 100;
      annualNet += f.net(h); gross += g; withheld += (g - origin) * Math.min(100, n(h.destinationTaxRate)) / 100;
      estimated += credit(g, origin, a);
    });
    state.dividends.forEach(function (d) { if (d.status === "actual" && String(d.date).indexOf(year + "-") === 0) actual += credit(n(d.grossEur), n(d.originTaxEur), a); });
    if (a.availableCredit != null) { estimated = Math.min(estimated, n(a.availableCredit)); actual = Math.min(actual, n(a.availableCredit)); }
    // Positive: still to pay in Spain; negative: returned.
    var settlement = gross * n(a.spanishRate) / 100 - withheld - estimated;
    return { portfolioAnnualGross: gross, portfolioAnnualNet: annualNet, monthlyNet: annualNet / 12, actualCredit: actual, estimatedCredit: estimated,
      portfolioSettlement: settlement, portfolioAnnualAfterTax: annualNet - settlement, monthlyWithCredit: (annualNet - settlement) / 12 };
  }
  return { incomeTaxYear: incomeTaxYear };
})();
