// Spanish savings tax scale (state plus regional share, territorio común) by brackets; a later year takes the latest one known.
(function () {
  var SCALE = [[0, 19], [6000, 21], [50000, 23], [200000, 27], [300000, 30]];
  var YEARS = { 2025: SCALE, 2026: SCALE };
  function spanishSavingsTax(base, year) {
    var scale = YEARS[Object.keys(YEARS).filter(function (y) { return Number(y) <= year; }).pop()]; if (!scale) throw new Error("Escala del ahorro no disponible para " + year);
    base = Math.max(0, Number(base) || 0);
    var tax = 0, rows = scale.map(function (b, i) {
      var to = i + 1 < scale.length ? scale[i + 1][0] : Infinity, taxable = Math.max(0, Math.min(base, to) - b[0]), part = taxable * b[1] / 100;
      tax += part; return { from: b[0], to: isFinite(to) ? to : null, rate: b[1], taxable: taxable, tax: part };
    });
    return { base: base, year: year, tax: tax, effectiveRate: base > 0 ? tax / base * 100 : 0, rows: rows };
  }
  return { spanishSavingsTax: spanishSavingsTax };
})();
