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
  // CSV text as rows of cells: optional BOM, ";" or "," separator (the one in the first line), quoted cells,
  // and the quote that exports put before formula-like text taken off again.
  function table(text) {
    var s = String(text || "").replace(/^\uFEFF/, ""), first = s.split(/\r?\n/)[0];
    var sep = first.split(";").length >= first.split(",").length ? ";" : ",", rows = [], row = [], cell = "", quoted = false, wasQuoted = false;
    function end() { if (wasQuoted && /^'[=+@\-\t\r\n]/.test(cell)) cell = cell.substring(1); row.push(cell); cell = ""; wasQuoted = false; }
    for (var i = 0; i < s.length; i++) {
      var ch = s[i];
      if (quoted) { if (ch === '"' && s[i + 1] === '"') { cell += '"'; i++; } else if (ch === '"') quoted = false; else cell += ch; }
      else if (ch === '"') { quoted = true; wasQuoted = true; }
      else if (ch === sep) end();
      else if (ch === "\n" || ch === "\r") { if (ch === "\r" && s[i + 1] === "\n") i++; end(); if (row.some(function (c) { return c.trim(); })) rows.push(row); row = []; }
      else cell += ch;
    }
    end(); if (row.some(function (c) { return c.trim(); })) rows.push(row);
    return rows;
  }
  return { parseSpanishNumber: parseSpanishNumber, table: table };
})();
