package com.ixvoro.keyboard;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void opensWithItsCards() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        List<String> shown = texts(activity.getWindow().getDecorView());
        for (String title : new String[]{"Ixvoro Keyboard", "Setup", "Try it", "Layout", "Language",
                "Typing", "Touch", "Learned words", "Voice input", "Privacy", "Version 1.0"}) {
            assertTrue(title + " in " + shown, shown.contains(title));
        }
        assertNotNull(activity.findViewById(R.id.try_field));
    }
}
