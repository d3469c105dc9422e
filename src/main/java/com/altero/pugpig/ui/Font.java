package com.altero.pugpig.ui;

import android.graphics.Typeface;

import java.util.Locale;

/**
 * A typeface and a size in pixels (a UIFont).
 */
public class Font {
    public Typeface typeface;
    public float size;

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    /**
     * The typeface of the given family (for example "Sans-Serif", matched without case) and style (Typeface.BOLD, ...).
     */
    public Font(String family, int style, float size) {
        // The root locale keeps lowering independent of the device language, since some languages
        // lower "I" differently. A null family keeps the default.
        this(Typeface.create(family == null ? null : family.toLowerCase(Locale.ROOT), style), size);
    }
}
