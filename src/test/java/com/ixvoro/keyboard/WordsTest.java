/*
 * Runs suggestions, autocorrect, learning and layout switching on real fields through Host;
 * keyboard() waits until the service's suggest field is set before a test types. Two shadows turn
 * the system's input method switching and picker into counters, reset before each test, so taps
 * and menu choices can be counted. Strip contents are polled with Host.waitFor, because expected
 * words may not be there at once.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.inputmethodservice.InputMethodService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** Jobs 3, 4 and 5: suggestions, autocorrect, learning, layouts and languages, on real fields. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WordsTest.Switching.class, WordsTest.Picker.class})
public class WordsTest {

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    /** The system offering to switch input methods, and counting the switches asked for. */
    @Implements(InputMethodService.class)
    public static class Switching extends ShadowService {
        static int switches;

        @Implementation
        protected boolean shouldOfferSwitchingToNextInputMethod() {
            return true;
        }

        @Implementation
        protected boolean switchToNextInputMethod(boolean onlyCurrentIme) {
            switches++;
            return true;
        }
    }

    /** The system's input method picker, counting the times it is asked for. */
    @Implements(InputMethodManager.class)
    public static class Picker extends ShadowInputMethodManager {
        static int shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown++;
        }
    }

    @Before
    public void reset() {
        Switching.switches = 0;
        Picker.shown = 0;
    }

    private static Host keyboard(int inputType) {
        Host host = Host.on(inputType, 0);
        // Reads the private suggest field by reflection; word assertions made before it is set
        // could fail.
        Host.waitFor(() -> ReflectionHelpers.getField(host.service, "suggest") != null);
        return host;
    }

    @Test
    public void stripShowsWordsAndATapCommitsOneWithASpace() {
        Host host = keyboard(TEXT);
        host.type("peopl");
        Host.waitFor(() -> Arrays.asList(host.strip()).contains("people"));
        assertEquals(KeyboardView.Strip.WORDS, host.keys.strip.mode);
        // Tapping the slot holding "people" replaces the partial word and adds a space.
        host.tapSlot(Arrays.asList(host.strip()).indexOf("people"));
        assertEquals("people ", host.text());
    }

    @Test
    public void aSeparatorAppliesTheCorrectionAndOneBackspaceUndoesIt() {
        Host host = keyboard(TEXT);
        // A space applies the correction, and one backspace right after restores what was typed
        // with its space.
        host.type("teh ");
        assertEquals("the ", host.text());
        host.tap("⌫");
        assertEquals("teh ", host.text());
        // "adn" is also corrected before "!" from the symbols page, and contractions gain their
        // apostrophe on space.
        host.type("adn");
        host.tap("?123");
        host.tap("!");
        assertEquals("teh and!", host.text());
        host.type(" dont didnt isnt ");
        assertEquals("teh and! don't didn't isn't ", host.text());

        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // With AZERTY the French words get accents and cedillas on space, while the unfinished
        // last word stays as typed and is only offered on the strip; the layout is then set back
        // to QWERTY for the hosts that follow.
        prefs.set(Prefs.LAYOUT, "azerty");
        Host french = keyboard(TEXT);
        french.type("tres bien ca va apres la fenetre il a merc");
        Host.waitFor(() -> Arrays.asList(french.strip()).contains("merci"));
        assertTrue(Arrays.asList(french.strip()).contains("merci"));
        assertEquals("très bien ça va après la fenêtre il a merc", french.text());
        prefs.set(Prefs.LAYOUT, "qwerty");

        // A name field and a disabled AUTOCORRECT preference both leave "teh" uncorrected.
        Host name = keyboard(TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name.type("teh ");
        assertEquals("teh ", name.text());
        prefs.set(Prefs.AUTOCORRECT, false);
        Host off = keyboard(TEXT);
        off.type("teh ");
        assertEquals("teh ", off.text());
    }

    @Test
    public void learnedWordsAreSavedLoadedAgainSuggestedAndNotCorrected() {
        Host host = keyboard(TEXT);
        host.type("zorblat");
        // Committing the typed word learns it; destroying the controller must leave user_words.tsv
        // in the no-backup directory.
        host.tapSlot(0);                       // the typed word, kept as typed
        assertEquals("zorblat ", host.text());
        host.controller.destroy();
        File saved = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "user_words.tsv");
        assertTrue(saved.exists());

        // With Store.user cleared, the next host must read the words back from that file, suggest
        // "zorblat" and not correct it.
        ReflectionHelpers.setStaticField(Store.class, "user", null);   // a new process
        Host again = keyboard(TEXT);
        again.type("zorbla");
        Host.waitFor(() -> Arrays.asList(again.strip()).contains("zorblat"));
        assertTrue(Arrays.asList(again.strip()).contains("zorblat"));
        again.type("t ");
        assertEquals("zorblat ", again.text());
    }

    @Test
    public void theSpaceBarMenuChangesKeysLabelAndDictionary() {
        Host host = keyboard(TEXT);
        assertEquals("English", spaceLabel(host));
        // Choosing a layout from the space menu changes the first row, the space label and the
        // dictionary, which is polled until it knows a French word.
        choose(host, 0);                       // AZERTY
        assertEquals("a", host.keys.layout().rows.get(0).keys[0].label);
        assertEquals("Français", spaceLabel(host));
        Host.waitFor(() -> knows(host, "beaucoup"));
        host.type("beauc");
        Host.waitFor(() -> Arrays.asList(host.strip()).contains("beaucoup"));
        assertTrue(Arrays.asList(host.strip()).contains("beaucoup"));
        host.tap(" ");

        choose(host, 2);                       // QWERTZ
        assertEquals("z", host.keys.layout().rows.get(0).keys[5].label);
        assertEquals("Deutsch", spaceLabel(host));
        // A set LANGUAGE decides the label for hosts created afterwards.
        new Prefs(RuntimeEnvironment.getApplication()).set(Prefs.LANGUAGE, "en");
        assertEquals("English", spaceLabel(keyboard(TEXT)));

        // The fourth item opens the system picker.
        choose(host, 3);
        assertEquals(1, Picker.shown);
    }

    @Test
    public void theGlobeKeySwitchesAndItsLongPressOpensThePicker() {
        Host host = keyboard(TEXT);
        // A tap switches once; a 500 ms hold opens the picker instead and does not switch again.
        host.tap("🌐");
        assertEquals(1, Switching.switches);
        Layout.Key globe = host.hold("🌐", 500);
        host.touch(MotionEvent.ACTION_UP, globe.centerX(), globe.centerY());
        assertEquals(1, Picker.shown);
        assertEquals(1, Switching.switches);
    }

    private static boolean knows(Host host, String word) {
        Lexicon lexicon = ReflectionHelpers.getField(host.service, "lexicon");
        // The field is null until a dictionary is loaded, hence the check.
        return lexicon != null && lexicon.knows(word);
    }

    private static String spaceLabel(Host host) {
        return ReflectionHelpers.getField(host.keys, "spaceLabel");
    }

    /** Long-presses space and slides onto item i of its menu. */
    private static void choose(Host host, int item) {
        Layout.Key space = host.hold(" ", 600);
        android.graphics.RectF popup = ReflectionHelpers.getField(host.keys, "popupRect");
        // The popup is split into four equal cells; the finger slides to the centre of the chosen
        // cell and lifts there.
        float cell = popup.width() / 4;
        float x = popup.left + cell * item + cell / 2;
        host.touch(MotionEvent.ACTION_MOVE, x, popup.centerY());
        host.touch(MotionEvent.ACTION_UP, x, popup.centerY());
        host.settle();
    }
}
