package com.ixvoro.keyboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Pure model of a keyboard page: a list of {@link Row}s, each a list of {@link Key}s with an
 * integer {@code code} (a codepoint for characters, a negative constant for actions). Contains
 * no Android types.
 */
final class Layout {

    /**
     * Action codes are negative so they can never collide with a codepoint; isCharacter and
     * isFunction split keys on the sign.
     */
    static final int DELETE = -2;
    static final int SHIFT = -1;
    static final int ENTER = -3;
    static final int TO_SYMBOLS = -4;
    static final int TO_LETTERS = -5;
    static final int TO_SYMBOLS2 = -6;
    static final int EMOJI = -7;
    static final int GLOBE = -8;
    /** A key that types its whole multi-character output (the {@code .com} key). */
    static final int TEXT = -9;

    /**
     * Space counts as a character key: its code is the positive codepoint 0x20 and it has an
     * output.
     */
    static final int SPACE = 0x20;

    enum Page { LETTERS, SYMBOLS, SYMBOLS2, NUMBER, PHONE }

    /** The letter arrangement of the letters page. */
    enum Letters {
        AZERTY("fr"), QWERTY("en"), QWERTZ("de");

        final String language;

        Letters(String language) {
            this.language = language;
        }

        /** The default arrangement for a language. */
        static Letters forLanguage(String lang) {
            // Any other language, null included, falls through to QWERTY.
            if ("fr".equals(lang)) {
                return AZERTY;
            }
            if ("de".equals(lang)) {
                return QWERTZ;
            }
            return QWERTY;
        }

        /**
         * Matches the enum name case-insensitively, so "qwertz" works; a null or unknown value
         * falls back to the language's default arrangement.
         */
        static Letters parse(String value, String lang) {
            for (Letters l : values()) {
                if (l.name().equalsIgnoreCase(value)) {
                    return l;
                }
            }
            return forLanguage(lang);
        }
    }

    /** How the input is configured, and so which accessory keys are on the bottom row. */
    enum Mode { TEXT, EMAIL, URL }

    /**
     * Knobs the pages adapt to. {@link #numberRow} adds a row of digits above the letters; the
     * bottom row forks on {@link #mode} ({@code ,} and {@code .} for ordinary text, {@code @} or
     * {@code /} plus a {@code .com} key for email / URL); a {@link #globe} key and an
     * {@link #emojiKey} are added when set.
     */
    static final class Options {
        boolean numberRow;
        boolean globe;
        boolean emojiKey = true;
        Mode mode = Mode.TEXT;
        boolean decimal = true;
    }

    /** A single key: the size it occupies and the glyph + code it emits. */
    static final class Key {

        final int code;       // a codepoint, or a negative action constant
        final String label;   // what to draw
        final String output;  // what a tap inserts (may be multi-char, e.g. ".com"), or null
        final float width;    // in "units" — see Layout.units
        final String[] popup; // long-press alternates, or null
        final String hint;    // small secondary label (digit or T9 letters), or null
        /**
         * The only non-final fields of a key; the constructor leaves them at 0.
         */
        float x, y, w, h;     // filled in during layout/measure

        Key(int code, String label, String output, float width, String[] popup, String hint) {
            this.code = code;
            this.label = label;
            this.output = output;
            this.width = width;
            this.popup = popup;
            this.hint = hint;
        }

        /**
         * Code 0 is neither a character nor a function. TEXT is the one negative code that counts
         * as a character, because a tap inserts its output.
         */
        boolean isCharacter() {
            return code > 0 || code == TEXT;
        }

        boolean isFunction() {
            return code < 0 && code != TEXT;
        }

        boolean hasPopup() {
            return popup != null && popup.length > 0;
        }

        float centerX() {
            return x + w / 2f;
        }

