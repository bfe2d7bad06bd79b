// CSV files of the portfolio: semicolons, decimal commas, every cell quoted, formula-like text guarded.
(function () {
  var COLUMNS = {
    holdings: ["name", "ticker", "isin", "currency", "shares", "costEur", "price", "fxToEur", "quotedAt", "annualDividendPerShare", "originTaxRate", "destinationTaxRate", "paymentMonths", "sector", "country", "accountId"],
    dividends: ["date", "ticker", "company", "status", "grossEur", "originTaxEur", "destinationTaxEur", "feesEur", "netEur", "source"],
    transactions: ["date", "ticker", "company", "type", "shares", "price", "currency", "fxToEur", "totalEur", "feesEur", "note"]
  };
  function cell(value) {
    var text = value == null ? "" : Array.isArray(value) ? value.join(",") : String(value);
    if (typeof value === "number") text = text.replace(".", ",");
    else if (/^[=+@\-\t\r\n]/.test(text.replace(/^ +/, ""))) text = "'" + text;
    return '"' + text.replace(/"/g, '""') + '"';
  }
  function rows(columns, records) {
    return "\uFEFF" + [columns.join(";")].concat(records.map(function (r) { return columns.map(function (c) { return cell(r[c]); }).join(";"); })).join("\r\n") + "\r\n";
  }
  function toCsv(state, kind) {
    if (!COLUMNS[kind]) throw new Error("Tipo de exportación no válido: " + kind);
    return rows(COLUMNS[kind], state[kind]);
  }
  return { COLUMNS: COLUMNS, cell: cell, rows: rows, toCsv: toCsv };
})();
