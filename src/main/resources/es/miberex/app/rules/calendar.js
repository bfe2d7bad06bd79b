// The year's dividend payments as an iCalendar file: recorded ones by date, forecasts on the first day of their month.
(function () {
  function text(x) { return String(x == null ? "" : x).replace(/\\/g, "\\\\").replace(/;/g, "\\;").replace(/,/g, "\\,").replace(/\r?\n/g, "\\n"); }
  function eur(x) { return (Number(x) || 0).toFixed(2).replace(".", ",") + " €"; }
  function dividendCalendar(state, year, now, options) {
    var f = module("finance"), today = String(now).substring(0, 10), stamp = String(now).replace(/[-:]/g, "").replace(/\.\d+/, "").substring(0, 15) + "Z", events = [];
    state.dividends.forEach(function (d) {
      if (String(d.date).indexOf(year + "-") !== 0 || (d.status === "actual" && !options.includeActual)) return;
      events.push({ uid: "dividend-" + d.id, date: d.date, summary: "Dividendo " + (d.status === "actual" ? "cobrado" : d.status === "confirmed" ? "confirmado" : "previsto") + " · " + (d.company || d.ticker),
        detail: "Neto " + eur(d.netEur) + " · bruto " + eur(d.grossEur) + (d.source ? " · fuente: " + d.source : "") });
    });
    state.holdings.forEach(function (h) {
      (h.paymentMonths || []).forEach(function (m) {
        var key = year + "-" + (m < 10 ? "0" : "") + m;
        if (state.dividends.some(function (d) { return String(d.date).indexOf(key) === 0 && f.belongs(d, h); })) return;
        events.push({ uid: "forecast-" + h.id + "-" + key, date: key + "-01", month: key, summary: "Dividendo previsto en el mes · " + h.name, detail: "Neto estimado " + eur(f.expected(h, m)) + " · fuente: " + (h.source || "datos de la posición") });
      });
    });
    var lines = ["BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//es.miberex.app//Calendario de dividendos//ES", "CALSCALE:GREGORIAN"];
    events.filter(function (e) { return !options.futureOnly || (e.month ? e.month >= today.substring(0, 7) : e.date >= today); })
      .sort(function (a, b) { return a.date < b.date ? -1 : 1; }).forEach(function (e) {
        var day = e.date.replace(/-/g, ""), end = new Date(Date.parse(e.date) + 86400000).toISOString().substring(0, 10).replace(/-/g, "");
        lines.push("BEGIN:VEVENT", "UID:" + e.uid + "@es.miberex.app", "DTSTAMP:" + stamp, "DTSTART;VALUE=DATE:" + day, "DTEND;VALUE=DATE:" + end, "SUMMARY:" + text(e.summary));
        if (options.includeAmounts) lines.push("DESCRIPTION:" + text(e.detail));
        if (options.reminderDaysBefore != null) lines.push("BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:" + text(e.summary), "TRIGGER:-P" + Number(options.reminderDaysBefore) + "D", "END:VALARM");
        lines.push("END:VEVENT");
      });
    lines.push("END:VCALENDAR");
    return lines.join("\r\n") + "\r\n";
  }
  return { dividendCalendar: dividendCalendar };
})();