        float centerY() {
            return y + h / 2f;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** One horizontal row of keys. */
    static final class Row {
        final Key[] keys;
        final float height;
        /** Not counted when {@link Layout#units()} looks for the widest row. */
        final boolean fill;

        /**
         * Fill rows (the bottom action row and every number-pad row) are left out of units().
         */
        Row(Key[] keys, float height, boolean fill) {
            this.keys = keys;
            this.height = height;
            this.fill = fill;
        }

        float weight() {
            float sum = 0f;
            for (Key k : keys) {
                sum += k.width;
            }
            return sum;
        }
    }

    final Page page;
    final Letters letters;

    final Mode mode;
    final List<Row> rows;

    private Layout(Page page, Letters letters, Mode mode, List<Row> rows) {
        this.page = page;
        this.letters = letters;
        this.mode = mode;
        this.rows = rows;
    }

    /** The widest non-fill row, in units (10 if there is none). */
    float units() {
        // QWERTY and AZERTY letters give 10 and QWERTZ gives 11 from its 11-key rows. The number
        // and phone pads mark every row fill, so they fall back to 10.
        float max = 0f;
        for (Row r : rows) {
            if (!r.fill) {
                max = Math.max(max, r.weight());
            }
        }
        return max > 0f ? max : 10f;
    }

    /** Total keyboard height in "key-height" units (sums {@link Row#height}). */
    float totalHeight() {
        // Letters with the number row sum to 0.8 + 1 + 1 + 1 + 1 = 4.8.
        float h = 0f;
        for (Row r : rows) {
            h += r.height;
        }
        return h;
    }

    /** The key carrying a given code, or {@code null}. */
    Key find(int code) {
        // Returns the first match in row order.
        for (Row r : rows) {
            for (Key k : r.keys) {
                if (k.code == code) {
                    return k;
                }
            }
        }
        return null;
    }

    /** The key whose visible label matches, or {@code null}. */
    Key findLabel(String label) {
        // label must not be null.
        for (Row r : rows) {
            for (Key k : r.keys) {
                if (label.equals(k.label)) {
                    return k;
                }
            }
        }
        return null;
    }

    /** Every key, flattened in row order. */
    List<Key> keys() {
        List<Key> all = new ArrayList<>();
        for (Row r : rows) {
            all.addAll(Arrays.asList(r.keys));
        }
        return all;
    }

    /**
     * A null page throws at the switch. The layout records o.mode even for pages whose rows do not
     * depend on it.
     */
    static Layout build(Page page, Letters letters, Options o) {
        switch (page) {
            case SYMBOLS:  return new Layout(page, letters, o.mode, symbols(letters, o));
            case SYMBOLS2: return new Layout(page, letters, o.mode, symbols2(o));
            case NUMBER:   return new Layout(page, letters, o.mode, numberPad(false));
            case PHONE:    return new Layout(page, letters, o.mode, numberPad(true));
            case LETTERS:
            default:       return new Layout(page, letters, o.mode, letters(letters, o));
        }
    }

    // -- keyboards ------------------------------------------------------------------------

    private static final String[] DIGITS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    /** Letter keyboard for the given arrangement: three letter rows plus the bottom action row. */
    private static List<Row> letters(Letters letters, Options o) {
        List<Row> rows = new ArrayList<>();

        String[][] spec;
        switch (letters) {
            case AZERTY:
                spec = new String[][] {
                        {"a", "z", "e", "r", "t", "y", "u", "i", "o", "p"},
                        {"q", "s", "d", "f", "g", "h", "j", "k", "l", "m"},
                        {"w", "x", "c", "v", "b", "n", "'"}};
                break;
            case QWERTZ:
                spec = new String[][] {
                        {"q", "w", "e", "r", "t", "z", "u", "i", "o", "p", "ü"},
                        {"a", "s", "d", "f", "g", "h", "j", "k", "l", "ö", "ä"},
                        {"y", "x", "c", "v", "b", "n", "m"}};
                break;
            default:
                spec = new String[][] {
                        {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
                        {"a", "s", "d", "f", "g", "h", "j", "k", "l"},
                        {"z", "x", "c", "v", "b", "n", "m"}};
        }

        // Optional row of digits above the letters; without it the first letter row carries
        // the digits as hints and long-press alternates.
        if (o.numberRow) {
            rows.add(new Row(symbolKeys(DIGITS), 0.8f, false));
        }

        // The top letter row carries digits only when there is no number row, so digits never
        // appear twice.
        rows.add(new Row(charsTop(spec[0], letters, !o.numberRow), 1f, false));
        rows.add(new Row(chars(spec[1], letters), 1f, false));

        // Third row: ⇧, the letters, ⌫. The two side keys share the width the letters leave of
        // the row (11 units on QWERTZ, 10 otherwise).
        float rowWidth = letters == Letters.QWERTZ ? 11f : 10f;
        // QWERTY and AZERTY have 7 third-row keys, leaving 10 − 7 = 3 units, so ⇧ and ⌫ get 1.5
        // each. QWERTZ leaves 11 − 7 = 4, so they get 2 each. Either way the row is as wide as the
        // rows above it.
        float side = rowWidth - spec[2].length;
        List<Key> row3 = new ArrayList<>();
        row3.add(new Key(SHIFT, "⇧", null, side / 2f, null, null));
        row3.addAll(Arrays.asList(chars(spec[2], letters)));
        row3.add(new Key(DELETE, "⌫", null, side / 2f, null, null));
        rows.add(new Row(row3.toArray(new Key[0]), 1f, false));

        rows.add(bottom(TO_SYMBOLS, "?123", letters, o));

        return rows;
    }

    /**
     * The bottom action row. For ordinary text: {@code ,} before space, the optional globe and
     * emoji keys, and {@code .} after space. For an email / URL field: {@code @} (email) or
     * {@code /} (URL) before space, then {@code .} and a {@code .com} key with more domains on
     * long-press; there is no emoji key.
     */
    private static Row bottom(int toSymbolsCode, String toSymbolsLabel, Letters letters, Options o) {
        List<Key> k = new ArrayList<>();
        k.add(new Key(toSymbolsCode, toSymbolsLabel, null, 1.5f, null, null));

        // Only TEXT mode takes this branch.
        if (o.mode != Mode.EMAIL && o.mode != Mode.URL) {
            k.add(ch(",", new String[] {";", ":", "!", "?"}));
            if (o.globe) {
                k.add(new Key(GLOBE, "🌐", null, 1f, null, null));
            }
            if (o.emojiKey) {
                k.add(new Key(EMOJI, "☺", null, 1f, null, null));
            }
            // Space fills what the optional keys leave.
            float space = 5f - (o.globe ? 1f : 0f) - (o.emojiKey ? 1f : 0f);
            k.add(new Key(SPACE, " ", " ", space, null, null));
            // Period with the common punctuation off it.
            k.add(ch(".", new String[] {"…", "?", "!", ",", ";", ":", "-", "'", "\"",
                    "(", ")", "/", "@", "#", "&", "%"}));
        } else {
            k.add(ch(o.mode == Mode.EMAIL ? "@" : "/",
                    o.mode == Mode.EMAIL ? new String[] {"_", "-", "+"}
                            : new String[] {":", "?", "#", "=", "&", "-", "_"}));
            if (o.globe) {
                k.add(new Key(GLOBE, "🌐", null, 1f, null, null));
            }
            // This branch also totals 10 units: 1.5 + 1 + 3.5 + 1 + 1.5 + 1.5 without the globe.
            // The globe's unit comes out of space.
            float space = o.globe ? 2.5f : 3.5f;
            k.add(new Key(SPACE, " ", " ", space, null, null));
            k.add(ch(".", null));
            // Other domain endings on long-press of the .com key.
            String[] domains = {".fr", ".eu", ".net", ".org", ".be", ".ch", ".de", ".io"};
            k.add(new Key(TEXT, ".com", ".com", 1.5f, domains, null));
        }

        k.add(new Key(ENTER, "⏎", "\n", 1.5f, null, null));
        // Marked fill, so this row never sets units(). On QWERTZ it is 10 units against 11 for the
        // rows above.
        return new Row(k.toArray(new Key[0]), 1f, true);
    }

    /**
     * Every row here is 10 units wide; the third row is 1.5 + 7 + 1.5.
     */
    private static List<Row> symbols(Letters letters, Options o) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(symbolKeys(DIGITS), 1f, false));
        rows.add(new Row(symbolKeys(new String[]{"@", "#", "€", "_", "&", "-", "+", "(", ")", "/"}),
                1f, false));

        List<Key> row3 = new ArrayList<>();
        row3.add(new Key(TO_SYMBOLS2, "=\\<", null, 1.5f, null, null));
        row3.addAll(Arrays.asList(symbolKeys(new String[]{"*", "\"", "'", ":", ";", "!", "?"})));
        row3.add(new Key(DELETE, "⌫", null, 1.5f, null, null));
        rows.add(new Row(row3.toArray(new Key[0]), 1f, false));

        rows.add(bottom(TO_LETTERS, "ABC", letters, o));
        return rows;
    }

