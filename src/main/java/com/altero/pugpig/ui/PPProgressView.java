package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * A button-shaped progress bar with a centred caption: the background colour is the button, the
 * track image colour fills the part done, and the caption is drawn over both.
 */
public class PPProgressView extends ProgressView {

    private Label _label;

    public PPProgressView(Context context, Rect frame) {
        super(context);
        // The background colour shows through where no progress is drawn.
        setTrackColor(Color.TRANSPARENT);
        // The default fill is 50% white until setTrackImage sets a colour.
        setProgressColor(0x80FFFFFF);
        ViewUtils.setViewFrame(this, frame);
    }

    /** The colour that fills the part done. */
    public void setTrackImage(int color) {
        setProgressColor(color);
    }

    /** The gravity of the caption. */
    public void setGravity(int gravity) {
        label().setGravity(gravity);
    }

    public void setFont(Font font) {
        label().setFont(font);
    }

    public void setTextColor(int color) {
        label().setTextColor(color);
    }

    public void setText(String text) {
        label().setText(text);
    }

    /**
     * The caption label is only created, and added over the bar, when a caption setter is first
     * called. It fills the bar.
     */
    private Label label() {
        if (_label == null) {
            _label = new Label(getContext());
            _label.setGravity(Gravity.CENTER);
            // One line only, so a long caption cannot grow past the bar's height.
            _label.setMaxLines(1);
            _label.setBackgroundColor(Color.TRANSPARENT);
            addView(_label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return _label;
    }
}
