// Received dividends, coupons and asset receipts year by year, with the same stretch of each year up to today's month and day.
(function () {
  function annualHistory(state, today) {
    var years = {}, md = String(today).substring(5, 10), receipts = module("advanced").advancedData(state).receipts.map(function (r) {
      return { status: "actual", date: r.date, grossEur: r.grossEur, netEur: r.netEur, destinationTaxEur: r.withholdingEur, feesEur: r.feesEur };
    });
    state.dividends.concat(receipts).forEach(function (d) {
      if (d.status !== "actual") return;
      var y = Number(String(d.date).substring(0, 4)), r = years[y];
      if (!r) r = years[y] = { year: y, count: 0, gross: 0, net: 0, origin: 0, destination: 0, fees: 0, ytd: 0, firstDate: d.date, lastDate: d.date };
      r.count++; r.gross += Number(d.grossEur) || 0; r.net += Number(d.netEur) || 0; r.origin += Number(d.originTaxEur) || 0;
      r.destination += Number(d.destinationTaxEur) || 0; r.fees += Number(d.feesEur) || 0;
      if (String(d.date).substring(5, 10) <= md) r.ytd += Number(d.netEur) || 0;
      if (d.date < r.firstDate) r.firstDate = d.date; if (d.date > r.lastDate) r.lastDate = d.date;
    });
    return Object.keys(years).sort().map(function (y) { return years[y]; });
  }
  return { annualHistory: annualHistory };
})();