    private static List<Row> symbols2(Options o) {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row(symbolKeys(new String[]{"~", "`", "|", "•", "√", "π", "÷", "×", "§", "∆"}),
                1f, false));
        rows.add(new Row(symbolKeys(new String[]{"£", "$", "¥", "^", "°", "=", "{", "}", "\\", "%"}),
                1f, false));

        List<Key> row3 = new ArrayList<>();
        // This key leads back to the first symbols page.
        row3.add(new Key(TO_SYMBOLS, "?123", null, 1.5f, null, null));
        row3.addAll(Arrays.asList(symbolKeys(new String[]{"©", "®", "™", "✓", "[", "]", "<"})));
        row3.add(new Key(DELETE, "⌫", null, 1.5f, null, null));
        rows.add(new Row(row3.toArray(new Key[0]), 1f, false));

        // A fresh Options has mode TEXT, so this page always gets the comma/period bottom row
        // whatever o.mode is. Only globe and emoji are carried over.
        Options plain = new Options();
        plain.globe = o.globe;
        plain.emojiKey = o.emojiKey;
        rows.add(bottom(TO_LETTERS, "ABC", Letters.QWERTY, plain));
        return rows;
    }

    /**
     * The numeric grid: digits 1-9 in three rows, each row ending in an extra key, then a row
     * with {@code 0} and Enter. The phone pad adds T9 letter hints and {@code *} / {@code #}.
     */
    private static List<Row> numberPad(boolean phone) {
        String[] letterHints = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        List<Row> rows = new ArrayList<>();
        for (int r = 0; r < 3; r++) {
            List<Key> row = new ArrayList<>();
            for (int c = 0; c < 3; c++) {
                // n runs from 1 to 9 row by row, so the grid reads 1 2 3 / 4 5 6 / 7 8 9, and
                // letterHints is indexed by n − 1.
                int n = r * 3 + c + 1;
                String digit = String.valueOf(n);
                // The code is the digit's char value ('1' is 49), as for any other character key.
                row.add(new Key(digit.charAt(0), digit, digit, 1f, null,
                        phone ? letterHints[n - 1] : null));
            }
            // Right-hand column: + or -, space, delete.
            if (r == 0) {
                if (phone) {
                    row.add(ch("+", null));
                } else {
                    row.add(ch("-", new String[] {"+", "(", ")", "/", "*", "#"}));
                }
            }
            if (r == 1) {
                row.add(new Key(SPACE, "␣", " ", 1f, null, null));
            }
            if (r == 2) {
                row.add(new Key(DELETE, "⌫", null, 1f, null, null));
            }
            // Every pad row is a fill row 4 units wide, so units() reports 10 for these pages.
            rows.add(new Row(row.toArray(new Key[0]), 1f, true));
        }
        List<Key> bottom = new ArrayList<>();
        if (phone) {
            bottom.add(ch("*", new String[] {"(", ")", ",", ";", "/", "N"}));
            // On the phone pad, + is also reached by long-pressing 0, and it is shown as that
            // key's hint.
            bottom.add(new Key('0', "0", "0", 1f, new String[] {"+"}, "+"));
            bottom.add(ch("#", null));
        } else {
            // The popup includes a space.
            bottom.add(ch(",", new String[] {"/", ":", " "}));
            bottom.add(new Key('0', "0", "0", 1f, null, null));
            bottom.add(ch(".", null));
        }
        bottom.add(new Key(ENTER, "⏎", "\n", 1f, null, null));
        rows.add(new Row(bottom.toArray(new Key[0]), 1f, true));
        return rows;
    }

