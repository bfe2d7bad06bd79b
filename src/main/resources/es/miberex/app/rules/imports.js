// Reading numbers typed or imported in Spanish ("1.234,5") or plain ("1234.5") form.
(function () {
  // Gives null, not a number, for empty or unreadable text.
  function parseSpanishNumber(text) {
    var s = String(text == null ? "" : text).replace(/[\s€%\u00a0]/g, "");
    if (s.indexOf(",") >= 0) s = s.replace(/\./g, "").replace(",", ".");
    else if (/^-?\d{1,3}(\.\d{3}){2,}$/.test(s)) s = s.replace(/\./g, "");
    if (!/^[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?$/.test(s)) return null;
    return Number(s);
  }
  return { parseSpanishNumber: parseSpanishNumber };
})();
