/*
 * Plain JUnit tests, run without Robolectric, of the static rules typing rests on. Caps decides
 * capitals and the double-space period from the text before the cursor. Field turns input type and
 * IME options into page, mode and feature flags. Layout builds pages whose row weights and heights
 * are checked, and Accents supplies per-language popups.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;

import java.util.Locale;

/** The rules typing rests on: capitals, what a field asks for, the pages and their popups. */
public class RulesTest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Test
    public void sentenceStartsSkipAbbreviationsAndInitials() {
        // Empty text counts as a sentence start. "end." with no space does not, and neither do an
        // abbreviation, a single initial or a bare ")".
        assertTrue(Caps.sentenceStart(""));
        assertTrue(Caps.sentenceStart("Hi. "));
        assertTrue(Caps.sentenceStart("Really?  "));
        assertTrue(Caps.sentenceStart("end.) "));
        assertTrue(Caps.sentenceStart("line\n"));
        assertFalse(Caps.sentenceStart("end."));
        assertFalse(Caps.sentenceStart("see Dr. "));
        assertFalse(Caps.sentenceStart("J. "));
        assertFalse(Caps.sentenceStart("a word "));
        assertFalse(Caps.sentenceStart(") "));
    }

    @Test
    public void autoShiftFollowsTheFieldsCapsFlags() {
        // CAP_CHARACTERS always shifts, and CAP_WORDS shifts after "one (" but not mid-word.
        // Without cap flags nothing shifts, and a number field ignores the caps flag.
        assertTrue(Caps.autoShift(TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, "ab"));
        assertTrue(Caps.autoShift(TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "one ("));
        assertFalse(Caps.autoShift(TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "one"));
        assertTrue(Caps.autoShift(TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "Ok. "));
        assertFalse(Caps.autoShift(TEXT, ""));
        assertFalse(Caps.autoShift(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, ""));
    }

    @Test
    public void doubleSpacePeriodOnlyAfterAWordOrAClosingMark() {
        // A period is allowed after a word, a closing mark or an emoji (a surrogate pair), but not
        // after a period, after two spaces or at the start.
        assertTrue(Caps.doubleSpacePeriod("ok "));
        assertTrue(Caps.doubleSpacePeriod("(ok) "));
        assertTrue(Caps.doubleSpacePeriod("\uD83D\uDE00 "));
        assertFalse(Caps.doubleSpacePeriod("ok. "));
        assertFalse(Caps.doubleSpacePeriod("ok  "));
        assertFalse(Caps.doubleSpacePeriod(" "));
    }

    @Test
    public void fieldsDecidePagesModesAndWhatIsLearned() {
        // A web password asks for the number row and turns off suggestions, emoji and learning.
        Field password = Field.of(TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 0);
        assertTrue(password.password && password.numberRow);
        assertFalse(password.suggestions || password.emoji || password.learning);
        assertTrue(Field.of(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 0).password);
        assertEquals(Layout.Page.NUMBER, Field.of(InputType.TYPE_CLASS_DATETIME, 0).page);
        assertEquals(Layout.Page.PHONE, Field.of(InputType.TYPE_CLASS_PHONE, 0).page);

        Field email = Field.of(TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS, 0);
        assertEquals(Layout.Mode.EMAIL, email.mode);
        assertFalse(email.suggestions || email.emoji);
        assertEquals(Layout.Mode.URL, Field.of(TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0).mode);

        Field name = Field.of(TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, 0);
        // A person name keeps suggestions but not autocorrect. AUTO_COMPLETE also stops
        // autocorrect, and NO_SUGGESTIONS still allows emoji.
        assertTrue(name.suggestions && !name.autocorrect);
        assertFalse(Field.of(TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE, 0).autocorrect);
        Field plain = Field.of(TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 0);
        assertTrue(!plain.suggestions && plain.emoji);
        assertFalse(Field.of(TEXT, EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING).learning);
        // TYPE_NULL gives a raw field, and a null EditorInfo falls back to the letters page.
        assertTrue(Field.of(InputType.TYPE_NULL, 0).raw);
        assertEquals(Layout.Page.LETTERS, Field.of(null).page);
    }

    @Test
    public void fieldActionsResolveToNoneWithoutAnEnterAction() {
        assertEquals(EditorInfo.IME_ACTION_GO, Field.of(TEXT, EditorInfo.IME_ACTION_GO).action);
        // Unspecified, and any action with IME_FLAG_NO_ENTER_ACTION, resolve to IME_ACTION_NONE.
        assertEquals(EditorInfo.IME_ACTION_NONE, Field.of(TEXT, EditorInfo.IME_ACTION_UNSPECIFIED).action);
        assertEquals(EditorInfo.IME_ACTION_NONE, Field.of(TEXT,
                EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION).action);
    }

    @Test
    public void letterPagesKeepTheirRowsAsWideAsEachOther() {
        for (Layout.Letters letters : Layout.Letters.values()) {
            Layout layout = Layout.build(Layout.Page.LETTERS, letters, new Layout.Options());
            // QWERTZ rows are 11 units wide, others 10; row 2 matches the page width, the bottom
            // row stays 10 and four rows give height 4.
            float units = letters == Layout.Letters.QWERTZ ? 11f : 10f;
            assertEquals(units, layout.units(), 0f);
            assertEquals(units, layout.rows.get(2).weight(), 0f);
            assertEquals(10f, layout.rows.get(3).weight(), 0f);
            assertEquals(4f, layout.totalHeight(), 0f);
        }
        Layout.Options options = new Layout.Options();
        options.numberRow = true;
        options.globe = true;
        Layout numbers = Layout.build(Layout.Page.LETTERS, Layout.Letters.QWERTY, options);
        // The number row adds 0.8, giving 4.8, and takes the digit hints off the first letter row.
        // With the globe key, space is 3 units wide.
        assertEquals(4.8f, numbers.totalHeight(), 0.001f);
        assertNull(numbers.rows.get(1).keys[0].hint);
        assertEquals(3f, numbers.find(Layout.SPACE).width, 0f);
        assertEquals(10f, numbers.rows.get(4).weight(), 0f);
    }

    @Test
    public void topRowsOfferTheirDigitFirstAndEmailRowsTheirDomains() {
        Layout letters = Layout.build(Layout.Page.LETTERS, Layout.Letters.QWERTZ, new Layout.Options());
        Layout.Key e = letters.findLabel("e");
        // A top-row key hints its digit and offers it first in the popup, before accents; "ü" has
        // no hint.
        assertEquals("3", e.hint);
        assertEquals("3", e.popup[0]);
        assertEquals("é", e.popup[1]);
        assertNull(letters.findLabel("ü").hint);

        Layout.Options options = new Layout.Options();
        options.mode = Layout.Mode.EMAIL;
        Layout email = Layout.build(Layout.Page.LETTERS, Layout.Letters.QWERTY, options);
        // Email mode swaps the emoji key for "@", and the text key types ".com", while the bottom
        // row stays 10 units.
        assertTrue(email.findLabel("@") != null && email.find(Layout.EMOJI) == null);
        assertEquals(".com", email.find(Layout.TEXT).output);
        assertEquals(10f, email.rows.get(3).weight(), 0f);
        // The second symbol page always has the plain text bottom row.
        assertTrue(Layout.build(Layout.Page.SYMBOLS2, Layout.Letters.QWERTY, options).findLabel(",") != null);
        Layout phone = Layout.build(Layout.Page.PHONE, Layout.Letters.QWERTY, options);
        // Phone digits hint their letters.
        assertEquals("ABC", phone.findLabel("2").hint);
        assertEquals(10f, phone.units(), 0f);
    }

    @Test
    public void accentsFollowTheLanguageAndUpperCaseKeepsOneLetter() {
        assertEquals("’", Accents.popup("'", "fr")[0]);
        assertArrayEquals(Accents.symbolPopup("'"), Accents.popup("'", "en"));
        assertEquals("ä", Accents.popup("a", "de")[0]);
        assertEquals("á", Accents.popup("a", null)[0]);
        assertNull(Accents.popup("b", "fr"));
        // Java's upper case of "ß" is "SS"; Layout.upper keeps one letter.
        assertEquals("ß", Layout.upper("ß", Locale.GERMAN));
        assertEquals("É", Layout.upper("é", Locale.FRENCH));
    }
}
