package com.ixvoro.keyboard;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the keys are, for the distances the predictions run on.
 *
 * <p>Built from the Layout, measured along each row as it is displayed.
 */
final class Proximity {

    /** An empty table: every pair of distinct keys costs the full 1. */
    static final Proximity NONE = new Proximity(new HashMap<>());

    /**
     * Each char maps to {x centre, row index}. Both are in key widths, taking a row's height as
     * one unit.
     */
    private final Map<Character, float[]> centers;

    private Proximity(Map<Character, float[]> centers) {
        this.centers = centers;
    }

    static Proximity of(Layout layout) {
        Map<Character, float[]> centers = new HashMap<>();
        float width = layout.units();

        int row = 0;
        for (Layout.Row r : layout.rows) {
            // A row that fills its width starts at 0 and is scaled to it, so
            // it spreads exactly as wide as it is displayed.
            float start = r.fill ? 0 : (width - r.weight()) / 2;
            float scale = r.fill ? width / r.weight() : 1;
            for (Layout.Key k : r.keys) {
                float w = k.width * scale;
                if (k.code > 0 && k.label.length() == 1) {
                    // Every char Lexicon.key returns for the label gets this key's centre. A char
                    // seen again on a later key overwrites the earlier one.
                    for (char c : Lexicon.key(k.label).toCharArray()) {
                        centers.put(c, new float[]{start + w / 2, row});
                    }
                }
                // Advances past every key, including ones not recorded, so gaps keep later keys in
                // place.
                start += w;
            }
            row++;
        }

        return new Proximity(centers);
    }

    /** Distance between two keys, in key widths. Unknown keys are far apart. */
    float distance(char a, char b) {
        float[] ca = centers.get(a);
        float[] cb = centers.get(b);
        // 9 is far above the 1.6 limit, so unknown keys always cost the full 1.
        if (ca == null || cb == null) return 9f;
        float dx = ca[0] - cb[0];
        float dy = ca[1] - cb[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Cost of reading {@code a} where {@code b} was meant — 0 for the letter
     * itself, less for nearby keys, 1 otherwise. Keys the table doesn't know
     * cost the full 1.
     */
    float substitution(char a, char b) {
        if (a == b) return 0;
        float d = distance(a, b);
        // A same-row neighbour at 1.0 costs 0.55, as does a staggered diagonal (dx 0.5, dy 1 →
        // 1.118). A same-row gap of 1.5 costs 0.8.
        if (d <= 1.15f) return 0.55f;
        if (d <= 1.6f) return 0.8f;
        return 1.0f;
    }
}
