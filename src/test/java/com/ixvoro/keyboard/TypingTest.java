/*
 * Drives the keyboard through a Host built for each field's input type and IME action: it taps,
 * holds and touches keys by label, then checks the field's text, the shown page, popups, the strip
 * mode and the feedback produced. Touch points come from Layout.Key geometry and the display
 * density, so offsets written in dp are scaled to pixels first. Clicks.played is static, so it
 * outlives any one host, and the feedback test clears it before each sequence it checks.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.text.InputType;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1, 2, 6 and 10: typing, pages, popups, pads, cursor drag and key feedback on real fields. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypingTest.Clicks.class)
public class TypingTest {

    /** The host's audio manager, keeping the key clicks it is asked to play. */
    @Implements(AudioManager.class)
    public static class Clicks extends ShadowAudioManager {
        /**
         * Static so the shadow the runner installs and the test read the same list; it holds every
         * effect asked for until cleared.
         */
        static final List<Integer> played = new ArrayList<>();

        /**
         * Replaces the platform call so each requested effect is only recorded, in call order,
         * which lets a test compare the exact sequence.
         */
        @Implementation
        protected void playSoundEffect(int effect) {
            played.add(effect);
        }
    }

    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * Text plus sentence capitalisation, the case in which letters after the start or after ". "
     * are expected upper case.
     */
    private static final int SENTENCES = TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;

    @Test
    public void lettersComposeShiftAndAutoCapitalise() {
        // Both "h" at the start and "s" after ". " come out capitalised although the input is all
        // lower case.
        Host host = Host.on(SENTENCES, 0);
        host.type("hi. so");
        assertEquals("Hi. So", host.text());

        // A plain text field has no automatic caps, so the same input stays lower case. One shift
        // tap capitalises only "A", two taps lock so "CD" stay upper, and a further tap leaves the
        // lock so "e" is lower.
        Host plain = Host.on(TEXT, 0);
        plain.type("hi. so ");
        assertEquals("hi. so ", plain.text());
        plain.tap("⇧");
        plain.type("ab");
        plain.tap("⇧");
        plain.tap("⇧");
        plain.type("cd");
        plain.tap("⇧");
        plain.type("e");
        assertEquals("hi. so AbCDe", plain.text());

        // Without suggestions, as in a password field, a letter still spends the one-shot shift.
        Host password = Host.on(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        password.type("Abc");
        assertEquals("Abc", password.text());
    }

    @Test
    public void deleteShrinksTheWordRemovesASelectionAndRepeats() {
        Host host = Host.on(TEXT, 0);
        host.type("one twos");
        host.tap("⌫");
        assertEquals("one two", host.text());
        // Typing a space and deleting it gives back the same text, so delete after a separator
        // removes just that space.
        host.type(" ");
        host.tap("⌫");
        assertEquals("one two", host.text());
        // With "one " selected, one delete removes the whole selection rather than a single
        // character.
        host.edit.setSelection(0, 4);
        host.tap("⌫");
        assertEquals("two", host.text());
        host.edit.setSelection(3);
        host.settle();
        // Holding delete for 600 ms before lifting is expected to repeat until all of "two" is
        // gone.
        host.hold("⌫", 600);
        Layout.Key delete = host.key("⌫");
        host.touch(MotionEvent.ACTION_UP, delete.centerX(), delete.centerY());
        assertEquals("", host.text());
    }

    @Test
    public void enterTypesANewlineOrPerformsTheFieldsAction() {
        Host area = Host.on(TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0);
        area.type("a");
        area.tap("⏎");
        area.type("b");
        assertEquals("a\nb", area.text());

        // A one-slot array lets the lambda record the action it receives; -1 means no action
        // arrived.
        int[] done = {-1};
        Host search = Host.on(TEXT, EditorInfo.IME_ACTION_SEARCH);
        search.edit.setOnEditorActionListener((v, action, event) -> {
            done[0] = action;
            return true;
        });
        search.tap("⏎");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, done[0]);
        // The field's action also picks the enter key's icon, read here from the view.
        assertEquals(R.drawable.ic_search, iconOf(search));
        assertEquals(R.drawable.ic_send, iconOf(Host.on(TEXT, EditorInfo.IME_ACTION_SEND)));
        assertEquals(R.drawable.ic_previous, iconOf(Host.on(TEXT, EditorInfo.IME_ACTION_PREVIOUS)));
    }

    /**
     * Reads a private field by reflection, so renaming actionIcon breaks this helper at run time
     * rather than at compile time.
     */
    private static int iconOf(Host host) {
        return ReflectionHelpers.getField(host.keys, "actionIcon");
    }

    @Test
    public void symbolPagesAndTheirWayBack() {
        Host host = Host.on(TEXT, 0);
        host.tap("?123");
        assertEquals(Layout.Page.SYMBOLS, host.keys.layout().page);
        host.tap("=\\<");
        assertEquals(Layout.Page.SYMBOLS2, host.keys.layout().page);
        host.tap("ABC");
        assertEquals(Layout.Page.LETTERS, host.keys.layout().page);
        // After "don", tapping the apostrophe on the symbols page returns to letters by itself, so
        // "t" is typed as a letter.
        host.type("don");
        host.tap("?123");
        host.tap("'");
        assertEquals(Layout.Page.LETTERS, host.keys.layout().page);
        host.type("t");
        // After "!" from the symbols page, a space brings back the letters page.
        host.tap("?123");
        host.tap("!");
        host.tap(" ");
        assertEquals(Layout.Page.LETTERS, host.keys.layout().page);
        assertEquals("don't! ", host.text());
    }

    @Test
    public void longPressPopupsTypeTheChosenItem() {
        Host host = Host.on(TEXT, 0);
        // Lifting where the hold began picks the popup's first item, which for "e" is the digit 3.
        Layout.Key e = host.hold("e", 400);
        host.touch(MotionEvent.ACTION_UP, e.centerX(), e.centerY());   // the first item: the digit
        float cell = 48 * host.service.getResources().getDisplayMetrics().density;   // a popup cell
        host.hold("e", 400);
        // One cell to the right and half a cell above the key's top lands on the second item, "é".
        host.touch(MotionEvent.ACTION_MOVE, e.centerX() + cell, e.y - cell / 2);
        host.touch(MotionEvent.ACTION_UP, e.centerX() + cell, e.y - cell / 2);
        host.settle();
        assertEquals("3é", host.text());

        Host mail = Host.on(TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0);
        assertTrue(mail.keys.layout().findLabel("@") != null);
        mail.type("a");
        // Sliding just right of centre and half a key above picks one of the ".com" popup's
        // endings; the later tap adds ".com", so the text must be "a.<ending>.com".
        Layout.Key com = mail.hold(".com", 400);
        mail.touch(MotionEvent.ACTION_MOVE, com.centerX() + 1, com.y - com.h / 2);
        mail.touch(MotionEvent.ACTION_UP, com.centerX() + 1, com.y - com.h / 2);
        mail.tap(".com");
        assertTrue(mail.text(), mail.text().matches("a\\.(fr|eu|net|org|be|ch|de|io)\\.com"));
        assertTrue(Host.on(TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0).keys.layout().findLabel("/") != null);
    }

    @Test
    public void fieldsGetTheirPads() {
        // Number and date-time classes both get the number pad; the phone class gets its own pad
        // with a "#" key.
        assertEquals(Layout.Page.NUMBER, Host.on(InputType.TYPE_CLASS_NUMBER, 0).keys.layout().page);
        assertEquals(Layout.Page.NUMBER, Host.on(InputType.TYPE_CLASS_DATETIME, 0).keys.layout().page);
        Host phone = Host.on(InputType.TYPE_CLASS_PHONE, 0);
        assertEquals(Layout.Page.PHONE, phone.keys.layout().page);
        phone.type("12");
        phone.tap("#");
        assertEquals("12#", phone.text());

        // A password field gives its first row a height factor of 0.8, still types letters and
        // digits, and keeps the toolbar rather than words on the strip.
        Host password = Host.on(TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        assertEquals(0.8f, password.keys.layout().rows.get(0).height, 0f);
        password.type("ab1");
        assertEquals("ab1", password.text());
        assertEquals(KeyboardView.Strip.TOOLBAR, password.keys.strip.mode);
    }

    @Test
    public void doubleSpaceTypesAPeriod() {
        Host host = Host.on(TEXT, 0);
        // Two spaces after a word become a period and a single space: "so  " gives "so. ".
        host.type("so  ");
        assertEquals("so. ", host.text());
    }

    @Test
    public void slidingOnTheSpaceBarMovesTheCursor() {
        Host host = Host.on(TEXT, 0);
        host.type("abc def");
        Layout.Key space = host.key(" ");
        host.touch(MotionEvent.ACTION_DOWN, space.centerX(), space.centerY());
        // A step is 11 dp. The first move goes 17 dp left of centre and the second three steps
        // further; the cursor lands at 4, three places before the end at 7, while the text is
        // unchanged.
        float step = 11 * host.service.getResources().getDisplayMetrics().density;
        host.touch(MotionEvent.ACTION_MOVE, space.centerX() - 17 * step / 11, space.centerY());
        host.touch(MotionEvent.ACTION_MOVE, space.centerX() - 17 * step / 11 - 3 * step, space.centerY());
        host.touch(MotionEvent.ACTION_UP, space.centerX() - 17 * step / 11 - 3 * step, space.centerY());
        host.settle();
        assertEquals("abc def", host.text());
        assertEquals(4, host.edit.getSelectionStart());
    }

    @Test
    public void feedbackAndHeightFollowThePreferences() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        Host host = Host.on(TEXT, 0);
        // Cleared so that only these four taps count: letter, space, delete and enter must each
        // request their own effect, in that order.
        Clicks.played.clear();
        host.tap("a");
        host.tap(" ");
        host.tap("⌫");
        host.tap("⏎");
        assertEquals(Arrays.asList(AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_SPACEBAR,
                AudioManager.FX_KEYPRESS_DELETE, AudioManager.FX_KEYPRESS_RETURN), Clicks.played);
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(host.keys).lastHapticFeedbackPerformed());
        assertTrue(previewShows(host));
        // Height under the default preferences, kept to compare with the "large" setting below.
        int normal = host.keys.getMeasuredHeight();

        // The host is built only after all four preferences are written, so it starts with them.
        prefs.set(Prefs.VIBRATE, false);
        prefs.set(Prefs.SOUND, false);
        prefs.set(Prefs.PREVIEWS, false);
        prefs.set(Prefs.HEIGHT, "large");
        Host quiet = Host.on(TEXT, 0);
        Clicks.played.clear();
        quiet.tap("a");
        // The test expects -1, meaning no haptic feedback was recorded for the tap.
        assertEquals(-1, shadowOf(quiet.keys).lastHapticFeedbackPerformed());
        assertTrue(Clicks.played.isEmpty());
        assertFalse(previewShows(quiet));
        assertTrue(quiet.keys.getMeasuredHeight() > normal);
    }

    /** Whether a finger on "g" draws the preview bubble above it. */
    private static boolean previewShows(Host host) {
        Layout.Key g = host.key("g");
        host.touch(MotionEvent.ACTION_DOWN, g.centerX(), g.centerY());
        // The view is drawn into a bitmap of its own size while the finger is still down; the
        // touch is then cancelled rather than lifted.
        Bitmap bitmap = Bitmap.createBitmap(host.keys.getWidth(), host.keys.getHeight(), Bitmap.Config.ARGB_8888);
        host.keys.draw(new Canvas(bitmap));
        host.touch(MotionEvent.ACTION_CANCEL, g.centerX(), g.centerY());
        // The probe pixel is 35% of a key width left of the key's centre and two pixels above its
        // top, a spot the key does not cover, and it must match the theme's popup colour exactly.
        return bitmap.getPixel((int) (g.centerX() - g.w * 0.35f), (int) g.y - 2) == new Theme(host.service).popup;
    }
}
