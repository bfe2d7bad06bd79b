// Empty CSV templates for importing, and the transaction fields offered in the column mapping with their labels.
(function () {
  var csv = module("csv");
  return {
    holdings: csv.rows(csv.COLUMNS.holdings, []),
    dividends: csv.rows(csv.COLUMNS.dividends, []),
    transactions: csv.rows(csv.COLUMNS.transactions, []),
    fields: csv.COLUMNS.transactions,
    labels: { date: "Fecha", ticker: "Ticker o ISIN", company: "Empresa", type: "Tipo (compra o venta)", shares: "Acciones", price: "Precio por acción",
      currency: "Divisa", fxToEur: "Euros por unidad de divisa", totalEur: "Importe total (€)", feesEur: "Comisiones (€)", note: "Nota" }
  };
})();
