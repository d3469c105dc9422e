package com.altero.pugpig.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view with iOS label conventions: a maximum of 0 lines means no limit, the font is a
 * typeface plus a pixel size, and edge insets are the text padding.
 */
public class Label extends TextView {
    /**
     * Only a context is taken, so layout inflation cannot create this view from XML.
     */
    public Label(Context context) {
        super(context);
    }

    /**
     * 0 removes the limit; any other value limits the text to that many lines.
     */
    @Override
    public void setMaxLines(int maxLines) {
        // Integer.MAX_VALUE stands for no limit, so getMaxLines can map it back to 0.
        super.setMaxLines(maxLines == 0 ? Integer.MAX_VALUE : maxLines);
    }

    /**
     * 0 when the number of lines is not limited.
     */
    @Override
    public int getMaxLines() {
        int maxLines = super.getMaxLines();
        return maxLines == Integer.MAX_VALUE ? 0 : maxLines;
    }

    public void setFont(Font font) {
        setTypeface(font.typeface);
        // The size is in pixels, so getFont's getTextSize reads back the same value without sp or
        // dp scaling.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * The current typeface and pixel text size.
     */
    public Font getFont() {
        return new Font(getTypeface(), getTextSize());
    }

    public void setEdgeInsets(EdgeInsets insets) {
        // Padding is whole pixels, so each inset is rounded, e.g. 2.5 becomes 3 and 2.4 becomes 2.
        setPadding(Math.round(insets.left), Math.round(insets.top), Math.round(insets.right), Math.round(insets.bottom));
    }

    public EdgeInsets getEdgeInsets() {
        return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
    }
}
