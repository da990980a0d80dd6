package com.ixvoro.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The start: runs the program in its host (Robolectric). Launches the settings app, binds the
 * keyboard to its try field, types the given text on the keys, prints what the field holds and
 * what the strip shows, and writes pictures of both screens under target/.
 * mvn -B test -Dtest=Start -Dtext="Hello world"
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void run() throws IOException {
        ActivityController<SettingsActivity> screen =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Host host = new Host(screen, (EditText) screen.get().findViewById(R.id.try_field));
        host.type(System.getProperty("text", "Hello world"));
        System.out.println("field: " + host.text());
        System.out.println("strip: " + (host.keys.strip.mode == KeyboardView.Strip.WORDS
                ? Arrays.toString(host.strip()) : "toolbar"));
        View settings = ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        picture(settings, "target/settings.png");
        picture(host.root, "target/keyboard.png");
    }

    private static void picture(View view, String path) throws IOException {
        int width = 411 * 3;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, width, view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
