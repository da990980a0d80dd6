/*
 * Reads and writes keyboard settings in one private SharedPreferences store, filling in defaults
 * on read and saving with apply(). Typed getters turn stored strings into a letter layout, a
 * language code, a key-height multiplier, a recent-emoji list and a per-emoji tone map. The list
 * and the map are stored as space-joined text, so each getter depends on the format its matching
 * setter writes.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Simple preference wrapper. Booleans default to on, except the number row. */
final class Prefs {

    static final String NAME = "settings";

    static final String VIBRATE = "vibrate", SOUND = "sound", PREVIEWS = "previews";
    static final String AUTOCAPS = "autocaps", AUTOCORRECT = "autocorrect";
    static final String DOUBLE_SPACE = "double_space", SUGGESTIONS = "suggestions";
    static final String NUMBER_ROW = "number_row", LAYOUT = "layout";
    static final String LANGUAGE = "language", HEIGHT = "height", LEARN = "learn";
    static final String EMOJI_RECENT = "emoji_recent", EMOJI_TONES = "emoji_tones";

    final SharedPreferences sp;

    Prefs(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    boolean bool(String key) {
        // A key that was never set reads true, except NUMBER_ROW, which reads false.
        return sp.getBoolean(key, !NUMBER_ROW.equals(key));
    }

    void set(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    String string(String key, String fallback) {
        return sp.getString(key, fallback);
    }

    void set(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    /** The language the system has the device in, read without context. */
    static String deviceLanguage() {
        try {
            // If the system configuration can't be read here, the JVM default locale supplies the
            // language instead.
            return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        } catch (RuntimeException e) {
            return Locale.getDefault().getLanguage();
        }
    }

    Layout.Letters letters() {
        return Layout.Letters.parse(string(LAYOUT, "auto"), deviceLanguage());
    }

    /**
     * The language the keys speak: the chosen one if set, otherwise inferred
     * from the letter layout and the device language.
     */
    String language() {
        String chosen = string(LANGUAGE, "auto");
        // Only "fr" and "en" count as explicit choices; any other value, "auto" included, is
        // inferred. For example, an AZERTY layout gives "fr" on any device, while QWERTZ on an
        // English device gives "de".
        if ("fr".equals(chosen) || "en".equals(chosen)) return chosen;

        String device = deviceLanguage();
        Layout.Letters letters = letters();
        if (letters == Layout.Letters.AZERTY) return "fr";
        if ("fr".equals(device)) return "fr";
        return letters == Layout.Letters.QWERTZ ? "de" : "en";
    }

    /** Key-height multiplier. */
    float heightScale() {
        // An unset or unrecognised value scales by 1.0.
        switch (string(HEIGHT, "normal")) {
            case "small": return 0.88f;
            case "large": return 1.12f;
            default: return 1.0f;
        }
    }

    /** Recently used emoji, stored joined by spaces. */
    List<String> recentEmoji() {
        String raw = string(EMOJI_RECENT, "");
        // Splitting an empty string would give one empty entry, so it returns an empty list
        // instead.
        if (raw.isEmpty()) return new ArrayList<>();
        // Copied into an ArrayList so callers can add and remove; the list from Arrays.asList has
        // a fixed size.
        return new ArrayList<>(Arrays.asList(raw.split(" ")));
    }

    void recentEmoji(List<String> list) {
        set(EMOJI_RECENT, String.join(" ", list));
    }

    /** Preferred skin tone per base emoji (space-separated "key=value" pairs). */
    Map<String, String> emojiTones() {
        Map<String, String> map = new HashMap<>();
        // Entries with no '=', or with '=' first, are skipped, and the value keeps everything
        // after the first '='.
        for (String entry : string(EMOJI_TONES, "").split(" ")) {
            int sep = entry.indexOf('=');
            if (sep > 0) map.put(entry.substring(0, sep), entry.substring(sep + 1));
        }
        return map;
    }

    void emojiTones(Map<String, String> map) {
        // Keys must hold no space or '=' and values no space, or they split differently when read
        // back.
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet())
            out.append(e.getKey()).append('=').append(e.getValue()).append(' ');
        set(EMOJI_TONES, out.toString().trim());
    }
}
