/*
 * Maps a base key to the alternative characters offered for it, with one table each for French,
 * English and German plus a shared symbol table. The static initializer fills the tables once from
 * space-separated strings, and afterwards they are only read. popup picks the table for the
 * language and falls back to the symbol table when the key has no entry there.
 */
package com.ixvoro.keyboard;

import java.util.HashMap;
import java.util.Map;

final class Accents {
    /**
     * Each value array keeps the order of its source string, so the first character written
     * becomes index 0 of the popup.
     */
    private static final Map<String, String[]> FR = new HashMap<>();
    private static final Map<String, String[]> EN = new HashMap<>();
    private static final Map<String, String[]> DE = new HashMap<>();
    private static final Map<String, String[]> SYMBOLS = new HashMap<>();

    static {
        put(FR, "e", "é è ê ë ę ė ē");
        put(FR, "a", "à â æ ä á ã å ā");
        put(FR, "c", "ç ć č");
        put(FR, "u", "ù û ü ú ū");
        put(FR, "i", "î ï ì í ī");
        put(FR, "o", "ô œ ö ò ó õ ø ō");
        put(FR, "y", "ÿ ý");
        put(FR, "n", "ñ ń");
        put(FR, "s", "ß ś š");
        put(FR, "z", "ž ź ż");
        put(FR, "l", "ł");
        // Only the French table has an apostrophe entry, so in English or German a lookup for "'"
        // falls through to the SYMBOLS entry.
        put(FR, "'", "’ « » \" “ ” ‘ ‚ „");

        put(EN, "e", "é è ê ë ē ę ė");
        put(EN, "a", "á à â ä æ ã å ā");
        put(EN, "c", "ç ć č");
        put(EN, "u", "ú ü û ù ū");
        put(EN, "i", "í ï î ì ī");
        put(EN, "o", "ó ö ô ò œ ø õ ō");
        put(EN, "y", "ý ÿ");
        put(EN, "n", "ñ ń");
        put(EN, "s", "ß ś š");
        put(EN, "z", "ž ź ż");
        put(EN, "l", "ł");

        put(DE, "e", "é è ê ë ė ē ę");
        put(DE, "a", "ä à á â æ ã å ā");
        put(DE, "u", "ü ù ú û ū");
        put(DE, "o", "ö ô ò ó œ ø õ ō");
        put(DE, "s", "ß ś š");
        put(DE, "i", "î ï ì í ī");
        put(DE, "c", "ç ć č");
        put(DE, "n", "ñ ń");
        put(DE, "y", "ÿ ý");
        put(DE, "z", "ž ź ż");
        put(DE, "l", "ł");

        put(SYMBOLS, "1", "¹ ½ ⅓ ¼ ⅛");
        put(SYMBOLS, "2", "² ⅔");
        put(SYMBOLS, "3", "³ ¾ ⅜");
        put(SYMBOLS, "4", "⁴");
        put(SYMBOLS, "5", "⅝");
        put(SYMBOLS, "7", "⅞");
        put(SYMBOLS, "0", "° ∅ ⁿ");
        put(SYMBOLS, "€", "$ £ ¥ ¢ ₹ ₣");
        put(SYMBOLS, "-", "– — _ ·");
        put(SYMBOLS, "_", "— –");
        put(SYMBOLS, "\"", "« » “ ” „");
        put(SYMBOLS, "'", "’ ‘ ‚ ‹ ›");
        put(SYMBOLS, "?", "¿ ‽");
        put(SYMBOLS, "!", "¡");
        put(SYMBOLS, "*", "★ † ‡");
        put(SYMBOLS, "(", "< [ {");
        put(SYMBOLS, ")", "> ] }");
        put(SYMBOLS, "&", "§ ¶");
        put(SYMBOLS, "+", "± ×");
        put(SYMBOLS, "/", "\\ ÷");
        put(SYMBOLS, "#", "№ ♯");
        put(SYMBOLS, "%", "‰ ℅");
        put(SYMBOLS, "=", "≠ ≈ ∞ ≤ ≥");
        put(SYMBOLS, "<", "≤ « ‹");
        put(SYMBOLS, "π", "\u03a0 \u03a9 \u00b5");
        put(SYMBOLS, "•", "♪ ♥ ♠ ♦ ♣");
        put(SYMBOLS, "°", "′ ″");
    }

    private Accents() { }

    /**
     * Splits on single spaces, so a one-character string such as "ł" becomes a one-element array;
     * a doubled space would add an empty option.
     */
    private static void put(Map<String, String[]> map, String key, String options) {
        map.put(key, options.split(" "));
    }

    /**
     * Any lang other than "fr" or "de", including null, selects EN. Example: popup("1", "fr")
     * finds nothing in FR and returns the five-entry SYMBOLS array for "1"; the result is null
     * when neither table has the key.
     */
    static String[] popup(String key, String lang) {
        Map<String, String[]> map = "fr".equals(lang) ? FR : "de".equals(lang) ? DE : EN;
        String[] options = map.get(key);
        return options != null ? options : SYMBOLS.get(key);
    }

    /**
     * Ignores language entirely and returns null for keys without symbol options.
     */
    static String[] symbolPopup(String key) {
        return SYMBOLS.get(key);
    }
}
