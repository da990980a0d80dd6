/*
 * Tests the settings activity as Robolectric launches it. The setup steps follow
 * InputMethodManager's enabled list and the secure default input method, which are re-read on
 * resume and on window focus. The try field is bound to a Host, and choices and switches are
 * stored in Prefs and then read by a new keyboard. The learned word count and the microphone
 * permission line are also covered. The helpers walk the view tree to find views by shown text or
 * content description. The WordsTest.Picker shadow counts picker displays.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 11 to 15: the settings app, launched in the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WordsTest.Picker.class)
public class SettingsActivityTest {

    /**
     * Pre-order walk: each view comes before its children, so results follow screen order.
     */
    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView text : all(view, TextView.class)) out.add(text.getText().toString());
        return out;
    }

    /**
     * Returns the first view whose text or content description equals the given text.
     */
    private static <T extends TextView> T find(SettingsActivity activity, Class<T> type, String text) {
        for (T view : all(activity.getWindow().getDecorView(), type)) {
            if (text.equals(view.getText().toString()) || text.equals(view.getContentDescription())) return view;
        }
        throw new AssertionError("no " + text);
    }

    private static SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void opensWithItsHeaderCardsPrivacyAndVersion() {
        SettingsActivity activity = open();
        List<String> shown = texts(activity.getWindow().getDecorView());
        for (String title : new String[]{"Ixvoro Keyboard", "A private keyboard for French, English and German",
                "Setup", "Try it", "Layout", "Language", "Typing", "Touch", "Learned words", "Voice input",
                "Privacy", "Everything you type stays on this device.", "Version 1.0"}) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        assertNotNull(all(activity.getWindow().getDecorView(), ImageView.class).get(0).getDrawable());
    }

    @Test
    public void setupStepsFollowTheSystemsState() {
        // The shadow's counter is static, so it is reset before this test counts.
        WordsTest.Picker.shown = 0;
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        TextView enable = find(activity, TextView.class, "Open settings");
        TextView choose = find(activity, TextView.class, "Choose keyboard");
        TextView ready = find(activity, TextView.class, "All set: the keyboard is ready.");
        // At first the keyboard is not enabled: "Open settings" shows, choosing is disabled and
        // the ready line is hidden.
        assertEquals(View.VISIBLE, enable.getVisibility());
        assertFalse(choose.isEnabled());
        assertEquals(View.GONE, ready.getVisibility());
        enable.performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(new InputMethodInfo(
                "com.ixvoro.keyboard", KeyboardService.class.getName(), "Ixvoro Keyboard", null)));
        // Pausing and resuming makes the activity re-read the now enabled list.
        controller.pause().resume();
        assertEquals(View.GONE, enable.getVisibility());
        assertTrue(choose.isEnabled());
        choose.performClick();
        // Choosing shows the system picker once.
        assertEquals(1, WordsTest.Picker.shown);

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.ixvoro.keyboard/.KeyboardService");
        // The default method is checked again when the window regains focus.
        activity.onWindowFocusChanged(true);
        assertEquals(View.GONE, choose.getVisibility());
        assertEquals(View.VISIBLE, ready.getVisibility());
    }

    @Test
    public void theTryFieldTakesTextFromTheKeyboard() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The Host binds to the activity's own try field; auto-capitals at the start turn "so "
        // into "So ".
        Host host = new Host(controller, (EditText) controller.get().findViewById(R.id.try_field));
        host.type("so ");
        assertEquals("So ", host.text());
    }

    @Test
    public void choicesAndSwitchesAreStoredAndTheKeyboardFollowsThem() {
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        // Stored before the activity opens, so the radio reflects it; the layout default is
        // Automatic (QWERTY).
        prefs.set(Prefs.HEIGHT, "large");
        SettingsActivity activity = open();
        assertTrue(find(activity, RadioButton.class, "Large").isChecked());
        assertTrue(find(activity, RadioButton.class, "Automatic (QWERTY)").isChecked());
        find(activity, RadioButton.class, "QWERTZ").performClick();
        find(activity, RadioButton.class, "Small").performClick();
        find(activity, RadioButton.class, "Français").performClick();
        // Each click is stored at once.
        assertEquals("qwertz", prefs.string(Prefs.LAYOUT, null));
        assertEquals("small", prefs.string(Prefs.HEIGHT, null));
        assertEquals("fr", prefs.language());

        Switch autocorrect = find(activity, Switch.class, "Autocorrect");
        assertTrue(autocorrect.isChecked());
        ((View) autocorrect.getParent()).performClick();    // the whole row toggles
        assertFalse(prefs.bool(Prefs.AUTOCORRECT));
        find(activity, Switch.class, "Number row").performClick();
        assertTrue(prefs.bool(Prefs.NUMBER_ROW));
        // These switches start on, so one click each turns them off.
        for (String name : new String[]{"Suggestions", "Auto-capitalisation", "Double-space period",
                "Key previews", "Sound on key press", "Vibrate on key press", "Learn new words"}) {
            find(activity, Switch.class, name).performClick();
        }
        for (String key : new String[]{Prefs.SUGGESTIONS, Prefs.AUTOCAPS, Prefs.DOUBLE_SPACE,
                Prefs.PREVIEWS, Prefs.SOUND, Prefs.VIBRATE, Prefs.LEARN}) {
            assertFalse(key, prefs.bool(key));
        }
        // A new activity reads the stored value back.
        assertFalse(find(open(), Switch.class, "Autocorrect").isChecked());

        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        Layout layout = host.keys.layout();
        assertEquals(Layout.Letters.QWERTZ, layout.letters);
        // With QWERTZ and the small height, row 0 is 0.8 high; "teh " stays as typed because
        // autocorrect is off.
        assertEquals(0.8f, layout.rows.get(0).height, 0f);
        host.type("teh ");
        assertEquals("teh ", host.text());
    }

    @Test
    public void learnedWordsAreCountedAndCleared() {
        // The activity counts the same UserWords the store holds; a new word shows after focus
        // returns.
        UserWords words = Store.user(RuntimeEnvironment.getApplication());
        words.learn("one", 1, true);
        SettingsActivity activity = open();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("1 learned word"));
        words.learn("two", 1, true);
        activity.onWindowFocusChanged(true);
        assertTrue(texts(activity.getWindow().getDecorView()).contains("2 learned words"));
        find(activity, TextView.class, "Clear").performClick();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("0 learned words"));
        // After Clear the count shows 0 at once; the test then waits until the word list is no
        // longer dirty.
        Host.waitFor(() -> !words.dirty());
        assertFalse(words.dirty());
    }

    @Test
    public void theMicrophoneLineShowsItsStateAndAsks() {
        SettingsActivity activity = open();
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Microphone not allowed"));
        find(activity, TextView.class, "Allow").performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // After the grant, the permission callback refreshes the line and hides "Allow".
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Microphone allowed"));
        assertEquals(View.GONE, find(activity, TextView.class, "Allow").getVisibility());
    }
}
