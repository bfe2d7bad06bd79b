// Channel videos shown in the app. Stand-in list: the channel's real catalogue is not available here.
(function () {
  var ALL = [
    { id: "dQw4w9WgXcQ", title: "Cómo registrar tus dividendos", published: "2025-01-15", category: "Primeros pasos", tickers: [] },
    { id: "9bZkp7q19f0", title: "Fiscalidad de los dividendos extranjeros", published: "2025-03-02", category: "Fiscalidad", tickers: ["NYSE:KO", "NYSE:JNJ", "NYSE:PG"] },
    { id: "kJQP7kiw5Fk", title: "Eléctricas y energéticas españolas", published: "2025-05-20", category: "Empresas", tickers: ["BME:REP", "BME:IBE", "BME:ENG", "BME:NTGY"] },
    { id: "OPf0YbXqDm0", title: "Bancos españoles y dividendo", published: "2025-09-10", category: "Empresas", tickers: ["BME:BBVA", "BME:CABK"] }
  ];
  function videosForHolding(h) { var t = String(h.ticker || "").toUpperCase(); return ALL.filter(function (v) { return v.tickers.indexOf(t) >= 0; }); }
  return { all: ALL, videosForHolding: videosForHolding };
})();
