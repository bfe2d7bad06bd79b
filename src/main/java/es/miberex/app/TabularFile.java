/*
 * Turns an imported file into sheets of CSV text: a CSV file is one sheet as it is, and an XLSX
 * workbook gives one sheet per worksheet, in workbook order, with its cells written as
 * semicolon-separated values (shared and inline strings, numbers and booleans; formulas are not run,
 * their cached values are used).
 */
package es.miberex.app;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class TabularFile {
    static final class Sheet {
        final String name, csv;
        Sheet(String name, String csv) { this.name = name; this.csv = csv; }
    }

    private TabularFile() {}

    static List<Sheet> read(byte[] bytes) throws Exception {
        List<Sheet> sheets = new ArrayList<>();
        if (bytes.length < 2 || bytes[0] != 'P' || bytes[1] != 'K') {
            String text = new String(bytes, StandardCharsets.UTF_8);
            sheets.add(new Sheet("CSV", text.startsWith("\uFEFF") ? text.substring(1) : text));
            return sheets;
        }
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().endsWith(".xml") || entry.getName().endsWith(".rels")) parts.put(entry.getName().replaceFirst("^/", ""), CloudClient.readLimited(new java.io.FilterInputStream(zip) { @Override public void close() { } }, 50_000_000));
        }
        if (!parts.containsKey("xl/workbook.xml")) throw new IOException("El archivo no es un libro XLSX válido");
        List<String> shared = new ArrayList<>();
        if (parts.containsKey("xl/sharedStrings.xml")) {
            NodeList items = xml(parts.get("xl/sharedStrings.xml")).getElementsByTagNameNS("*", "si");
            for (int i = 0; i < items.getLength(); i++) shared.add(texts((Element) items.item(i)));
        }
        Map<String, String> targets = new HashMap<>();
        NodeList relations = xml(parts.get("xl/_rels/workbook.xml.rels")).getElementsByTagNameNS("*", "Relationship");
        for (int i = 0; i < relations.getLength(); i++) {
            Element relation = (Element) relations.item(i);
            String target = relation.getAttribute("Target");
            targets.put(relation.getAttribute("Id"), target.startsWith("/") ? target.substring(1) : "xl/" + target);
        }
        NodeList declared = xml(parts.get("xl/workbook.xml")).getElementsByTagNameNS("*", "sheet");
        for (int i = 0; i < declared.getLength(); i++) {
            Element sheet = (Element) declared.item(i);
            byte[] content = parts.get(targets.get(sheet.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")));
            if (content != null) sheets.add(new Sheet(sheet.getAttribute("name"), csv(xml(content), shared)));
        }
        if (sheets.isEmpty()) throw new IOException("El libro no tiene hojas legibles");
        return sheets;
    }

    private static Document xml(byte[] content) throws Exception {
        if (content == null) throw new IOException("El libro XLSX está incompleto");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
    }

    private static String texts(Element parent) {
        StringBuilder out = new StringBuilder();
        NodeList runs = parent.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < runs.getLength(); i++) out.append(runs.item(i).getTextContent());
        return out.toString();
    }

    private static String csv(Document sheet, List<String> shared) {
        TreeMap<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
        NodeList cells = sheet.getElementsByTagNameNS("*", "c");
        int width = 0, next = 0, lastRow = -1;
        Element lastRowElement = null;
        for (int i = 0; i < cells.getLength(); i++) {
            Element cell = (Element) cells.item(i);
            Element row = (Element) cell.getParentNode();
            if (row != lastRowElement) { lastRow = row.hasAttribute("r") ? Integer.parseInt(row.getAttribute("r")) : lastRow + 1; next = 0; lastRowElement = row; }
            int rowIndex = lastRow;
            int column = next;
            String reference = cell.getAttribute("r").replaceAll("[0-9]", "");
            if (!reference.isEmpty()) { column = 0; for (char letter : reference.toCharArray()) column = column * 26 + letter - 'A' + 1; column--; }
            next = column + 1;
            width = Math.max(width, next);
            String type = cell.getAttribute("t");
            NodeList values = cell.getElementsByTagNameNS("*", "v");
            String value = values.getLength() == 0 ? "" : values.item(0).getTextContent();
            if (type.equals("s") && !value.isEmpty()) value = shared.get(Integer.parseInt(value.trim()));
            else if (type.equals("inlineStr")) value = texts(cell);
            else if (type.equals("b")) value = value.equals("1") ? "TRUE" : "FALSE";
            rows.computeIfAbsent(rowIndex, key -> new TreeMap<>()).put(column, value);
        }
        StringBuilder out = new StringBuilder();
        for (TreeMap<Integer, String> row : rows.values()) {
            for (int column = 0; column < width; column++) {
                if (column > 0) out.append(';');
                String value = row.getOrDefault(column, "");
                out.append(value.matches(".*[;\"\\r\\n].*") || value.contains("\n") ? "\"" + value.replace("\"", "\"\"") + "\"" : value);
            }
            out.append("\r\n");
        }
        return out.toString();
    }
}
