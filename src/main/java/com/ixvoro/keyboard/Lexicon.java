package com.ixvoro.keyboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * A compact, immutable offline dictionary: every entry is {@code normalizedKey -> (displayWord,
 * frequency)}, stored sorted by normalized key. Lookups are binary searches over the normalized
 * key; the display word is only materialised for the entries a lookup actually touches.
 *
 * <p>All strings live in flat {@code char[]} pools, so the whole dictionary is a handful of large
 * arrays rather than many small objects.
 */
final class Lexicon {

    /**
     * With zero entries, both start arrays hold a single 0 and every range comes back empty.
     */
    static final Lexicon EMPTY = new Lexicon(new ArrayList<Entry>());

    /** Number of entries. */
    final int size;

    // Entries, sorted by normalized key. keyStart and wordStart have size+1 cells, so an entry is
    // delimited by its own start and the next one; freq is parallel, size long.
    private final char[] keyChars;
    private final int[] keyStart;
    private final char[] wordChars;
    private final int[] wordStart;
    private final byte[] freq;

    /** A raw dictionary entry before packing: a display word and its frequency. */
    static final class Entry {
        final String word;
        final int freq;

        Entry(String word, int freq) {
            this.word = word;
            this.freq = freq;
        }
    }

    /**
     * The input list is copied. Duplicate words and shared keys are all kept as separate entries.
     */
    Lexicon(List<Entry> entries) {
        // Key each entry once, sort together by key if needed, then pack flat pools.
        List<Entry> pairs = new ArrayList<>(entries);
        List<String> keys = new ArrayList<>(pairs.size());
        // The sort is skipped when the keys are already in order.
        boolean sorted = true;
        for (int i = 0; i < pairs.size(); i++) {
            keys.add(key(pairs.get(i).word));
            // One out-of-order pair is enough to force the full sort.
            if (i > 0 && keys.get(i - 1).compareTo(keys.get(i)) > 0) {
                sorted = false;
            }
        }
        if (!sorted) {
            Integer[] idx = new Integer[pairs.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            // String order matches compare(): UTF-16 chars first, then length. Object sorting is
            // stable, so entries that share a key keep their input order, which is the order
            // keyRange and indexOf walk.
            Arrays.sort(idx, Comparator.comparing(keys::get));
            List<Entry> sortedPairs = new ArrayList<>(pairs.size());
            List<String> sortedKeys = new ArrayList<>(pairs.size());
            for (int i : idx) {
                sortedPairs.add(pairs.get(i));
                sortedKeys.add(keys.get(i));
            }
            pairs = sortedPairs;
            keys = sortedKeys;
        }
        size = pairs.size();
        keyStart = new int[size + 1];
        wordStart = new int[size + 1];
        freq = new byte[size];

        // The pools are sized exactly. Key and word lengths can differ (ß → ss), so each pool has
        // its own start array.
        int kLen = 0;
        int wLen = 0;
        for (int i = 0; i < size; i++) {
            kLen += keys.get(i).length();
            wLen += pairs.get(i).word.length();
        }
        keyChars = new char[kLen];
        wordChars = new char[wLen];
        int k = 0;
        int w = 0;
        for (int i = 0; i < size; i++) {
            String key = keys.get(i);
            String word = pairs.get(i).word;
            keyStart[i] = k;
            wordStart[i] = w;
            key.getChars(0, key.length(), keyChars, k);
            word.getChars(0, word.length(), wordChars, w);
            k += key.length();
            w += word.length();
            // The value is clamped to 1..255 and stored as an unsigned byte. Zero or a negative
            // value becomes 1 and 300 becomes 255; 200 is stored as −56 and read back as 200 by
            // freq(i).
            freq[i] = (byte) Math.max(1, Math.min(255, pairs.get(i).freq));
        }
        // These are end sentinels, so the last entry can also be delimited by start[i + 1].
        keyStart[size] = k;
        wordStart[size] = w;
    }

    /** Reads a gzipped dictionary stream of tab-separated word/frequency lines. */
    static Lexicon read(InputStream gzipped) throws IOException {
        return read(gzipped, true);
    }

    /** As {@link #read(InputStream)}; pass {@code false} for an already-plain stream. */
    static Lexicon read(InputStream in, boolean gzip) throws IOException {
        InputStream src = gzip ? new GZIPInputStream(in, 1 << 16) : in;
        List<Entry> entries = new ArrayList<>(140000);
        // Closing the reader also closes the given stream.
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(src, StandardCharsets.UTF_8), 1 << 16)) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                // Lines with no tab or an empty word are skipped. Everything after the first tab
                // must parse as one integer, or the line is dropped, so extra tab columns drop it.
                // trim allows surrounding spaces or a trailing CR.
                if (tab <= 0) {
                    continue;
                }
                int f;
                try {
                    f = Integer.parseInt(line.substring(tab + 1).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                entries.add(new Entry(line.substring(0, tab), f));
            }
        }
        return new Lexicon(entries);
    }

    /**
     * Normalized key used only for matching: lower-cased, combining accents stripped, the curly
     * apostrophe turned into the straight one, and the ligatures {@code œ}→{@code oe},
     * {@code æ}→{@code ae}, {@code ß}→{@code ss} expanded — so {@code œil} matches {@code oeil}.
     * Casing is kept in the stored {@link #word} for display.
     *
     * <p>A word with no non-ASCII character is returned lower-cased without further work.
     */
    static String key(String text) {
        // Locale.ROOT keeps the key independent of the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        boolean ascii = true;
        for (int i = 0; i < lower.length(); i++) {
            if (lower.charAt(i) >= 0x80) {
                ascii = false;
                break;
            }
        }
        if (ascii) {
            return lower;
        }
        // Ligatures are expanded before NFD, which does not split them. "Œil" becomes "œil" and
        // then "oeil"; "été" decomposes to e plus combining marks, which the loop drops, giving
        // "ete".
        String expanded = lower.replace("œ", "oe").replace("æ", "ae").replace("ß", "ss")
                .replace('’', '\'');
        String nfd = Normalizer.normalize(expanded, Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(nfd.length());
        for (int i = 0; i < nfd.length(); i++) {
            char c = nfd.charAt(i);
            if (Character.getType(c) == Character.NON_SPACING_MARK) {
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** The display word for entry {@code i}. */
    String word(int i) {
        return new String(wordChars, wordStart[i], wordStart[i + 1] - wordStart[i]);
    }

    /** The normalized key for entry {@code i}. */
    String keyAt(int i) {
        return new String(keyChars, keyStart[i], keyStart[i + 1] - keyStart[i]);
    }

    /**
     * This is an unsigned read of the packed byte, always 1..255.
     */
    int freq(int i) {
        return freq[i] & 0xFF;
    }

    int keyLength(int i) {
        return keyStart[i + 1] - keyStart[i];
    }

    /**
     * pos must lie in [0, keyLength(i)).
     */
    char keyChar(int i, int pos) {
        return keyChars[keyStart[i] + pos];
    }

    /**
     * Lexicographic compare of entry {@code i}'s key against {@code target} (chars, then length).
     * With {@code prefix}, a key that starts with {@code target} compares equal.
     */
    private int compare(int i, String target, boolean prefix) {
        // This gives the same order as String.compareTo, which the constructor sorted by. With
        // target "ca", "c" compares below (shorter), "cat" is equal under prefix, and "cb"
        // compares above.
        int start = keyStart[i];
        int len = keyStart[i + 1] - start;
        int lim = Math.min(len, target.length());
        for (int j = 0; j < lim; j++) {
            char c = keyChars[start + j];
            char t = target.charAt(j);
            if (c != t) {
                return c - t;
            }
        }
        if (prefix && len >= target.length()) {
            return 0; // entry starts with target
        }
        return len - target.length();
    }

    /** First index whose key does not compare below {@code target} under {@link #compare}. */
    private int lowerBound(String target, boolean prefix) {
        // Returns size when every key compares below.
        int lo = 0;
        int hi = size;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(mid, target, prefix) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Indices [start, end) of entries whose key starts with {@code prefix}. */
    int[] prefixRange(String prefix) {
        // Keys starting with the prefix are contiguous in sorted order, so start is the first of
        // them. An empty prefix matches every entry and gives [0, size).
        int start = lowerBound(prefix, true);
        // Exponential probe to bound the end, then binary search inside it.
        int step = 1;
        int bound = start;
        // The loop probes start, start+1, start+3, start+7, and so on. On exit, every index below
        // bound matches, and the first non-match lies below bound + step, or at size.
        while (bound + step <= size && compare(bound + step - 1, prefix, true) == 0) {
            bound += step;
            step <<= 1;
        }
        int hi = Math.min(size, bound + step);
        int lo = bound;
        // This binary-searches for the first non-match in [bound, hi). If start itself does not
        // match, the range is empty at start.
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(mid, prefix, true) == 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return new int[]{start, lo};
    }

    /** Indices [lo, hi) of entries whose key equals {@code key} exactly (several words may share a key). */
    int[] keyRange(String key) {
        // A linear walk is used, since only a few entries share one key.
        int lo = lowerBound(key, false);
        int hi = lo;
        while (hi < size && compare(hi, key, false) == 0) {
            hi++;
        }
        return new int[]{lo, hi};
    }

    /** The index of the entry whose key matches AND whose stored word equals {@code word}, or -1. */
    int indexOf(String word) {
        // "Été" and "été" share the key "ete", but only the entry spelled exactly "Été" matches.
        int[] r = keyRange(key(word));
        for (int i = r[0]; i < r[1]; i++) {
            if (regionEquals(i, word)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether entry {@code i}'s display word equals {@code text} exactly (no allocation). */
    private boolean regionEquals(int i, String text) {
        int start = wordStart[i];
        int len = wordStart[i + 1] - start;
        if (len != text.length()) {
            return false;
        }
        for (int j = 0; j < len; j++) {
            if (wordChars[start + j] != text.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code token} is a known dictionary word in its as-is, lower, or all-caps form. */
    boolean knows(String token) {
        if (indexOf(token) >= 0) {
            return true;
        }
        // Lets a capitalised token such as "Hello" match a stored "hello".
        String lower = token.toLowerCase(Locale.ROOT);
        if (!lower.equals(token) && indexOf(lower) >= 0) {
            return true;
        }
        // An all-caps token such as "PARIS" matches a stored "Paris" by upper-casing each
        // candidate that shares its key. Single characters skip this pass.
        if (token.length() > 1 && token.equals(token.toUpperCase(Locale.ROOT))) {
            int[] r = keyRange(key(token));
            for (int i = r[0]; i < r[1]; i++) {
                if (word(i).toUpperCase(Locale.ROOT).equals(token)) {
                    return true;
                }
            }
        }
        return false;
    }
}
