/*
 * Builds, per construction, a palette of ARGB colors, two size scales and three typefaces for the
 * keyboard. The dark or light palette is chosen from the night-mode bits of the current
 * configuration. dp scales sizes by display density; sp also applies the font scale, capped at
 * 1.3. icon hands out tinted drawables cached per resource and color. The typefaces are loaded
 * once into a static holder, so every Theme shares the same set.
 */
package com.ixvoro.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Theme resolves the visual constants from the system dark-mode configuration.
 */
final class Theme {
    final boolean dark;
    /**
     * Colors are 0xAARRGGBB ints ready for paints and drawables.
     */
    final int background, key, keyPressed, function, functionPressed, shadow;
    final int text, text2, hint;
    /**
     * accentSoft is the accent color with a reduced alpha byte, 0x33 in dark and 0x22 in light.
     */
    final int accent, onAccent, accentSoft;
    final int popup, popupBorder, divider;
    final int previewText;
    final float density, scaled;
    private final Context context;
    private final HashMap<Long, Drawable> icons = new HashMap<>();
    final Typeface regular, medium, semibold;

    Theme(Context context) {
        this.context = context;
        // Only UI_MODE_NIGHT_YES selects the dark palette; NO and UNDEFINED both fall to light.
        dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;

        if (dark) {
            background      = 0xFF0E1116;
            key             = 0xFF2A2F38;
            keyPressed      = 0xFF3C434F;
            function        = 0xFF1B1F26;
            functionPressed = 0xFF2C323C;
            shadow          = 0xFF05070A;
            text            = 0xFFF2F4F7;
            text2           = 0xFFA7B0BE;
            hint            = 0xFF7A8494;
            accent          = 0xFF1EC760;
            onAccent        = 0xFF03210F;
            accentSoft      = 0x331EC760;
            popup           = 0xFF353B46;
            popupBorder     = 0xFF4A5261;
            divider         = 0xFF2A303A;
        } else {
            background      = 0xFFE6E9EF;
            key             = 0xFFFFFFFF;
            keyPressed      = 0xFFD5DAE2;
            function        = 0xFFCBD1DB;
            functionPressed = 0xFFB3BBC7;
            shadow          = 0xFFAEB6C2;
            text            = 0xFF101828;
            text2           = 0xFF475467;
            hint            = 0xFF8A94A6;
            accent          = 0xFF0F9F4E;
            onAccent        = 0xFFFFFFFF;
            accentSoft      = 0x220F9F4E;
            popup           = 0xFFFFFFFF;
            popupBorder     = 0xFFD0D5DD;
            divider         = 0xFFCFD3D9;
        }
        previewText     = text;

        density = context.getResources().getDisplayMetrics().density;
        // Respect the system font scale, capped at 1.3x.
        scaled = density * Math.min(1.3f, context.getResources().getConfiguration().fontScale);
        Typeface[] fonts = Fonts.get(context);
        regular = fonts[0];
        medium = fonts[1];
        semibold = fonts[2];
    }

    /** Bundled Inter at three weights, loaded once. */
    static final class Fonts {
        /**
         * Shared by all Theme instances; get locks the class so only one load can happen.
         */
        private static Typeface[] fonts;

        static synchronized Typeface[] get(Context context) {
            if (fonts != null) return fonts;
            // Index order 400, 500, 600 is what the constructor maps to regular, medium and
            // semibold.
            int[] weights = {400, 500, 600};
            Typeface[] loaded = new Typeface[weights.length];
            for (int index = 0; index < weights.length; index++) {
                Typeface typeface = null;
                try {
                    // The variable font's wght axis is set to each weight; a build failure or null
                    // result falls back to the system font.
                    typeface = new Typeface.Builder(context.getAssets(), "fonts/Inter.ttf")
                            .setFontVariationSettings("'wght' " + weights[index])
                            .setWeight(weights[index])
                            .build();
                } catch (RuntimeException ignored) {
                    // Falls back to the system sans-serif below.
                }
                // Only weight 600 falls back to bold, so regular and medium then look the same.
                if (typeface == null) typeface = Typeface.create(Typeface.SANS_SERIF,
                        weights[index] >= 600 ? Typeface.BOLD : Typeface.NORMAL);
                loaded[index] = typeface;
            }
            // Caches the set; later calls return it without using their context.
            return fonts = loaded;
        }
    }

    float dp(float value) {
        return value * density;
    }

    float sp(float value) {
        return value * scaled;
    }

    /** Tinted icons are cached per resource and color. */
    Drawable icon(int resource, int color) {
        // Resource id goes in the high 32 bits, color in the low 32; masking the color stops a
        // negative ARGB value such as 0xFF101828 from sign-extending over the resource bits.
        long cacheKey = ((long) resource << 32) | (color & 0xffffffffL);
        Drawable drawable = icons.get(cacheKey);
        if (drawable == null) {
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables from the same resource.
            drawable = context.getDrawable(resource).mutate();
            drawable.setTint(color);
            icons.put(cacheKey, drawable);
        }
        return drawable;
    }
}
