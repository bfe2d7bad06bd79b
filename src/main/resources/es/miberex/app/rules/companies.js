// Company catalogue for adding positions (the same tickers as NativeCatalog) and its search.
(function () {
  function c(name, ticker, isin, currency, country, sector) { return { name: name, ticker: ticker, isin: isin, currency: currency, country: country, sector: sector }; }
  var US = "Estados Unidos", UK = "Reino Unido";
  var CATALOG = [
    c("Microsoft", "NASDAQ:MSFT", "US5949181045", "USD", US, "Tecnología"),
    c("Meta Platforms", "NASDAQ:META", "US30303M1027", "USD", US, "Tecnología"),
    c("T. Rowe Price", "NASDAQ:TROW", "US74144T1088", "USD", US, "Finanzas"),
    c("Domino's Pizza", "NASDAQ:DPZ", "US25754A2015", "USD", US, "Consumo"),
    c("PepsiCo", "NASDAQ:PEP", "US7134481081", "USD", US, "Consumo básico"),
    c("Johnson & Johnson", "NYSE:JNJ", "US4781601046", "USD", US, "Salud"),
    c("Coca-Cola", "NYSE:KO", "US1912161007", "USD", US, "Consumo básico"),
    c("Procter & Gamble", "NYSE:PG", "US7427181091", "USD", US, "Consumo básico"),
    c("McDonald's", "NYSE:MCD", "US5801351017", "USD", US, "Consumo"),
    c("Realty Income", "NYSE:O", "US7561091049", "USD", US, "Inmobiliario"),
    c("Molson Coors", "NYSE:TAP", "US60871R2094", "USD", US, "Consumo básico"),
    c("United Parcel Service", "NYSE:UPS", "US9113121068", "USD", US, "Industria"),
    c("Hershey", "NYSE:HSY", "US4278661081", "USD", US, "Consumo básico"),
    c("W. P. Carey", "NYSE:WPC", "US92936U1097", "USD", US, "Inmobiliario"),
    c("STAG Industrial", "NYSE:STAG", "US85254J1025", "USD", US, "Inmobiliario"),
    c("Innovative Industrial Properties", "NYSE:IIPR", "US45781V1017", "USD", US, "Inmobiliario"),
    c("LyondellBasell", "NYSE:LYB", "NL0009434992", "USD", "Países Bajos", "Materiales"),
    c("Diageo", "LON:DGE", "GB0002374006", "GBP", UK, "Consumo básico"),
    c("British American Tobacco", "LON:BATS", "GB0002875804", "GBP", UK, "Consumo básico"),
    c("Vodafone", "LON:VOD", "GB00BH4HKS39", "GBP", UK, "Telecomunicaciones"),
    c("Pets at Home", "LON:PETS", "GB00BJ62K685", "GBP", UK, "Consumo"),
    c("LVMH", "EPA:MC", "FR0000121014", "EUR", "Francia", "Consumo"),
    c("L'Oréal", "EPA:OR", "FR0000120321", "EUR", "Francia", "Consumo básico"),
    c("BBVA", "BME:BBVA", "ES0113211835", "EUR", "España", "Finanzas"),
    c("Repsol", "BME:REP", "ES0173516115", "EUR", "España", "Energía"),
    c("Naturgy", "BME:NTGY", "ES0116870314", "EUR", "España", "Utilities"),
    c("Enagás", "BME:ENG", "ES0130960018", "EUR", "España", "Utilities"),
    c("CaixaBank", "BME:CABK", "ES0140609019", "EUR", "España", "Finanzas"),
    c("Logista", "BME:LOG", "ES0105027009", "EUR", "España", "Industria"),
    c("Viscofan", "BME:VIS", "ES0184262212", "EUR", "España", "Consumo básico")
  ];
  function fold(text) { return String(text == null ? "" : text).toLowerCase().normalize("NFD").replace(/[\u0300-\u036f]/g, "").trim(); }
  // Companies whose name, ticker (with or without exchange) or ISIN contains the text; at least two characters.
  function searchCompanies(text) {
    var q = fold(text);
    if (q.length < 2) return [];
    return CATALOG.filter(function (x) { return [x.name, x.ticker, x.isin].some(function (f) { return fold(f).indexOf(q) >= 0; }); });
  }
  return { searchCompanies: searchCompanies };
})();
