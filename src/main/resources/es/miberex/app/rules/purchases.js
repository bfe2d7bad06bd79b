// Shares that an amount of euros buys at a price, whole or fractional, with the fees inside or on top.
(function () {
  function purchaseByAmount(o) {
    var unit = Number(o.price) * Number(o.fxToEur), fees = Number(o.fees) || 0;
    var available = Number(o.amount) - (o.includesFees ? fees : 0);
    if (!(unit > 0) || !(available > 0)) throw new Error("Indica importe, precio y cambio válidos");
    var shares = o.fractional ? Math.floor(available / unit * 1e6) / 1e6 : Math.floor(available / unit);
    if (shares <= 0) throw new Error("El importe no alcanza para una acción");
    var total = shares * unit;
    return { shares: shares, totalEur: total, feesEur: fees, outflow: total + fees, remaining: Number(o.amount) - total - fees };
  }
  return { purchaseByAmount: purchaseByAmount };
})();
