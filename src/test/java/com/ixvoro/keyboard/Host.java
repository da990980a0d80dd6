package com.ixvoro.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The keyboard as the system runs it: the service's input view bound to a real field. */
final class Host {
    final ServiceController<KeyboardService> controller;
    final KeyboardService service;
    final FrameLayout root;
    final KeyboardView keys;
    EditText edit;

    /** A keyboard on a fresh field of this type in a plain activity. */
    static Host on(int inputType, int imeOptions) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        EditText edit = new EditText(screen.get());
        edit.setInputType(inputType);
        edit.setImeOptions(imeOptions);
        screen.get().setContentView(edit);
        return new Host(screen, edit);
    }

    Host(ActivityController<? extends Activity> screen, EditText field) {
        // Each test starts as a new process would: nothing learned or copied yet.
        ReflectionHelpers.setStaticField(Store.class, "user", null);
        Store.clips().clear();
        controller = Robolectric.buildService(KeyboardService.class).create();
        service = controller.get();
        root = (FrameLayout) service.onCreateInputView();
        keys = (KeyboardView) root.getChildAt(0);
        attach(field, screen);
    }

    /** Binds the keyboard to a field, as the system does when the field takes focus. */
    void attach(EditText field, ActivityController<? extends Activity> screen) {
        edit = field;
        field.requestFocus();
        screen.windowFocusChanged(true);
        EditorInfo info = new EditorInfo();
        InputConnection ic = field.onCreateInputConnection(info);
        service.onCreateInputMethodInterface().startInput(ic, info);
        service.onStartInputView(info, false);
        settle();
        relayout();
    }

    /** Lays the input view out again, as the window does after a panel opens. */
    void relayout() {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    String text() {
        return edit.getText().toString();
    }

    /** Lets the service's worker and the main looper run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void settle() {
        long until = System.currentTimeMillis() + 150;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    Layout.Key key(String label) {
        Layout.Key key = keys.layout().findLabel(label);
        if (key == null) throw new AssertionError("no key " + label + " on " + keys.layout().page);
        return key;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        keys.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(String label) {
        Layout.Key key = key(label);
        touch(MotionEvent.ACTION_DOWN, key.centerX(), key.centerY());
        touch(MotionEvent.ACTION_UP, key.centerX(), key.centerY());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps each character's key; capitals through shift, other characters through ?123. */
    void type(String text) {
        for (char c : text.toCharArray()) {
            String s = String.valueOf(c);
            String lower = s.toLowerCase();
            if (c != ' ' && keys.layout().findLabel(s) == null && keys.layout().findLabel(lower) == null
                    && keys.layout().page != Layout.Page.LETTERS) tap("ABC");
            if (c == ' ') {
                tap(" ");
            } else if (keys.layout().findLabel(s) == null && keys.layout().findLabel(lower) != null) {
                tap("⇧");
                tap(lower);
            } else {
                if (keys.layout().findLabel(s) == null) tap("?123");
                tap(s);
            }
        }
        settle();
    }

    /** Holds a key down for a while, as a long press, and leaves the finger there. */
    Layout.Key hold(String label, long millis) {
        Layout.Key key = key(label);
        touch(MotionEvent.ACTION_DOWN, key.centerX(), key.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return key;
    }

    /** Draws the keyboard, as the strip finds its items while drawing, then taps the strip at x. */
    void tapStrip(float x) {
        keys.draw(new Canvas(Bitmap.createBitmap(keys.getWidth(), keys.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(MotionEvent.ACTION_DOWN, x, 10);
        touch(MotionEvent.ACTION_UP, x, 10);
        settle();
    }

    /** Taps word slot 0, 1 or 2 of the strip. */
    void tapSlot(int slot) {
        float micW = keys.strip.mic ? 50 * service.getResources().getDisplayMetrics().density : 0;
        tapStrip((keys.getWidth() - micW) / 6f * (slot * 2 + 1));
    }

    String[] strip() {
        return keys.strip.words.clone();
    }
}
