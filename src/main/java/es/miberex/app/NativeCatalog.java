/*
 * Resolves an instrument's ISIN: an already well-formed ISIN passed in is kept, otherwise the
 * exchange-prefixed ticker is looked up in a fixed table. The caller must pass a non-null
 * currentIsin, since it is matched before anything else.
 */
package es.miberex.app;

import java.util.Locale;

final class NativeCatalog {
    static String isin(String ticker, String currentIsin) {
        // The pattern accepts two letters, nine letters or digits, then a final digit; no
        // check-digit validation is done, so any string of that shape is returned unchanged.
        if (currentIsin.matches("[A-Z]{2}[A-Z0-9]{9}[0-9]")) return currentIsin;
        // Uppercasing with Locale.ROOT makes the lookup case-insensitive, so "nyse:ko" finds the
        // "NYSE:KO" entry whatever the device locale.
        String key = ticker.toUpperCase(Locale.ROOT);
        switch (key) {
            case "NASDAQ:MSFT": return "US5949181045";
            case "NASDAQ:META": return "US30303M1027";
            case "NASDAQ:TROW": return "US74144T1088";
            case "NASDAQ:DPZ": return "US25754A2015";
            case "NASDAQ:PEP": return "US7134481081";
            case "NYSE:JNJ": return "US4781601046";
            case "NYSE:KO": return "US1912161007";
            case "NYSE:PG": return "US7427181091";
            case "NYSE:MCD": return "US5801351017";
            case "NYSE:O": return "US7561091049";
            case "NYSE:TAP": return "US60871R2094";
            case "NYSE:UPS": return "US9113121068";
            case "NYSE:HSY": return "US4278661081";
            case "NYSE:WPC": return "US92936U1097";
            case "NYSE:STAG": return "US85254J1025";
            case "NYSE:IIPR": return "US45781V1017";
            case "NYSE:LYB": return "NL0009434992";
            case "LON:DGE": return "GB0002374006";
            case "LON:BATS": return "GB0002875804";
            case "LON:VOD": return "GB00BH4HKS39";
            case "LON:PETS": return "GB00BJ62K685";
            case "EPA:MC": return "FR0000121014";
            case "EPA:OR": return "FR0000120321";
            case "BME:BBVA": return "ES0113211835";
            case "BME:REP": return "ES0173516115";
            case "BME:NTGY": return "ES0116870314";
            case "BME:ENG": return "ES0130960018";
            case "BME:CABK": return "ES0140609019";
            case "BME:LOG": return "ES0105027009";
            case "BME:VIS": return "ES0184262212";
            // Tickers without an entry give null, which callers must handle.
            default: return null;
        }
    }
}
