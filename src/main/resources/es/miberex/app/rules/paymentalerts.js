// What each expected payment looks like now, and how that differs from the last reviewed picture.
(function () {
  function paymentSignatures(state) {
    var out = [];
    state.holdings.forEach(function (h) {
      if (Number(h.annualDividendPerShare) > 0) out.push({ key: "schedule:" + h.id, company: h.name, date: "meses " + (h.paymentMonths || []).join(","), value: h.annualDividendPerShare + "|" + (h.paymentMonths || []).join(",") });
    });
    state.dividends.forEach(function (d) {
      if (d.status !== "actual") out.push({ key: "payment:" + d.id, company: d.company || d.ticker, date: d.date, value: d.date + "|" + d.status + "|" + d.netEur });
    });
    ((state.marketSync || {}).announcementHistory || []).forEach(function (a) {
      out.push({ key: "announcement:" + a.holdingId + ":" + a.exDate, company: a.company, date: a.paymentDate || a.exDate, value: a.amount + "|" + a.currency + "|" + a.paymentDate });
    });
    return out;
  }
  function paymentChanges(state) {
    var before = {}, now = {}, out = [];
    module("advanced").advancedData(state).alertBaseline.forEach(function (s) { before[s.key] = s; });
    paymentSignatures(state).forEach(function (s) {
      now[s.key] = true;
      if (!before[s.key]) out.push({ company: s.company, date: s.date, kind: "nuevo" });
      else if (before[s.key].value !== s.value) out.push({ company: s.company, date: s.date, kind: "modificado" });
    });
    Object.keys(before).forEach(function (k) { if (!now[k]) out.push({ company: before[k].company, date: before[k].date, kind: "retirado" }); });
    return out;
  }
  return { paymentSignatures: paymentSignatures, paymentChanges: paymentChanges };
})();
