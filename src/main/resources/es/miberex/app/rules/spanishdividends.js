// Dividends of a Spanish resident: usual withholding at origin, treaty limit for the credit, and the year's projection.
(function () {
  // [usual withholding at origin for individuals, treaty limit that the Spanish credit can take]
  var TREATIES = { "España": [0, 0], "Estados Unidos": [15, 15], "Francia": [12.8, 15], "Reino Unido": [0, 10], "Países Bajos": [15, 15] };
  function originAssumption(country) { var t = TREATIES[String(country || "").trim()]; return t ? t[0] : null; }
  function spanishDividendProjection(state, otherIncome, year) {
    var f = module("finance"), savings = module("savings"), other = Math.max(0, Number(otherIncome) || 0), out = { gross: 0, origin: 0, destination: 0, cash: 0, credit: 0, foreignExcess: 0, unreviewed: 0, rows: [] };
    state.holdings.forEach(function (h) {
      var gross = f.gross(h), origin = gross * Math.min(100, Number(h.originTaxRate) || 0) / 100, destination = (gross - origin) * Math.min(100, Number(h.destinationTaxRate) || 0) / 100;
      var treaty = TREATIES[String(h.country || "").trim()], row = { id: h.id, name: h.name, gross: gross, origin: origin, destination: destination, cash: gross - origin - destination, credit: 0, foreignExcess: 0, reviewed: !!treaty || origin === 0 };
      if (treaty) { row.limit = Math.min(origin, gross * treaty[1] / 100); row.foreignExcess = origin - row.limit; } else if (origin > 0) out.unreviewed++;
      out.rows.push(row);
      ["gross", "origin", "destination", "cash", "foreignExcess"].forEach(function (k) { out[k] += row[k]; });
    });
    // Other savings income fills the lower brackets first; the dividends pay the difference.
    out.spanishTax = savings.spanishSavingsTax(other + out.gross, year).tax - savings.spanishSavingsTax(other, year).tax;
    var average = out.gross > 0 ? out.spanishTax / out.gross : 0;
    out.rows.forEach(function (r) { if (r.limit != null) { r.credit = Math.min(r.limit, r.gross * average); out.credit += r.credit; } delete r.limit; });
    out.settlement = out.spanishTax - out.destination - out.credit;
    out.netAfterTax = out.cash - out.settlement;
    return out;
  }
  return { originAssumption: originAssumption, spanishDividendProjection: spanishDividendProjection };
})();
