/*
 * Tests the word rules beneath the view: Lexicon built from tab-separated word and frequency
 * lines, Suggest combining it with UserWords and a QWERTY Proximity, its distance and cost
 * helpers, Proximity itself, UserWords learning and storage, and how Prefs picks a language. Each
 * lexicon is read from an in-memory UTF-8 string, so every test states its whole dictionary
 * inline.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules suggestions rest on: the lexicon, ranking and distance, key proximity, learning. */
@RunWith(RobolectricTestRunner.class)
public class WordRulesTest {

    private static Lexicon lexicon(String tsv) throws IOException {
        return Lexicon.read(new ByteArrayInputStream(tsv.getBytes(StandardCharsets.UTF_8)), false);
    }

    /**
     * Suggest takes its key distances from a default QWERTY letters layout, so neighbour costs
     * here follow that arrangement.
     */
    private static Suggest suggest(String tsv, UserWords user) throws IOException {
        Layout qwerty = Layout.build(Layout.Page.LETTERS, Layout.Letters.QWERTY, new Layout.Options());
        return new Suggest(lexicon(tsv), user, Proximity.of(qwerty));
    }

    @Test
    public void lexiconKeysFoldCaseAccentsAndLigatures() {
        // Keys fold case, drop accents, expand ligatures and ß, and turn the typographic
        // apostrophe into a plain one, so different spellings share a key.
        assertEquals("oeil", Lexicon.key("Œil"));
        assertEquals("strasse", Lexicon.key("Straße"));
        assertEquals("l'ete", Lexicon.key("l’été"));
        assertEquals("hello", Lexicon.key("HeLLo"));
    }

    @Test
    public void lexiconReadsOnlyWellFormedLinesAndClampsFrequencies() throws IOException {
        // Of seven lines only "été", "Été" and "cr" survive: "notab" has no tab, "\t5" has no
        // word, "bad\tx" a non-numeric frequency and "extra\t1\t2" a third field, while the CRLF
        // ending is trimmed. Frequency 0 is raised to 1 and 300 lowered to 255.
        Lexicon lexicon = lexicon("été\t0\nÉté\t300\nnotab\n\t5\nbad\tx\nextra\t1\t2\ncr\t200\r\n");
        assertEquals(3, lexicon.size);
        // Both été forms fold to "ete", so that key's range spans two entries.
        int[] ete = lexicon.keyRange("ete");
        assertEquals(2, ete[1] - ete[0]);
        assertEquals(1, lexicon.freq(lexicon.indexOf("été")));
        assertEquals(255, lexicon.freq(lexicon.indexOf("Été")));
        assertEquals(200, lexicon.freq(lexicon.indexOf("cr")));
        // indexOf matches the written form exactly, whereas knows compares folded keys.
        assertEquals(-1, lexicon.indexOf("ETE"));
        assertTrue(lexicon.knows("ÉTÉ") && lexicon.knows("Cr"));
        assertFalse(lexicon.knows("bad"));
        // The empty lexicon gives an empty range even for the empty prefix.
        assertArrayEquals(new int[]{0, 0}, Lexicon.EMPTY.prefixRange(""));
    }

    @Test
    public void prefixRangesCoverEveryMatchInAnyOrder() throws IOException {
        StringBuilder tsv = new StringBuilder("b\t1\nab\t1\n");
        // Words a099 down to a000 are written in descending order with frequencies 100 to 1;
        // prefixRange must still return one contiguous range sorted by key.
        for (int i = 99; i >= 0; i--) tsv.append(String.format("a%03d\t%d\n", i, i + 1));
        Lexicon lexicon = lexicon(tsv.toString());
        int[] range = lexicon.prefixRange("a0");
        assertEquals(100, range[1] - range[0]);
        assertEquals("a000", lexicon.keyAt(range[0]));
        assertEquals("a099", lexicon.keyAt(range[1] - 1));
        // "a05" matches a050 to a059, ten entries; "c" matches none, so both ends are equal; the
        // empty prefix covers all 102.
        range = lexicon.prefixRange("a05");
        assertEquals(10, range[1] - range[0]);
        range = lexicon.prefixRange("c");
        assertEquals(range[0], range[1]);
        assertArrayEquals(new int[]{0, 102}, lexicon.prefixRange(""));
    }

