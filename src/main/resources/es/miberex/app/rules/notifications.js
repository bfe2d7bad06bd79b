// Notices of the portfolio: newly observed announcements, ex-dates and confirmed payments within a week, by preference, unread ones only.
(function () {
  function inDays(date, today, days) { var d = (Date.parse(date) - Date.parse(today)) / 86400000; return d >= 0 && d <= days; }
  function portfolioNotifications(state, today) {
    var settings = state.settings || {}, prefs = settings.notifications || {}, read = settings.readNoticeIds || [], out = [];
    function add(kind, id, company, date, detail) { if (prefs[kind] !== false && read.indexOf(id) < 0) out.push({ id: id, kind: kind, company: company, date: date, detail: detail }); }
    ((state.marketSync || {}).announcementHistory || []).forEach(function (a) {
      var key = a.holdingId + ":" + a.exDate;
      add("announcement", "announcement:" + key, a.company, a.observedAt, "Dividendo anunciado de " + a.amount + " " + (a.currency || "") + " por acción · ex " + a.exDate + " · pago " + (a.paymentDate || "sin fecha"));
      if (inDays(a.exDate, today, 7)) add("exDate", "exDate:" + key, a.company, a.exDate, "Fecha ex-dividendo: compra antes para cobrar este dividendo");
    });
    state.dividends.forEach(function (d) {
      if (d.status === "confirmed" && inDays(d.date, today, 7)) add("payment", "payment:" + d.id, d.company || d.ticker, d.date, "Pago confirmado · neto " + (Number(d.netEur) || 0).toFixed(2).replace(".", ",") + " €");
    });
    return out.sort(function (a, b) { return String(a.date) < String(b.date) ? -1 : 1; });
  }
  return { portfolioNotifications: portfolioNotifications };
})();
