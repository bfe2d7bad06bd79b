// Month-by-month projection of capital and dividend income with contributions, reinvestment, growth and inflation.
(function () {
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  // Starting hypotheses from the portfolio and its settings.
  function portfolioProjection(state) {
    var f = module("finance"), s = f.summarize(state, ""), settings = state.settings || {};
    return { initialCapital: s.value, initialAnnualGross: s.annualGross, initialAnnualNet: s.annualNet, monthlyContribution: n(settings.monthlyContribution),
      years: n(settings.years) || 10, reinvestPct: settings.reinvestDividends ? 100 : 0, newGrossYield: s.value > 0 && s.annualGross > 0 ? s.annualGross / s.value * 100 : 4,
      newTaxDrag: s.annualGross > 0 ? (1 - s.annualNet / s.annualGross) * 100 : 19, dividendGrowth: n(settings.annualGrowth), priceGrowth: 0, inflation: 2,
      monthlyTarget: n(settings.monthlyExpenses), scenarioSpread: 2 };
  }
  function simulateProjection(h) {
    var capital = n(h.initialCapital), gross = n(h.initialAnnualGross), net = n(h.initialAnnualNet), years = Math.max(0, Math.round(n(h.years)));
    var price = Math.pow(1 + n(h.priceGrowth) / 100, 1 / 12), growth = Math.pow(1 + n(h.dividendGrowth) / 100, 1 / 12);
    var rows = [], targetMonth = null, year = null;
    function real(month) { return net / 12 / Math.pow(1 + n(h.inflation) / 100, month / 12); }
    for (var month = 1; month <= years * 12; month++) {
      if (!year) year = { year: Math.ceil(month / 12), contributions: 0, reinvested: 0, withdrawn: 0, priceGain: 0, paidGross: 0, paidNet: 0 };
      var paidNet = net / 12, reinvested = paidNet * Math.min(100, Math.max(0, n(h.reinvestPct))) / 100, added = n(h.monthlyContribution) + reinvested;
      year.paidGross += gross / 12; year.paidNet += paidNet; year.reinvested += reinvested; year.withdrawn += paidNet - reinvested; year.contributions += n(h.monthlyContribution);
      capital += added; gross += added * n(h.newGrossYield) / 100; net += added * n(h.newGrossYield) / 100 * (1 - n(h.newTaxDrag) / 100);
      year.priceGain += capital * (price - 1); capital *= price; gross *= growth; net *= growth;
      if (targetMonth == null && n(h.monthlyTarget) > 0 && real(month) >= n(h.monthlyTarget)) targetMonth = month;
      if (month % 12 === 0) { year.capital = capital; year.annualGross = gross; year.annualNet = net; year.monthlyNet = net / 12; year.realMonthlyNet = real(month); rows.push(year); year = null; }
    }
    var end = rows.length ? rows[rows.length - 1] : { year: 0, capital: capital, annualGross: gross, annualNet: net, monthlyNet: net / 12, realMonthlyNet: net / 12 };
    return { rows: rows, final: end, targetMonth: targetMonth };
  }
  // Prudent, base and favourable: price and dividend growth moved down and up by the spread.
  function compareProjections(h) {
    var spread = n(h.scenarioSpread);
    return [["prudente", "Prudente", -spread], ["base", "Base", 0], ["favorable", "Favorable", spread]].map(function (s) {
      var x = JSON.parse(JSON.stringify(h)); x.priceGrowth = n(h.priceGrowth) + s[2]; x.dividendGrowth = n(h.dividendGrowth) + s[2];
      var out = simulateProjection(x); out.id = s[0]; out.name = s[1]; return out;
    });
  }
  return { portfolioProjection: portfolioProjection, simulateProjection: simulateProjection, compareProjections: compareProjections };
})();