    @Test
    public void autocorrectTakesAClearWinnerAndLeavesKnownCapitalsAndNumbersAlone() throws IOException {
        Suggest suggest = suggest("the\t250\nthen\t120\ntea\t90\nthey\t150\nten\t60\nzebra\t20\n", new UserWords());
        // "teh" corrects to "the" and keeps the typed capital for "Teh"; passing false turns
        // correction off, all-caps "TEH" is left alone, the known word "tea" is not corrected and
        // a digit in "te4" yields no candidates.
        assertEquals("the", suggest.suggest("teh", 3, true).autocorrect);
        assertEquals("The", suggest.suggest("Teh", 3, true).autocorrect);
        assertNull(suggest.suggest("teh", 3, false).autocorrect);
        assertNull(suggest.suggest("TEH", 3, true).autocorrect);
        Suggest.Result known = suggest.suggest("tea", 3, true);
        assertTrue(known.known);
        assertNull(known.autocorrect);
        assertTrue(suggest.suggest("te4", 3, true).candidates.isEmpty());
        // Too far from every word: nothing to correct to.
        assertNull(suggest.suggest("qqqqq", 3, true).autocorrect);
        // A rare word is corrected only when its score clears the cost threshold.
        assertNull(suggest.suggest("zebar", 3, true).autocorrect);
        // Completions come first by frequency.
        assertEquals("they", suggest.suggest("the", 3, true).candidates.get(0).word);
    }

    @Test
    public void joinedWordsAreSuggestedByTheirLastPiece() throws IOException {
        // Only "école" and the elided "l'" are known, so "l'ecol" must be completed on its last
        // piece and joined back with the accent restored.
        Suggest suggest = suggest("école\t200\nl'\t10\n", new UserWords());
        Suggest.Result result = suggest.suggest("l'ecol", 3, true);
        assertEquals("l'école", result.candidates.get(0).word);
    }

    @Test
    public void distanceWeighsNeighboursSwapsAndDoubledLetters() throws IOException {
        Suggest suggest = suggest("a\t1\n", new UserWords());
        // A swap costs 0.7, "w" beside "e" on QWERTY 0.55, the distant "p" the full 1, and a
        // doubled letter 0.5. With a bound of 0.5, six substitutions report 1.5, not their full
        // sum.
        assertEquals(0.7f, suggest.distance("teh", "the", 9), 0.001f);
        assertEquals(0.55f, suggest.distance("thw", "the", 9), 0.001f);   // w next to e
        assertEquals(1f, suggest.distance("thp", "the", 9), 0.001f);
        assertEquals(0.5f, suggest.distance("lett", "let", 9), 0.001f);
        assertEquals(1.5f, suggest.distance("abcdef", "uvwxyz", 0.5f), 0.001f);
        // The allowed cost grows with word length: 0.3 at 2 letters, 1.0 at 4, 1.6 at 7 and 2.1 at
        // 8.
        assertEquals(0.3f, Suggest.maxCost(2), 0f);
        assertEquals(1.0f, Suggest.maxCost(4), 0f);
        assertEquals(1.6f, Suggest.maxCost(7), 0f);
        assertEquals(2.1f, Suggest.maxCost(8), 0f);
        // applyCase copies the typed case: typed all caps gives all caps, and a leading capital
        // gives a leading capital while keeping the word's accents.
        assertEquals("THE", Suggest.applyCase("TE", "the"));
        assertEquals("Été", Suggest.applyCase("Et", "été"));
    }

