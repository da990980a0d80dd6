/*
 * Produces ranked suggestions and an optional autocorrection for one typed word. It pools lexicon
 * prefix completions, lexicon and user-word corrections scored by a weighted edit distance, and
 * completions from the user's trusted words. suggest normalizes curly apostrophes and may recurse
 * on the last apostrophe- or hyphen-separated piece. It then fills a word-keyed pool in which
 * offer keeps the higher score, and sorts, re-cases and deduplicates the pool. autocorrect then
 * picks at most one correction from that list. The edit-distance table and scratch buffer are
 * instance state reused by every call, which is why suggest and distance lock the instance.
 */
package com.ixvoro.keyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Suggest {
    private final Lexicon lexicon;
    private final UserWords user;
    private final Proximity proximity;
    /**
     * Rows cover query keys up to MAX_LEN characters and columns cover candidates up to two
     * longer, plus the zero row and column that hold the empty-prefix costs.
     */
    private final float[][] costs = new float[MAX_LEN + 1][MAX_LEN + 3];
    /**
     * Holds a lexicon entry's key characters so each comparison avoids building a new String.
     */
    private final StringBuilder scratch = new StringBuilder(MAX_LEN);

    /**
     * score ranks candidates, higher first; cost is the edit distance, 0 for completions;
     * completion is true when the word's key extends past the typed key.
     */
    static final class Candidate {
        final String word;
        final float score;
        final float cost;
        final boolean completion;

        Candidate(String word, float score, float cost, boolean completion) {
            this.word = word;
            this.score = score;
            this.cost = cost;
            this.completion = completion;
        }

        @Override
        public String toString() {
            // Prints the score rounded and the cost to two decimals, e.g. hello(120/0.00).
            return word + String.format(Locale.ROOT, "(%.0f/%.2f)", score, cost);
        }
    }

    static final class Result {
        final String typed;
        final boolean known;
        final List<Candidate> candidates;
        final String autocorrect;

        Result(String typed, boolean known, List<Candidate> candidates, String autocorrect) {
            this.typed = typed;
            this.known = known;
            this.candidates = candidates;
            this.autocorrect = autocorrect;
        }
    }

    Suggest(Lexicon lexicon, UserWords user, Proximity proximity) {
        this.lexicon = lexicon;
        this.user = user;
        this.proximity = proximity;
    }

    /**
     * The lexicon is asked with straight apostrophes, the user words both as given and in
     * lowercase with straight apostrophes, so typed "Don’t" matches a learned "don't".
     */
    boolean known(String word) {
        String asciiApostrophe = word.replace('’', '\'');
        return lexicon.knows(asciiApostrophe)
                || user.trusted(word)
                || user.trusted(asciiApostrophe.toLowerCase(Locale.ROOT));
    }

    /**
     * An unknown word joined by an apostrophe or hyphen is suggested by its last piece, with the
     * part before it kept as typed.
     */
    synchronized Result suggest(String typed, int limit, boolean allowAutocorrect) {
        // Empty input counts as known with no candidates, so no autocorrection can follow.
        if (typed.isEmpty()) {
            return new Result(typed, true, new ArrayList<>(), null);
        }
        String query = typed.replace('’', '\'');
        if (!known(query) && query.length() > 1) {
            // The later of the last apostrophe and last hyphen wins; e.g. "well-knwn" gives split
            // 4, prefix "well-" and tail "knwn". A trailing separator as in "rock-" fails the next
            // test, so the whole word is used.
            int split = Math.max(query.lastIndexOf('\''), query.lastIndexOf('-'));
            // Only split when the whole word has no lexicon completions.
            if (split >= 0 && split < query.length() - 1 && !hasCompletions(query)) {
                // The prefix is cut from typed, not query, so a curly apostrophe survives;
                // one-for-one character replacement keeps split valid in both strings.
                String prefix = typed.substring(0, split + 1);
                // The tail's known flag and autocorrection stand for the whole word.
                Result tail = suggest(typed.substring(split + 1), limit, allowAutocorrect);
                List<Candidate> shifted = new ArrayList<>();
                for (Candidate candidate : tail.candidates) {
                    shifted.add(new Candidate(prefix + candidate.word, candidate.score,
                            candidate.cost, candidate.completion));
                }
                return new Result(typed, tail.known, shifted,
                        tail.autocorrect == null ? null : prefix + tail.autocorrect);
            }
        }

        boolean known = known(query);
        // Any digit marks the input numeric, which turns off completions, corrections and
        // autocorrection below.
        boolean numeric = false;
        for (int i = 0; i < query.length(); i++) {
            numeric |= Character.isDigit(query.charAt(i));
        }
        String key = Lexicon.key(query);
        Map<String, Candidate> pool = new HashMap<>();
        if (!numeric) {
            completions(key, pool);
            // Single-letter keys get completions only.
            if (key.length() >= 2) corrections(key, pool);
        }

        List<Candidate> ranked = new ArrayList<>(pool.values());
        ranked.sort((a, b) -> Float.compare(b.score, a.score));
        List<Candidate> list = new ArrayList<>();
        for (Candidate candidate : ranked) {
            // Candidates take the typed casing; one equal to what was typed, in either apostrophe
            // form, is not offered back.
            String word = applyCase(typed, candidate.word);
            if (word.equals(typed) || word.equals(query)) continue;
            boolean duplicate = false;
            // Different pool words can re-case to the same string, e.g. "apple" and "Apple" for
            // typed "Ap"; since ranked is sorted by score, the higher-scoring one is kept.
            for (Candidate seen : list) duplicate |= seen.word.equals(word);
            if (duplicate) continue;
            list.add(new Candidate(word, candidate.score, candidate.cost, candidate.completion));
            if (list.size() >= limit) break;
        }

        String autocorrect = null;
        // Only unknown, non-numeric words are autocorrected, and only when the caller allows it.
        if (allowAutocorrect && !known && !numeric) {
            autocorrect = autocorrect(typed, key, list);
        }
        return new Result(typed, known, list, autocorrect);
    }

    private boolean hasCompletions(String word) {
        int[] range = lexicon.prefixRange(Lexicon.key(word));
        // prefixRange is read as a half-open index range [start, end), as in completions, so end >
        // start means at least one match.
        return range[1] > range[0];
    }

    /**
     * Accept the best-scoring correction within the cost limit, unless a completion outranks it
     * or its score does not clear the cost-based threshold.
     */
    private String autocorrect(String typed, String key, List<Candidate> candidates) {
        // All-caps input is treated as deliberate and never autocorrected.
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))
                && !typed.equals(typed.toLowerCase(Locale.ROOT))) return null;
        // The best candidate is the highest-scoring correction within the length-based cost limit;
        // on equal scores the earlier one in the list is kept.
        Candidate best = null;
        for (Candidate candidate : candidates) {
            if (candidate.completion || candidate.cost > maxCost(key.length())) continue;
            if (best == null || candidate.score > best.score) best = candidate;
        }
        if (best == null) return null;
        // Any completion scoring above that correction vetoes autocorrection.
        for (Candidate candidate : candidates) {
            if (candidate.completion && candidate.score > best.score) return null;
        }
        // margin >= threshold reduces to score >= 30 - 20 * cost. Scores already subtract 60 per
        // unit of cost, so a lowercase word with no boost needs a frequency of at least 30 + 40 *
        // cost; at cost 1.0 that is 70.
        float threshold = 30f + best.cost * 40f;
        float margin = best.score + best.cost * 60f;
        return margin >= threshold ? best.word : null;
    }

    private void offer(Map<String, Candidate> map, String word, float score, float cost,
                       boolean completion) {
        Candidate previous = map.get(word);
        // On a tie the first offer stays.
        if (previous == null || previous.score < score) {
            map.put(word, new Candidate(word, score, cost, completion));
        }
    }

    private float boost(String word) {
        int count = user.count(word);
        // Unused words get 0; otherwise 8 * log2(count) + 10 capped at 40, e.g. count 1 gives 10,
        // count 4 gives 26 and count 16 would give 42, capped to 40.
        return count == 0 ? 0 : Math.min(40, 8 * (float) (Math.log(count) / Math.log(2)) + 10);
    }

    private void completions(String key, Map<String, Candidate> pool) {
        int[] range = lexicon.prefixRange(key);
        int[] top = new int[12];
        int count = 0;
        for (int i = range[0]; i < range[1]; i++) {
            // Keep the 12 most frequent prefix matches.
            int frequency = lexicon.freq(i);
            if (count < top.length) {
                top[count++] = i;
            } else {
                // Once 12 slots are full, the least frequent slot is found by linear scan and
                // replaced only by a strictly more frequent entry, so on ties the earlier lexicon
                // entries stay. top itself is left unsorted; ranking happens in suggest.
                int worst = 0;
                for (int j = 1; j < count; j++) {
                    if (lexicon.freq(top[j]) < lexicon.freq(top[worst])) worst = j;
                }
                if (frequency > lexicon.freq(top[worst])) top[worst] = i;
            }
        }
        for (int row = 0; row < count; row++) {
            int index = top[row];
            String word = lexicon.word(index);
            int suffix = lexicon.keyLength(index) - key.length();
            int frequency = lexicon.freq(index);
            // Exact matches get a bonus; longer completions lose a little per extra letter.
            int rank = suffix == 0
                    ? frequency + 25
                    : frequency - 10 - Math.min(suffix, 8) * 3;
            offer(pool, word, rank + boost(word), 0f, suffix > 0);
        }
        // Trusted user words start from 150, an exact match gains 25 and a longer one loses the
        // same length penalty as lexicon completions; their boost is at least 18 because trust
        // needs count 2.
        for (String word : user.complete(key)) {
            int suffix = Lexicon.key(word).length() - key.length();
            offer(pool, word, 150f + boost(word) - (suffix == 0 ? -25 : 10 + Math.min(suffix, 8) * 3),
                    0f, suffix > 0);
        }
    }

    /**
     * Corrections come from words starting with the typed first letter and, for keys of four or
     * more letters, also from first letters with a low substitution cost.
     */
    private void corrections(String key, Map<String, Candidate> pool) {
        float maxCost = maxCost(key.length());
        char first = key.charAt(0);
        for (char current = 'a'; current <= 'z'; current++) {
            // Keys shorter than four letters search only their own first letter; longer keys also
            // search first letters whose substitution cost from the typed one is at most 0.6.
            if (current != first
                    && (key.length() < 4 || proximity.substitution(first, current) > 0.6f)) continue;
            int[] range = lexicon.prefixRange(String.valueOf(current));
            for (int i = range[0]; i < range[1]; i++) {
                // Only keys within two letters of the typed length are compared.
                if (Math.abs(lexicon.keyLength(i) - key.length()) > 2) continue;
                float cost = distance(key, lexicon, i, maxCost);
                if (cost > maxCost) continue;
                String word = lexicon.word(i);
                // Capitalized corrections rank below lowercase ones.
                float proper = cost > 0 && Character.isUpperCase(word.charAt(0)) ? 35f : 0f;
                // Example: frequency 120 at cost 1.0 for a lowercase word with no boost scores 120
                // - 60 = 60.
                offer(pool, word, lexicon.freq(i) - 60f * cost - proper + boost(word), cost, false);
            }
        }
        // Trusted user words are checked against the whole typed key, not only its first letter,
        // and start from a base of 150.
        for (String word : user.trustedWords()) {
            String candidateKey = Lexicon.key(word);
            if (Math.abs(candidateKey.length() - key.length()) > 2) continue;
            float cost = distance(key, candidateKey, maxCost);
            if (cost <= maxCost) offer(pool, word, 150f + boost(word) - 60f * cost, cost, false);
        }
    }

    /**
     * Overwrites the shared scratch buffer; it is reached only from the synchronized suggest.
     */
    private float distance(String query, Lexicon lexicon, int index, float stop) {
        int n = lexicon.keyLength(index);
        scratch.setLength(0);
        for (int i = 0; i < n; i++) scratch.append(lexicon.keyChar(index, i));
        return distance(query, scratch, stop);
    }

    /**
     * Weighted edit distance with key-proximity substitutions and transpositions; returns
     * stop + 1 once every row exceeds stop.
     */
    synchronized float distance(CharSequence query, CharSequence candidate, float stop) {
        int n = query.length(), m = candidate.length();
        // Inputs longer than the table allows are reported as over the limit.
        if (n > MAX_LEN || m > MAX_LEN + 2) return stop + 1f;
        // Edge costs are plain counts: turning an i-letter prefix into nothing costs i.
        for (int i = 0; i <= n; i++) costs[i][0] = i;
        for (int j = 0; j <= m; j++) costs[0][j] = j;
        for (int i = 1; i <= n; i++) {
            char a = query.charAt(i - 1);
            float row = Float.MAX_VALUE;
            for (int j = 1; j <= m; j++) {
                char b = candidate.charAt(j - 1);
                float best = costs[i - 1][j - 1] + proximity.substitution(a, b);
                // Doubled letters, apostrophes and hyphens are cheaper to add or omit.
                float insertion = (i >= 2 && query.charAt(i - 2) == a) ? 0.5f
                        : (a == '\'' || a == '-') ? 0.4f : 1f;
                best = Math.min(best, costs[i - 1][j] + insertion);
                // A candidate letter missing from the query costs 0.5 when doubled, 0.3 for an
                // apostrophe or hyphen, and 1 otherwise.
                best = Math.min(best, costs[i][j - 1]
                        + ((j >= 2 && candidate.charAt(j - 2) == b) ? 0.5f
                        : (b == '\'' || b == '-') ? 0.3f : 1f));
                // Two swapped adjacent letters cost 0.7 together, e.g. "teh" against "the".
                if (i > 1 && j > 1 && a == candidate.charAt(j - 2)
                        && query.charAt(i - 2) == b) {
                    best = Math.min(best, costs[i - 2][j - 2] + 0.7f);
                }
                costs[i][j] = best;
                row = Math.min(row, best);
            }
            // Stops as soon as one row's cheapest cell exceeds stop; an empty candidate leaves row
            // at Float.MAX_VALUE, so it returns stop + 1 unless the query is also empty.
            if (row > stop) return stop + 1f;
        }
        return costs[n][m];
    }

    static String applyCase(String typed, String base) {
        if (typed.isEmpty() || base.isEmpty()) return base;
        // Cased by code point, so a first letter outside the BMP is handled whole.
        boolean initial = Character.isUpperCase(typed.codePointAt(0));
        // All-caps input gets all-caps suggestions.
        if (typed.length() > 1 && typed.equals(typed.toUpperCase(Locale.ROOT))
                && !typed.equals(typed.toLowerCase(Locale.ROOT))) {
            return base.toUpperCase(Locale.ROOT);
        }
        // "Teh" with base "the" gives "The"; lowercase input returns base unchanged, keeping
        // capitals the base already has.
        return initial
                ? base.substring(0, base.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT)
                + base.substring(base.offsetByCodePoints(0, 1))
                : base;
    }

    /**
     * Allowed correction cost by key length, e.g. a 4-letter key allows 1.0 and a 9-letter key
     * 2.1.
     */
    static float maxCost(int length) {
        if (length <= 2) return 0.3f;
        if (length <= 4) return 1.0f;
        if (length <= 7) return 1.6f;
        return 2.1f;
    }

    private static final int MAX_LEN = 48;
}
