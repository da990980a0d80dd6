/*
 * Keeps a small in-memory clipboard history, newest first, with expiry, plus a marker for the clip
 * last offered. Every method is synchronized on the instance, so adding and listing from different
 * threads see one consistent list. list also prunes expired entries as a side effect.
 */
package com.ixvoro.keyboard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Clips {
    static final int MAX = 6;
    static final long TTL = 60 * 60 * 1000L;
    static final long FRESH = 90 * 1000L;

    static final class Clip {
        final String text;
        final long time;

        Clip(String text, long time) {
            this.text = text;
            this.time = time;
        }
    }

    private final List<Clip> clips = new ArrayList<>();
    private String offered;

    /**
     * Sensitive or blank text is never stored. Text is cut to 20000 chars before the duplicate
     * check, and a duplicate moves to the front; adding "b" to [a, b] gives [b, a].
     */
    synchronized void add(String text, boolean sensitive, long now) {
        if (text == null || sensitive) return;
        if (text.length() > 20000) text = text.substring(0, 20000);
        if (text.trim().isEmpty()) return;
        for (Iterator<Clip> it = clips.iterator(); it.hasNext(); ) {
            if (it.next().text.equals(text)) it.remove();
        }
        clips.add(0, new Clip(text, now));
        while (clips.size() > MAX) clips.remove(clips.size() - 1);
    }

    synchronized List<Clip> list(long now) {
        // Also drops clips stamped later than now, as happens if the clock moves backwards.
        clips.removeIf(clip -> now - clip.time > TTL || now < clip.time);
        return new ArrayList<>(clips);
    }

    /**
     * Returns the newest clip only if it was added within FRESH and differs from the text last
     * passed to used.
     */
    synchronized Clip fresh(long now) {
        List<Clip> list = list(now);
        if (list.isEmpty()) return null;
        Clip clip = list.get(0);
        if (now - clip.time > FRESH) return null;
        if (clip.text.equals(offered)) return null;
        return clip;
    }

    synchronized void used(String text) {
        offered = text;
    }

    synchronized void remove(String text) {
        clips.removeIf(clip -> clip.text.equals(text));
    }

    synchronized void clear() {
        clips.clear();
        offered = null;
    }
}