    @Test
    public void learnedWordsRankAboveDictionaryWords() throws IOException {
        UserWords user = new UserWords();
        Suggest suggest = suggest("keyboard\t120\nkeyboards\t100\n", user);
        assertEquals("keyboard", suggest.suggest("keyb", 3, true).candidates.get(0).word);
        // Learning "keybind" once with the picked flag puts it ahead of more frequent dictionary
        // words and stops it from being autocorrected.
        user.learn("keybind", 1, true);
        assertEquals("keybind", suggest.suggest("keyb", 3, true).candidates.get(0).word);
        assertNull(suggest.suggest("keybind", 3, true).autocorrect);
    }

    @Test
    public void proximityFollowsTheKeysAsDrawn() {
        Proximity azerty = Proximity.of(Layout.build(Layout.Page.LETTERS, Layout.Letters.AZERTY,
                new Layout.Options()));
        // On AZERTY "a" and "z" are one unit apart; replacing "a" with "q" below it costs 0.55,
        // with a far letter or a character not on the page the full 1, and NONE charges nothing
        // for the same letter.
        assertEquals(1f, azerty.distance('a', 'z'), 0.001f);
        assertEquals(0.55f, azerty.substitution('a', 'q'), 0.001f);
        assertEquals(0.8f, azerty.substitution('a', 's'), 0.001f);   // the next row's second key
        assertEquals(1f, azerty.substitution('a', 'r'), 0.001f);
        assertEquals(1f, azerty.substitution('a', '7'), 0.001f);
        assertEquals(0f, Proximity.NONE.substitution('x', 'x'), 0f);
    }

    @Test
    public void userWordsLearnTrustPruneAndRoundTrip() {
        UserWords user = new UserWords();
        // A word learned once unpicked is not trusted, a second use makes it trusted, and a picked
        // word is trusted at once; a 41-letter word is not kept.
        user.learn("once", 10, false);
        assertFalse(user.trusted("once"));
        user.learn("once", 11, false);
        assertTrue(user.trusted("once"));
        user.learn("picked", 11, true);
        assertTrue(user.trusted("picked"));
        user.learn("x".repeat(41), 11, true);
        assertEquals(2, user.size());
        assertEquals(Arrays.asList("once", "picked"), sorted(user.complete("")));

        // parse skips a line with a non-numeric field and one with too few fields; after serialize
        // the source no longer reports itself dirty.
        UserWords copy = UserWords.parse(user.serialize() + "broken\tx\t1\nshort\t1\n");
        assertFalse(user.dirty());
        assertEquals(2, copy.count("once"));
        assertEquals(2, copy.size());

        UserWords full = new UserWords();
        // MAX words are learned with values 0 to MAX-1, then w0 is used again and "fresh" added;
        // MAX/4 entries are dropped, leaving MAX - MAX/4 + 1. Single-use w1 goes, while w0 stays
        // with count 2.
        for (int i = 0; i < UserWords.MAX; i++) full.learn("w" + i, i, false);
        full.learn("w0", UserWords.MAX, false);
        full.learn("fresh", UserWords.MAX, false);
        assertEquals(UserWords.MAX - UserWords.MAX / 4 + 1, full.size());
        assertEquals(0, full.count("w1"));      // old and used once: pruned
        assertEquals(2, full.count("w0"));      // used again lately: kept
    }

    private static List<String> sorted(List<String> words) {
        // Copies before sorting so the list complete returned is left as it was; sort(null) uses
        // String's natural order.
        List<String> out = new ArrayList<>(words);
        out.sort(null);
        return out;
    }

    @Test
    public void languageFollowsTheLayoutUnlessChosen() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // The layout decides the language (qwerty en, azerty fr) until LANGUAGE is set, but the
        // last step gives "en" for qwerty even with LANGUAGE still "de".
        assertEquals("en", prefs.language());
        prefs.set(Prefs.LAYOUT, "azerty");
        assertEquals("fr", prefs.language());
        prefs.set(Prefs.LANGUAGE, "en");
        assertEquals("en", prefs.language());
        prefs.set(Prefs.LAYOUT, "QWERTZ");
        prefs.set(Prefs.LANGUAGE, "de");
        assertEquals("de", prefs.language());
        prefs.set(Prefs.LAYOUT, "qwerty");
        assertEquals("en", prefs.language());
    }
}
