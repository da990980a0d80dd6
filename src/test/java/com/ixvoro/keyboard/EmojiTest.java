/*
 * Tests the emoji panel on a host field, and the Emoji and Prefs helpers behind it. Touches go
 * straight to the panel's dispatchTouchEvent, then the main looper is idled. where() reads the
 * private fields cell, scrollY and lines by reflection to find an emoji's on-screen centre, so
 * renaming them breaks this test. The last two tests check table parsing, the recent list and tone
 * storage without any view.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Job 7: the emoji panel on a real field. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    /**
     * Set by the first test before any touch helper runs.
     */
    private Host host;
    private EmojiPanel panel;

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idling runs what the tap posted, so its effect is visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre of an emoji in its category, as the panel shows it now. */
    private float[] where(String base) {
        float cell = ReflectionHelpers.getField(panel, "cell");
        float scroll = ReflectionHelpers.getField(panel, "scrollY");
        for (Object line : (List<?>) ReflectionHelpers.getField(panel, "lines")) {
            List<Emoji.Item> items = ReflectionHelpers.getField(line, "items");
            // Lines without items are skipped, and so is the recent category, so the match is the
            // emoji in its own category and not its copy among recents.
            if (items == null || "recent".equals(ReflectionHelpers.getField(line, "category"))) continue;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).base.equals(base)) {
                    float top = ReflectionHelpers.getField(line, "top");
                    float height = ReflectionHelpers.getField(line, "height");
                    // Column i gives x = i * cell + cell / 2. Line top minus scrollY turns content
                    // position into view position, and half the line height centres y.
                    return new float[]{i * cell + cell / 2, top - scroll + height / 2};
                }
            }
        }
        throw new AssertionError("no " + base);
    }

    private float barY() {
        // 10 px above the panel's bottom edge, inside its bottom bar.
        return panel.getHeight() - 10;
    }

    @Test
    public void theEmojiPanelTypesTonesRemembersAndCloses() {
        host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        panel = (EmojiPanel) host.root.getChildAt(1);
        Map<String, List<Emoji.Item>> table = Store.emoji(host.service);
        // The loaded table has exactly categories 1 to 8 of Emoji.CATEGORIES, in that order.
        assertEquals(Arrays.asList(Emoji.CATEGORIES).subList(1, 9), Arrays.asList(table.keySet().toArray()));
        assertTrue(table.get("smileys").size() > 50);
        // The panel fills its data map off the main thread, so positions cannot be read until it
        // is non-empty.
        Host.waitFor(() -> !((Map<?, ?>) ReflectionHelpers.getField(panel, "data")).isEmpty());

        host.type("hi ");
        host.tap("☺");
        host.relayout();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The keys become INVISIBLE, not GONE, and the panel matches their height.
        assertEquals(View.INVISIBLE, host.keys.getVisibility());
        assertEquals(host.keys.getHeight(), panel.getHeight());

        float[] grin = where("😀");
        tap(grin[0], grin[1]);
        assertEquals("hi 😀", host.text());
        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        assertEquals("😀", prefs.recentEmoji().get(0));

        float[] wave = where("👋");
        touch(MotionEvent.ACTION_DOWN, wave[0], wave[1]);
        // Holding for 1000 ms opens the tone sheet, whose bounds are read from toneRect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(MotionEvent.ACTION_UP, wave[0], wave[1]);
        RectF sheet = ReflectionHelpers.getField(panel, "toneRect");
        // The sheet is taken as six equal cells; 3.5 widths is the centre of cell index 3, which
        // appends the tone U+1F3FD.
        tap(sheet.left + sheet.width() / 6 * 3.5f, sheet.centerY());
        assertEquals("hi 😀👋\uD83C\uDFFD", host.text());
        assertEquals("👋\uD83C\uDFFD", prefs.emojiTones().get("👋"));
        assertEquals(Arrays.asList("👋\uD83C\uDFFD", "😀"), prefs.recentEmoji());
        // Recents changed, so the position is read again; the plain tap now types the remembered
        // tone.
        wave = where("👋");
        tap(wave[0], wave[1]);                  // the remembered tone
        assertEquals("hi 😀👋\uD83C\uDFFD👋\uD83C\uDFFD", host.text());

        float side = 56 * panel.getResources().getDisplayMetrics().density;
        // Each side button is 56 dp; after both and 8 dp, the rest splits into nine tabs. Tab 8's
        // centre is side + 4 dp + 8.5 tab widths, and choosing it scrolls the grid.
        float tabW = (panel.getWidth() - side * 2 - 8 * panel.getResources().getDisplayMetrics().density) / 9;
        tap(side + 4 * panel.getResources().getDisplayMetrics().density + tabW * 8.5f, barY());
        assertEquals(8, (int) ReflectionHelpers.getField(panel, "tab"));
        assertTrue((float) ReflectionHelpers.getField(panel, "scrollY") > 0);

        // Centre of the right side button, which deletes one emoji with its tone.
        float delete = panel.getWidth() - side / 2;
        tap(delete, barY());
        assertEquals("hi 😀👋\uD83C\uDFFD", host.text());
        touch(MotionEvent.ACTION_DOWN, delete, barY());
        // Held for 510 ms it deletes three times, removing the toned wave, the grin and the space,
        // which leaves "hi".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(510));   // at once, at 420 and at 480 ms
        touch(MotionEvent.ACTION_UP, delete, barY());
        assertEquals("hi", host.text());

        // The left side button closes the panel and shows the keys again.
        tap(side / 2, barY());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, host.keys.getVisibility());
    }

    @Test
    public void parseKeepsWhatTheDeviceDrawsAndDropsPartialTones() {
        // The "x" before any category and the "//" note are ignored, and so is the blank line. A
        // line whose glyph cannot be drawn is dropped. Key order follows first appearance.
        String table = "x\n// note\n@smileys\na a1 a2\n\nb b1 missing\nmissing\n@flags\nf\n@smileys\nc\n";
        Map<String, List<Emoji.Item>> parsed = Emoji.parse(table, glyph -> !glyph.equals("missing"));
        assertEquals(Arrays.asList("smileys", "flags"), Arrays.asList(parsed.keySet().toArray()));
        List<Emoji.Item> smileys = parsed.get("smileys");
        assertEquals(1, smileys.size());        // the repeated category replaced the first
        assertEquals("c", smileys.get(0).base);
        // If any tone on a line cannot be drawn, the item keeps none of them.
        Map<String, List<Emoji.Item>> first = Emoji.parse("@s\na a1 a2\nb b1 missing\n", glyph -> !glyph.equals("missing"));
        assertEquals(Arrays.asList("a1", "a2"), Arrays.asList(first.get("s").get(0).tones));
        assertEquals(0, first.get("s").get(1).tones.length);
    }

    @Test
    public void recentsMoveToTheFrontAndStayWithTheirTones() {
        // use moves the chosen item to the front and trims to the limit; a limit of 0 still keeps
        // the new item.
        assertEquals(Arrays.asList("b", "a", "c"), Emoji.use(Arrays.asList("a", "b", "c"), "b", 3));
        assertEquals(Arrays.asList("d", "a"), Emoji.use(Arrays.asList("a", "b", "c"), "d", 2));
        assertEquals(Arrays.asList("d"), Emoji.use(Arrays.asList("a"), "d", 0));

        Prefs prefs = new Prefs(RuntimeEnvironment.getApplication());
        assertTrue(prefs.recentEmoji().isEmpty());
        assertTrue(prefs.emojiTones().isEmpty());
        prefs.recentEmoji(Arrays.asList("😀", "👋\uD83C\uDFFD"));
        assertEquals(Arrays.asList("😀", "👋\uD83C\uDFFD"), new Prefs(RuntimeEnvironment.getApplication()).recentEmoji());
        Map<String, String> tones = new java.util.HashMap<>();
        tones.put("👋", "👋\uD83C\uDFFD");
        tones.put("👍", "👍\uD83C\uDFFF");
        prefs.emojiTones(tones);
        assertEquals(tones, new Prefs(RuntimeEnvironment.getApplication()).emojiTones());
        // "=x" has an empty key and "noequals" has no separator, so only the last pair is read
        // back.
        prefs.set(Prefs.EMOJI_TONES, "=x noequals 👍=👍\uD83C\uDFFB");
        assertEquals(1, prefs.emojiTones().size());
    }
}
