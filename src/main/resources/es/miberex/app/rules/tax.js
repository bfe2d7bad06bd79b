// Tax figures of dividends: the year's recorded receipts, one dividend's withholdings and its final Spanish taxation.
(function () {
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  function cents(x) { return Math.round(x * 100) / 100; }
  // Received dividends of the year, their totals, and those whose net does not match gross less withholdings and fees.
  function annualTaxRecords(state, year) {
    var out = { records: [], unreconciled: [], gross: 0, origin: 0, destination: 0, fees: 0, net: 0, count: 0 };
    state.dividends.filter(function (d) { return d.status === "actual" && String(d.date).indexOf(year + "-") === 0; })
      .sort(function (a, b) { return String(a.date) < String(b.date) ? -1 : String(a.date) > String(b.date) ? 1 : 0; }).forEach(function (d) {
        var r = { id: d.id, company: d.company, ticker: d.ticker, date: d.date, grossEur: n(d.grossEur), originTaxEur: n(d.originTaxEur), destinationTaxEur: n(d.destinationTaxEur), feesEur: n(d.feesEur), netEur: n(d.netEur) };
        out.records.push(r); out.count++;
        out.gross += r.grossEur; out.origin += r.originTaxEur; out.destination += r.destinationTaxEur; out.fees += r.feesEur; out.net += r.netEur;
        if (Math.abs(r.grossEur - r.originTaxEur - r.destinationTaxEur - r.feesEur - r.netEur) > 0.01) out.unreconciled.push(r);
      });
    return out;
  }
  // One dividend in euros: origin withholding on the gross, destination on the gross or on what origin left.
  function dividendTax(input) {
    var gross = n(input.grossNative) * n(input.fxToEur), origin = gross * n(input.originRate) / 100;
    var destination = (input.destinationBase === "gross" ? gross : gross - origin) * n(input.destinationRate) / 100;
    return { grossEur: cents(gross), originEur: cents(origin), destinationEur: cents(destination), feesEur: n(input.feesEur), netEur: cents(gross - origin - destination - n(input.feesEur)) };
  }
  // Spanish tax at the assumed rate, less the credit for foreign tax (capped by the treaty, the limit and that tax) and what was withheld here.
  function finalDividendTax(input) {
    var gross = n(input.grossEur), spanish = gross * n(input.effectiveTaxRate) / 100;
    var credit = Math.max(0, Math.min(n(input.originEur), gross * n(input.treatyMaxRate) / 100, n(input.foreignCreditLimitEur), spanish));
    var settlement = spanish - credit - n(input.destinationEur);
    return { spanishTax: cents(spanish), credit: cents(credit), foreignExcess: cents(n(input.originEur) - credit), spanishSettlement: cents(settlement),
      netAfterFinalTax: cents(gross - n(input.feesEur) - n(input.originEur) - n(input.destinationEur) - settlement) };
  }
  return { annualTaxRecords: annualTaxRecords, dividendTax: dividendTax, finalDividendTax: finalDividendTax };
})();
