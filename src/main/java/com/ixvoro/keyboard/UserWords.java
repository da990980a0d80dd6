/*
 * Keeps the words learned from typing, each with a use count and a last-use day, adding to the
 * count per use and capping it at 10,000. Counts at TRUSTED or above make a word pass trusted and
 * appear in complete and trustedWords, which Suggest reads. Adding a new word at MAX entries first
 * prunes the lowest-valued quarter. serialize and parse round-trip a word, count and day per
 * tab-separated line, and dirty tracks changes since the last serialize. Instance methods lock the
 * instance; prune runs only from inside learn.
 */
package com.ixvoro.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * UserWords is the vocabulary learned from use. Words become trusted once their use count
 * reaches TRUSTED.
 */
final class UserWords {
    static final int TRUSTED = 2;
    static final int MAX = 4000;

    static final class Use {
        int count;
        /**
         * Last-use day as passed in by the caller; prune weighs it against the count.
         */
        long day;

        Use(int count, long day) {
            this.count = count;
            this.day = day;
        }
    }

    private final Map<String, Use> words = new HashMap<>();
    private boolean dirty;

    synchronized int count(String word) {
        Use use = words.get(word);
        return use == null ? 0 : use.count;
    }

    synchronized boolean trusted(String word) {
        return count(word) >= TRUSTED;
    }

    synchronized void learn(String word, long day, boolean quickSelect) {
        // Null, empty and over-40-character words are ignored.
        if (word == null || word.isEmpty() || word.length() > 40) return;
        Use use = words.get(word);
        if (use == null) {
            if (words.size() >= MAX) prune();
            words.put(word, use = new Use(0, day));
        }
        // With quickSelect the word becomes trusted at once; otherwise each use adds one.
        use.count = Math.min(10_000, Math.max(use.count + 1, quickSelect ? TRUSTED : 0));
        use.day = day;
        dirty = true;
    }

    synchronized void forget(String word) {
        if (words.remove(word) != null) dirty = true;
    }

    synchronized void clear() {
        words.clear();
        dirty = true;
    }

    synchronized int size() {
        return words.size();
    }

    synchronized List<String> complete(String key) {
        List<String> matches = new ArrayList<>();
        for (Map.Entry<String, Use> entry : words.entrySet()) {
            // Matching is on the lexicon key form of each stored word, the same form Suggest
            // passes as key.
            if (entry.getValue().count >= TRUSTED && Lexicon.key(entry.getKey()).startsWith(key)) {
                matches.add(entry.getKey());
            }
        }
        return matches;
    }

    synchronized List<String> trustedWords() {
        List<String> trusted = new ArrayList<>();
        for (Map.Entry<String, Use> entry : words.entrySet()) {
            if (entry.getValue().count >= TRUSTED) trusted.add(entry.getKey());
        }
        return trusted;
    }

    synchronized List<String> list() {
        List<String> all = new ArrayList<>(words.keySet());
        // Most used first; equal counts are ordered alphabetically, ignoring case.
        all.sort((a, b) -> words.get(b).count != words.get(a).count
                ? words.get(b).count - words.get(a).count : a.compareToIgnoreCase(b));
        return all;
    }

    private void prune() {
        List<Map.Entry<String, Use>> all = new ArrayList<>(words.entrySet());
        // Each use, up to 20, adds 30 to the last-use day: count 1 at day 1000 ranks 1030, count
        // 10 at day 900 ranks 1200, so the older but more used word survives. At 4000 entries the
        // lowest 1000 go.
        Collections.sort(all, (a, b) -> Long.compare(a.getValue().day +
                        30L * Math.min(a.getValue().count, 20), b.getValue().day +
                        30L * Math.min(b.getValue().count, 20)));
        for (int i = 0; i < all.size() / 4; i++) words.remove(all.get(i).getKey());
    }

    synchronized boolean dirty() {
        return dirty;
    }

    synchronized String serialize() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Use> entry : words.entrySet()) {
            out.append(entry.getKey()).append('\t').append(entry.getValue().count)
                    .append('\t').append(entry.getValue().day).append('\n');
        }
        // Only a serialize clears the change flag, so callers save exactly what this returns.
        dirty = false;
        return out.toString();
    }

    static UserWords parse(String data) {
        UserWords out = new UserWords();
        if (data == null) return out;
        for (String line : data.split("\n")) {
            String[] parts = line.split("\t");
            // Rows with fewer than three fields or an empty word are skipped; a repeated word
            // keeps its last row.
            if (parts.length < 3 || parts[0].isEmpty()) continue;
            try {
                out.words.put(parts[0], new Use(Integer.parseInt(parts[1]),
                        Long.parseLong(parts[2])));
            } catch (NumberFormatException ignored) {
                // A corrupted row is skipped.
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "UserWords(%d)", size());
    }
}
