package com.altero.pugpig.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

/**
 * Localised strings, text measuring and property-string parsing.
 */
public class PPStringUtils {

    /** Package of the generated resource class, used when the app's own package has no match. */
    private static final String LIBRARY_PACKAGE = "com.altero.pugpig.products.lib";

    /**
     * The string resource named key; when there is none, def, or the key itself when def is null.
     */
    public static String getLocalizedString(String key, String def) {
        Context context = DataUtils.context();
        int id = stringId(context, key);
        if (id != 0) {
            return context.getResources().getString(id);
        }
        return def != null ? def : key;
    }

    /**
     * As getLocalizedString, keeping any styling of the resource text.
     */
    public static CharSequence getLocalizedCharSequence(String key, String def) {
        Context context = DataUtils.context();
        int id = stringId(context, key);
        if (id != 0) {
            return context.getResources().getText(id);
        }
        return def != null ? def : key;
    }

    /**
     * The size of the text drawn in the font, wrapped at the maximum width and no taller than the
     * maximum height.
     */
    public static Size stringSizeWithFont(CharSequence text, Font font, Size max) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        if (font != null) {
            if (font.typeface != null) {
                paint.setTypeface(font.typeface);
            }
            paint.setTextSize(font.size);
        }
        // No font keeps the paint's default typeface and size.
        return measure(text, paint, max, 0, 1f, 0f);
    }

    /**
     * The size of the label's own text in its font, with no constraint.
     */
    public static Size stringSizeWithLabel(Label label) {
        return stringSizeWithLabel(label.getText(), label, null);
    }

    /**
     * The size of the label's own text in its font, within the constraint.
     */
    public static Size stringSizeWithLabel(Label label, Size constraint) {
        return stringSizeWithLabel(label.getText(), label, constraint);
    }

    /**
     * The size of the text drawn as the label draws it (font, line spacing, maximum number of
     * lines; 0 lines = unlimited), wrapped at the constraint's width and no taller than its height.
     */
    public static Size stringSizeWithLabel(CharSequence text, Label label, Size constraint) {
        return measure(text, label.getPaint(), constraint, label.getMaxLines(), label.getLineSpacingMultiplier(),
                label.getLineSpacingExtra());
    }

    /**
     * Parses a property string such as {@code iconplacement="left";color=#ff0000;hidden}: entries
     * separated by ";", each {@code key=value} (value optionally in double quotes) or a bare key,
     * which gets the value "". Never null.
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String string) {
        Dictionary d = new Dictionary();
        if (string == null) {
            return d;
        }
        StringBuilder entry = new StringBuilder();
        boolean quoted = false;
        // Runs one step past the end with an added ';' so the last entry is flushed like the
        // others.
        for (int i = 0; i <= string.length(); i++) {
            char c = i < string.length() ? string.charAt(i) : ';';
            if (c == '"') {
                quoted = !quoted;
                entry.append(c);
            } else if (c == ';' && (!quoted || i == string.length())) {
                addProperty(d, entry.toString());
                entry.setLength(0);
                quoted = false;
            } else {
                entry.append(c);
            }
        }
        return d;
    }

    /**
     * The path without the extension of its last component ("a/b.png" gives "a/b").
     */
    public static String stringByRemovingFileExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // Requiring the dot after slash + 1 leaves "a/.hidden" and "a.b/c" unchanged.
        return dot > slash + 1 ? path.substring(0, dot) : path;
    }

    // ----- private -----

    private static void addProperty(Dictionary d, String entry) {
        int eq = entry.indexOf('=');
        // Only the first '=' splits, so a=b=c gives key a and value b=c. Entries with an empty key
        // are dropped.
        String key = (eq < 0 ? entry : entry.substring(0, eq)).trim();
        if (key.length() == 0) {
            return;
        }
        String value = eq < 0 ? "" : entry.substring(eq + 1).trim();
        // Only one surrounding pair of quotes is removed; a lone '"' or inner quotes stay.
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        d.setObject(value, key);
    }

    private static int stringId(Context context, String key) {
        if (context == null || key == null || key.length() == 0) {
            return 0;
        }
        Resources res = context.getResources();
        // The app's package is tried first, so an app string of the same name overrides the
        // library's.
        int id = res.getIdentifier(key, "string", context.getPackageName());
        if (id == 0) {
            id = res.getIdentifier(key, "string", LIBRARY_PACKAGE);
        }
        return id;
    }

    private static Size measure(CharSequence text, TextPaint paint, Size max, int maxLines,
                                float spacingMultiplier, float spacingExtra) {
        if (text == null || text.length() == 0) {
            return new Size(0, 0);
        }
        // A missing or non-positive bound counts as unbounded.
        float maxWidth = max != null && max.width > 0 ? max.width : Float.MAX_VALUE;
        float maxHeight = max != null && max.height > 0 ? max.height : Float.MAX_VALUE;
        float desired = Layout.getDesiredWidth(text, paint);
        // Lays out at the text's natural width, so short text is not measured at the full maximum.
        // It is capped at 1e6 before the int cast and kept at least 1.
        int layoutWidth = (int) Math.ceil(Math.min(Math.min(desired, maxWidth), 1e6f));
        StaticLayout layout = new StaticLayout(text, paint, Math.max(1, layoutWidth),
                Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingExtra, false);
        int lines = layout.getLineCount();
        if (maxLines > 0 && maxLines < lines) {
            lines = maxLines;
        }
        float width = 0;
        // Width is the widest line shown, so lines cut off by maxLines do not widen it.
        for (int i = 0; i < lines; i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        // The top of line "lines" is the bottom of the last shown line, spacing included.
        float height = layout.getLineTop(lines);
        return new Size((float) Math.ceil(Math.min(width, maxWidth)), (float) Math.ceil(Math.min(height, maxHeight)));
    }
}