    /** An equal-width character key, long-pressable for alternatives. */
    private static Key ch(String label, String[] popup) {
        // label must be non-empty. The code is its first codepoint, while a tap inserts the whole
        // label.
        return new Key(label.codePointAt(0), label, label, 1f, popup, null);
    }

    /** Symbol/number keys, each with its symbol popup. */
    private static Key[] symbolKeys(String[] chars) {
        Key[] out = new Key[chars.length];
        for (int i = 0; i < chars.length; i++) {
            // The popup comes from Accents; hasPopup treats a null or empty one as no popup.
            out[i] = ch(chars[i], Accents.symbolPopup(chars[i]));
        }
        return out;
    }

    /** Single-letter keys, with the language's accent popup. */
    private static Key[] chars(String[] labels, Letters letters) {
        Key[] out = new Key[labels.length];
        for (int i = 0; i < labels.length; i++) {
            out[i] = ch(labels[i], Accents.popup(labels[i], letters.language));
        }
        return out;
    }

    /**
     * The top letter row. With {@code digits}, each of the first ten keys shows its digit as a
     * hint and offers it first in the long-press popup, ahead of the accents.
     */
    private static Key[] charsTop(String[] labels, Letters letters, boolean digits) {
        Key[] out = new Key[labels.length];
        for (int i = 0; i < labels.length; i++) {
            String[] accents = Accents.popup(labels[i], letters.language);
            // QWERTZ's top row has 11 keys, so its last key (ü) gets no digit.
            if (digits && i < DIGITS.length) {
                // A key with 3 accents gets a popup of 4, with the digit first; with no accents,
                // the popup is only the digit.
                String[] popup = new String[1 + (accents == null ? 0 : accents.length)];
                popup[0] = DIGITS[i];
                if (accents != null) {
                    System.arraycopy(accents, 0, popup, 1, accents.length);
                }
                out[i] = new Key(labels[i].codePointAt(0), labels[i], labels[i], 1f, popup, DIGITS[i]);
            } else {
                out[i] = ch(labels[i], accents);
            }
        }
        return out;
    }

    /** Upper-cases a key label only when it stays a single codepoint (keeps "ß" intact). */
    static String upper(String label, Locale locale) {
        // "ß" upper-cases to "SS", which is two codepoints, so the label stays "ß";
        // single-codepoint results such as "é" → "É" are used. The given locale decides the case
        // rules.
        String u = label.toUpperCase(locale);
        return u.codePointCount(0, u.length()) == 1 ? u : label;
    }
}
