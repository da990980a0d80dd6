/*
 * Tests the clipboard history from end to end. The application's ClipboardManager feeds the
 * keyboard service, which shows a fresh clip as a chip in the strip and lists clips in a panel.
 * The first two tests run a Robolectric host and tap the strip at dp offsets, converted to pixels
 * with the service's density. They then reach into the panel by child index, so they depend on its
 * child order. The last two tests drive Clips directly with explicit timestamps.
 */
package com.ixvoro.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Job 8: clipboard history, through the service's own listener on the host's clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    /**
     * The same manager the service watches, so setPrimaryClip here is what the keyboard sees after
     * a settle.
     */
    private final ClipboardManager clipboard = (ClipboardManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);

    private void copy(String text, boolean sensitive) {
        ClipData clip = ClipData.newPlainText("copied", text);
        // A sensitive clip carries the flag in its description extras; the first test expects such
        // a clip never to become a chip.
        if (sensitive) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clip.getDescription().setExtras(extras);
        }
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Strip offsets are written in dp and scaled by the service's own density, so the taps land
     * where the keyboard drew its items.
     */
    private static float dp(Host host, float value) {
        return value * host.service.getResources().getDisplayMetrics().density;
    }

    /** The clips the panel lists, top to bottom. */
    private static List<ViewGroup> rows(ClipPanel panel) {
        // Panel child 1 is a ScrollView whose only child holds the list; non-ViewGroup children,
        // such as the empty list's message, are skipped so only clip rows are returned.
        ViewGroup list = (ViewGroup) ((ScrollView) panel.getChildAt(1)).getChildAt(0);
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup) rows.add((ViewGroup) list.getChildAt(i));
        }
        return rows;
    }

    /**
     * A row's first child is the TextView with the clip's text.
     */
    private static String text(ViewGroup row) {
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    @Test
    public void aFreshClipShowsAsAChipThatPastesOnce() {
        // The password host exists before the copy, so it must hear the clip too and still show no
        // chip, as checked further down.
        Host password = Host.on(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0);
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        copy("secret", true);
        host.settle();
        // The sensitive clip was copied and settled, yet no chip appears.
        assertNull(host.keys.strip.chip);
        copy("copied text", false);
        host.settle();
        assertEquals("copied text", host.keys.strip.chip);
        assertNull(password.keys.strip.chip);

        host.type("x ");
        // The tap at 3 + 4 + 46 * 2 + 30 = 129 dp is where this test expects the chip; pasting it
        // clears the chip, so it pastes once.
        host.tapStrip(dp(host, 3 + 4 + 46 * 2 + 30));
        assertEquals("x copied text", host.text());
        assertNull(host.keys.strip.chip);
    }

    @Test
    public void thePanelListsPastesForgetsClearsAndCloses() {
        Host host = Host.on(InputType.TYPE_CLASS_TEXT, 0);
        // Root child 2 is the clip panel; the keys are child 0.
        ClipPanel panel = (ClipPanel) host.root.getChildAt(2);
        // 3 + 4 + 23 = 30 dp is the strip spot this test uses to open the panel.
        host.tapStrip(dp(host, 3 + 4 + 23));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(rows(panel).isEmpty());      // only the empty list's message

        ((ViewGroup) panel.getChildAt(2)).getChildAt(0).performClick();   // ABC
        assertEquals(View.GONE, panel.getVisibility());

        copy("first", false);
        copy("second", false);
        copy("third", false);
        host.tapStrip(dp(host, 3 + 4 + 23));
        host.relayout();
        // Once laid out again, the panel takes exactly the keyboard's height.
        assertEquals(host.keys.getHeight(), panel.getHeight());
        List<ViewGroup> rows = rows(panel);
        // Rows run newest first, so the last copy is row 0 and the first copy is row 2.
        assertEquals("third", text(rows.get(0)));
        assertEquals("first", text(rows.get(2)));

        // A row's second child forgets that clip, leaving two rows, with "first" now at index 1.
        rows.get(1).getChildAt(1).performClick();          // forget "second"
        rows = rows(panel);
        assertEquals(2, rows.size());
        // Clicking the row itself pastes into the empty field, closes the panel and brings the
        // keys back.
        rows.get(1).performClick();                         // paste "first"
        assertEquals("first", host.text());
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, host.keys.getVisibility());

        host.tapStrip(dp(host, 3 + 4 + 23));
        ((ViewGroup) panel.getChildAt(0)).getChildAt(1).performClick();   // Clear
        assertTrue(rows(panel).isEmpty());
        // Clear empties the system clipboard as well as the list.
        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void clipsKeepTheNewestSixForAnHourWithoutDuplicates() {
        Clips clips = new Clips();
        // Clips stamped 1 to 7; re-adding "clip 3" at 8 moves it to the front instead of
        // duplicating it. The blank and sensitive adds are ignored, and the cap of six drops the
        // oldest, "clip 1".
        for (int i = 1; i <= 7; i++) clips.add("clip " + i, false, i);
        clips.add("clip 3", false, 8);
        clips.add("   ", false, 9);
        clips.add("hidden", true, 9);
        List<String> texts = new ArrayList<>();
        for (Clips.Clip clip : clips.list(10)) texts.add(clip.text);
        assertEquals(java.util.Arrays.asList("clip 3", "clip 7", "clip 6", "clip 5", "clip 4", "clip 2"), texts);
        // At 8 + TTL only "clip 3" remains: a clip aged exactly TTL still lists, while "clip 7",
        // one unit older, does not.
        assertEquals(1, clips.list(8 + Clips.TTL).size());
        // list(0) drops every clip, since all are stamped after that time.
        assertTrue(clips.list(0).isEmpty());    // stamped later than now: the clock went back

        // A 20001-character text is stored cut to 20000 characters.
        clips.add("x".repeat(20001), false, 100);
        assertEquals(20000, clips.list(100).get(0).text.length());
    }

    @Test
    public void onlyANewClipThatWasNotPastedIsFresh() {
        Clips clips = new Clips();
        clips.add("a", false, 1000);
        // Age exactly FRESH still counts as fresh; one unit more does not.
        assertEquals("a", clips.fresh(1000 + Clips.FRESH).text);
        assertNull(clips.fresh(1001 + Clips.FRESH));
        // After used, the same text stays not fresh, even when added again, until clear() resets
        // what was pasted.
        clips.used("a");
        assertNull(clips.fresh(1001));
        clips.add("a", false, 2000);
        assertNull(clips.fresh(2000));
        clips.clear();
        clips.add("a", false, 3000);
        assertEquals("a", clips.fresh(3000).text);
    }
}
