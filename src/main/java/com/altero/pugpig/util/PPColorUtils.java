package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * Colour helpers on ARGB ints. 65793 (0x010101) is the "no colour" value and is never returned for
 * a real colour.
 */
public class PPColorUtils {

    public static final int NO_COLOR = 0x010101;

    /**
     * Parses "#RRGGBB", "#AARRGGBB", "#RGB" (the "#" may be left out) or a colour name ("red",
     * "lightgray", "orange", "clear" ...); 65793 when the string is not a colour.
     */
    public static int colorFromString(String string) {
        if (string == null) {
            return NO_COLOR;
        }
        String s = string.trim();
        String hex = s.startsWith("#") ? s.substring(1) : s;
        // A 3-digit form is expanded, so "#f80" becomes "ff8800" and then 0xFFFF8800.
        if (hex.matches("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8}")) {
            if (hex.length() == 3) {
                hex = new String(new char[]{hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1),
                        hex.charAt(2), hex.charAt(2)});
            }
            // Parsed as a long so 8-digit values above 0x7FFFFFFF, such as "FF000000", do not
            // overflow; the int cast keeps the low 32 bits.
            long value = Long.parseLong(hex, 16);
            if (hex.length() == 6) {
                // Six digits carry no alpha, so they are made fully opaque.
                value |= 0xFF000000L;
            }
            return realColor((int) value);
        }
        // These names are handled here; Color.parseColor does not know them.
        switch (s.toLowerCase(Locale.US)) {
            case "clear": return Color.TRANSPARENT;
            case "orange": return 0xFFFF8000;
            case "brown": return 0xFF996633;
            default: break;
        }
        try {
            // Color.parseColor accepts hex only with a leading "#".
            return realColor(Color.parseColor(s));
        } catch (IllegalArgumentException e) {
            return NO_COLOR;
        }
    }

    /**
     * Black or white, whichever reads better on the background (a translucent background is taken
     * as drawn over white).
     */
    public static int textColorForBackgroundColor(int backgroundColor) {
        // Mid-grey 0x808080 gives about 0.502, so it gets black text; a fully transparent colour
        // counts as white.
        return luminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * A pressed/highlighted variant: darker for light colours, lighter for dark ones; alpha kept.
     */
    public static int highlightColorForColor(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Judged as if opaque, so translucency does not change whether the colour is darkened or
        // lightened.
        if (luminance(color | 0xFF000000) > 0.5) {
            r = (int) (r * 0.75f);
            g = (int) (g * 0.75f);
            b = (int) (b * 0.75f);
        } else {
            // Moves each channel 35% of the way to 255, for example 0 becomes 89. Darkening maps
            // 255 to 191; both stay within 0..255.
            r += (int) ((255 - r) * 0.35f);
            g += (int) ((255 - g) * 0.35f);
            b += (int) ((255 - b) * 0.35f);
        }
        return realColor(Color.argb(Color.alpha(color), r, g, b));
    }

    /**
     * A disabled variant: the same colour at 40% of its opacity.
     */
    public static int disabledColorForColor(int color) {
        // 255 becomes 102.
        return colorWithAlpha(color, Math.round(Color.alpha(color) * 0.4f));
    }

    /**
     * The colour with its alpha replaced (0..255).
     */
    public static int colorWithAlpha(int color, int alpha) {
        // Out-of-range values are clamped, for example 300 becomes 255.
        int a = Math.max(0, Math.min(255, alpha));
        return realColor((color & 0x00FFFFFF) | (a << 24));
    }

    /**
     * A colour from components in 0..1.
     */
    public static int colorWith(float red, float green, float blue, float alpha) {
        return realColor(Color.argb(component(alpha), component(red), component(green), component(blue)));
    }

    private static int component(float f) {
        // 0.5 gives 128, since 127.5 rounds up.
        return Math.max(0, Math.min(255, Math.round(f * 255f)));
    }

    /** Fully transparent 0x010101 is shown as plain transparent, so it is not taken for "no colour". */
    private static int realColor(int color) {
        return color == NO_COLOR ? Color.TRANSPARENT : color;
    }

    private static double luminance(int color) {
        // Composites over white, then applies weights 0.299, 0.587 and 0.114, giving a value in
        // 0..1.
        double a = Color.alpha(color) / 255.0;
        double r = (Color.red(color) * a + 255 * (1 - a)) / 255.0;
        double g = (Color.green(color) * a + 255 * (1 - a)) / 255.0;
        double b = (Color.blue(color) * a + 255 * (1 - a)) / 255.0;
        return 0.299 * r + 0.587 * g + 0.114 * b;
    }
}
