/*
 * Parses a line-based emoji list into ordered categories and maintains a recent-use list. parse
 * keeps only glyphs the supplied Glyphs checker accepts.
 */
package com.ixvoro.keyboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Emoji {
    static final String[] CATEGORIES = {"recent", "smileys", "nature", "food", "travel", "activities", "objects", "symbols", "flags"};

    interface Glyphs {
        boolean has(String glyph);
    }

    static final class Item {
        final String base;
        final String[] tones;

        Item(String base, String[] tones) {
            this.base = base;
            this.tones = tones;
        }
    }

    static Map<String, List<Item>> parse(String data, Glyphs glyphs) {
        Map<String, List<Item>> categories = new LinkedHashMap<>();
        List<Item> current = null;
        for (String line : data.split("\n")) {
            if (line.isEmpty() || line.startsWith("//")) continue;
            if (line.startsWith("@")) {
                current = new ArrayList<>();
                categories.put(line.substring(1).trim(), current);
                continue;
            }
            if (current == null) continue;
            String[] parts = line.trim().split(" ");
            if (!glyphs.has(parts[0])) continue;
            String[] tones = new String[parts.length - 1];
            System.arraycopy(parts, 1, tones, 0, tones.length);
            boolean ok = true;
            for (String tone : tones) if (!glyphs.has(tone)) {
                ok = false;
                break;
            }
            // Tones are all-or-nothing: if any one is rejected, the base is kept without variants.
            if (!ok) tones = new String[0];
            current.add(new Item(parts[0], tones));
        }
        return categories;
    }

    /**
     * Returns a new list with base first, then the other recents in order, capped at max; use([a,
     * b, c], "b", 3) gives [b, a, c]. A max below 1 still returns base alone.
     */
    static List<String> use(List<String> recents, String base, int max) {
        List<String> next = new ArrayList<>();
        next.add(base);
        for (String recent : recents) {
            if (!recent.equals(base) && next.size() < max) next.add(recent);
        }
        return next;
    }
}
