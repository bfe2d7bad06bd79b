// The portfolio as an .xlsx workbook (positions, dividends and operations sheets), as a list of bytes.
(function () {
  function utf8(text) { var s = unescape(encodeURIComponent(text)), out = []; for (var i = 0; i < s.length; i++) out.push(s.charCodeAt(i)); return out; }
  function xml(text) { return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;").replace(/>/g, "&gt;").replace(/"/g, "&quot;").replace(/[\u0000-\u0008\u000b\u000c\u000e-\u001f]/g, ""); }
  function column(i) { var name = ""; for (i++; i > 0; i = Math.floor((i - 1) / 26)) name = String.fromCharCode(65 + (i - 1) % 26) + name; return name; }
  function sheet(columns, records) {
    var rows = [columns].concat(records.map(function (r) { return columns.map(function (c) { return r[c]; }); }));
    return '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main"><sheetData>' + rows.map(function (cells, y) {
      return '<row r="' + (y + 1) + '">' + cells.map(function (v, x) {
        var ref = column(x) + (y + 1);
        if (typeof v === "number" && isFinite(v)) return '<c r="' + ref + '"><v>' + v + "</v></c>";
        return '<c r="' + ref + '" t="inlineStr"><is><t xml:space="preserve">' + xml(v == null ? "" : Array.isArray(v) ? v.join(",") : v) + "</t></is></c>";
      }).join("") + "</row>";
    }).join("") + "</sheetData></worksheet>";
  }
  var CRC = []; for (var k = 0; k < 256; k++) { var c = k; for (var j = 0; j < 8; j++) c = c & 1 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1; CRC.push(c >>> 0); }
  function crc32(bytes) { var c = 0xFFFFFFFF; bytes.forEach(function (b) { c = CRC[(c ^ b) & 255] ^ (c >>> 8); }); return (c ^ 0xFFFFFFFF) >>> 0; }
  function le(value, size) { var out = []; for (var i = 0; i < size; i++) out.push((value >>> (8 * i)) & 255); return out; }
  // A ZIP archive with its files stored uncompressed, which is what the .xlsx container needs.
  function zip(files) {
    var out = [], central = [];
    files.forEach(function (file) {
      var name = utf8(file[0]), data = utf8(file[1]), crc = crc32(data), offset = out.length;
      var common = [20, 0, 0, 8, 0, 0, 0, 0, 0, 0].concat(le(crc, 4), le(data.length, 4), le(data.length, 4), le(name.length, 2), [0, 0]);
      out = out.concat([0x50, 0x4b, 3, 4], common, name, data);
      central = central.concat([0x50, 0x4b, 1, 2, 20, 0], common, [0, 0, 0, 0, 0, 0, 0, 0, 0, 0], le(offset, 4), name);
    });
    return out.concat(central, [0x50, 0x4b, 5, 6, 0, 0, 0, 0], le(files.length, 2), le(files.length, 2), le(central.length, 4), le(out.length, 4), [0, 0]);
  }
  function native(state) {
    var csv = module("csv");
    var sheets = [["Posiciones", csv.COLUMNS.holdings, state.holdings], ["Dividendos", csv.COLUMNS.dividends, state.dividends], ["Movimientos", csv.COLUMNS.transactions, module("transactions").transactionRows(state)]];
    var files = [["[Content_Types].xml", '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="rels" ContentType="application/vnd.openxmlformats-package.relationships+xml"/><Default Extension="xml" ContentType="application/xml"/><Override PartName="/xl/workbook.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml"/>'
        + sheets.map(function (s, i) { return '<Override PartName="/xl/worksheets/sheet' + (i + 1) + '.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml"/>'; }).join("") + "</Types>"],
      ["_rels/.rels", '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships"><Relationship Id="rId1" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument" Target="xl/workbook.xml"/></Relationships>'],
      ["xl/workbook.xml", '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><workbook xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships"><sheets>'
        + sheets.map(function (s, i) { return '<sheet name="' + s[0] + '" sheetId="' + (i + 1) + '" r:id="rId' + (i + 1) + '"/>'; }).join("") + "</sheets></workbook>"],
      ["xl/_rels/workbook.xml.rels", '<?xml version="1.0" encoding="UTF-8" standalone="yes"?><Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">'
        + sheets.map(function (s, i) { return '<Relationship Id="rId' + (i + 1) + '" Type="http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet" Target="worksheets/sheet' + (i + 1) + '.xml"/>'; }).join("") + "</Relationships>"]];
    sheets.forEach(function (s, i) { files.push(["xl/worksheets/sheet" + (i + 1) + ".xml", sheet(s[1], s[2])]); });
    return zip(files);
  }
  return { native: native };
})();
