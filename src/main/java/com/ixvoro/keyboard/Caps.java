/*
 * Decides automatic capitalisation and double-space-to-period from the text before the cursor.
 * autoShift reads the editor's input-type flags and delegates to wordStart or sentenceStart.
 * sentenceStart walks backwards over spaces and closing marks to the terminator, then rejects
 * known abbreviations and single-letter initials.
 */
package com.ixvoro.keyboard;

import android.view.inputmethod.EditorInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class Caps {
    /**
     * The word before a period is lower-cased before lookup; entries with an inner period such as
     * "e.g" match because the word scan stops only at whitespace or '('.
     */
    private static final Set<String> ABBREVIATIONS = new HashSet<>(Arrays.asList(
            "m", "mm", "mme", "mmes", "mlle", "mlles", "dr", "pr", "me", "st", "ste",
            "mr", "mrs", "ms", "cf", "ex", "p", "pp", "vs", "env", "av", "bd",
            "réf", "ref", "tél", "tel", "fig", "vol", "n°", "e.g", "i.e"));

    private Caps() { }

    /**
     * Example: "See Dr. " skips the space, reaches '.', and reads "dr", an abbreviation, so the
     * result is false; "Done. " reads "done" and returns true.
     */
    static boolean sentenceStart(CharSequence text) {
        if (text == null) return true;
        int i = text.length() - 1;
        if (i < 0) return true;
        char last = text.charAt(i);
        if (last == '\n') return true;
        // Text ending in a non-whitespace character means the cursor is inside a word, so no
        // shift.
        if (!Character.isWhitespace(last)) return false;
        while (i >= 0 && isSpace(text.charAt(i))) i--;
        if (i < 0) return true;
        if (text.charAt(i) == '\n') return true;
        while (i >= 0 && (isClosing(text.charAt(i)) || isSpace(text.charAt(i)))) i--;
        if (i < 0) return false;
        char terminator = text.charAt(i);
        if (terminator == '!' || terminator == '?' || terminator == '…') return true;
        if (terminator != '.') return false;
        int wordEnd = i;
        int wordStart = i - 1;
        while (wordStart >= 0 && !Character.isWhitespace(text.charAt(wordStart)) && text.charAt(wordStart) != '(') wordStart--;
        String word = text.subSequence(wordStart + 1, wordEnd).toString().toLowerCase(Locale.ROOT);
        // An empty word means the period follows whitespace or '(' directly, or starts the text.
        if (word.isEmpty()) return true;
        if (ABBREVIATIONS.contains(word)) return false;
        // A single capital letter before the period is taken as an initial.
        if (wordEnd - wordStart - 1 == 1 && Character.isUpperCase(text.charAt(wordStart + 1))) return false;
        return true;
    }

    static boolean wordStart(CharSequence text) {
        if (text == null || text.length() == 0) return true;
        char last = text.charAt(text.length() - 1);
        return Character.isWhitespace(last) || last == '(' || last == '"' || last == '«';
    }

    /**
     * Flags are checked in order: CAP_CHARACTERS beats CAP_WORDS, which beats CAP_SENTENCES;
     * non-text classes never shift.
     */
    static boolean autoShift(int inputType, CharSequence text) {
        if ((inputType & EditorInfo.TYPE_MASK_CLASS) != EditorInfo.TYPE_CLASS_TEXT) return false;
        if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) return true;
        if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_WORDS) != 0) return wordStart(text);
        if ((inputType & EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES) != 0) return sentenceStart(text);
        return false;
    }

    /**
     * True when the text ends in one space after a letter, digit, closing quote or bracket, other
     * symbol or surrogate half; "hi " qualifies, "hi. " does not.
     */
    static boolean doubleSpacePeriod(CharSequence before) {
        if (before == null || before.length() < 2) return false;
        int n = before.length();
        if (before.charAt(n - 1) != ' ') return false;
        char c = before.charAt(n - 2);
        return Character.isLetterOrDigit(c) || c == ')' || c == '"' || c == '»' || c == '”' || c == '\u2019'
                || Character.getType(c) == Character.OTHER_SYMBOL || Character.isSurrogate(c);
    }

    private static boolean isClosing(char c) {
        return c == ')' || c == ']' || c == '"' || c == '»' || c == '”' || c == '’' || c == '\'';
    }

    /**
     * Newline is deliberately absent because sentenceStart tests it separately as a line start.
     */
    private static boolean isSpace(char c) {
        return c == ' ' || c == '\u00A0' || c == '\u202F' || c == '\t';
    }
}
