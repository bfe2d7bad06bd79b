// Merges what the market service answered (quotes, rates, announcements, coverage) into the portfolio, with a record of the update.
(function () {
  function n(x) { x = Number(x); return isFinite(x) ? x : 0; }
  function mergeMarketData(state, batch, today) {
    var next = JSON.parse(JSON.stringify(state)), f = module("finance"), old = state.marketSync || {}, warnings = [], updated = 0, fromQuote = {};
    var byId = {}; next.holdings.forEach(function (h) { byId[h.id] = h; });
    (batch.quotes || []).forEach(function (q) {
      var h = byId[q.holdingId];
      if (!h || !(n(q.price) > 0)) return;
      if (q.currency && String(q.currency).toUpperCase() !== String(h.currency).toUpperCase()) { warnings.push(h.name + ": cotización en " + q.currency + " y posición en " + h.currency + "; no se aplica"); return; }
      h.price = n(q.price); h.quotedAt = q.quotedAt || batch.completedAt; h.priceSource = q.source || "Servicio de mercado";
      if (q.dailyReference != null) h.dailyReference = q.dailyReference;
      if (n(q.fxToEur) > 0) { h.fxToEur = n(q.fxToEur); h.fxQuotedAt = q.fxQuotedAt || h.quotedAt; h.fxSource = q.fxSource || h.priceSource; fromQuote[h.id] = true; }
      updated++;
    });
    var rates = batch.rates && (batch.rates.rates || batch.rates);
    if (rates) next.holdings.forEach(function (h) {
      if (h.currency !== "EUR" && !fromQuote[h.id] && n(rates[h.currency]) > 0) { h.fxToEur = n(rates[h.currency]); h.fxQuotedAt = batch.rates.date || today; h.fxSource = batch.rates.source || "Cambios de referencia"; }
      var dc = h.dividendCurrency;
      if (dc && dc !== "EUR" && n(rates[dc]) > 0) { h.dividendFxToEur = n(rates[dc]); h.dividendFxQuotedAt = batch.rates.date || today; }
    });
    (batch.coverage || []).forEach(function (c) {
      ["prices", "dividends"].forEach(function (k) { if (c[k] && c[k] !== "ok" && c[k] !== "skipped") warnings.push((c.ticker || c.holdingId) + ": " + (c.message || k + " " + c[k])); });
    });
    // Announcements are kept once per company and ex-date; a future payment becomes a confirmed receipt unless one is recorded that month.
    var announcements = (old.announcementHistory || []).slice(), keys = announcements.map(function (a) { return a.holdingId + ":" + a.exDate; });
    (batch.announcements || []).forEach(function (a) {
      var h = byId[a.holdingId], key = a.holdingId + ":" + a.exDate;
      if (!h || keys.indexOf(key) >= 0) return;
      var item = JSON.parse(JSON.stringify(a)); item.company = h.name; item.observedAt = today; announcements.push(item); keys.push(key);
      var pay = String(a.paymentDate || "");
      if (pay >= today && /^\d{4}-\d{2}-\d{2}$/.test(pay) && !next.dividends.some(function (d) { return f.belongs(d, h) && String(d.date).substring(0, 7) === pay.substring(0, 7); })) {
        var gross = n(a.amount) * n(h.shares) * (n(a.fxToEur) || (a.currency && a.currency !== h.currency ? 0 : n(h.dividendFxToEur) || n(h.fxToEur)));
        if (gross > 0) {
          var origin = gross * n(h.originTaxRate) / 100, dest = (gross - origin) * n(h.destinationTaxRate) / 100;
          next.dividends.push({ id: "ann-" + key, holdingId: h.id, ticker: h.ticker, company: h.name, date: pay, status: "confirmed", grossEur: gross, originTaxEur: origin, destinationTaxEur: dest,
            feesEur: 0, netEur: Math.round((gross - origin - dest) * 100) / 100, source: "Anuncio observado · " + (a.source || "servicio de mercado") });
        } else warnings.push(h.name + ": anuncio en " + a.currency + " sin cambio a EUR; revísalo a mano");
      }
    });
    var history = (old.paymentHistory || []).slice();
    (batch.paymentHistory || []).forEach(function (p) { if (!history.some(function (x) { return x.holdingId === p.holdingId && x.date === p.date; })) history.push(p); });
    next.marketSync = { startedAt: batch.startedAt, completedAt: batch.completedAt, lastQuotesAt: updated ? batch.completedAt : old.lastQuotesAt || null, quotesUpdated: updated,
      warnings: warnings, coverage: batch.coverage || [], announcements: announcements.length, announcementHistory: announcements, paymentHistory: history };
    return next;
  }
  return { mergeMarketData: mergeMarketData };
})();
