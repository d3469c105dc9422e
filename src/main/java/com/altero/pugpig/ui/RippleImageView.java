/*
 * Draws a foreground drawable over the image and keeps it in step with the view.
 * setForegroundResource loads the drawable and setForegroundDrawable swaps it in, detaching the
 * old one and making this view the new one's callback. The state, hotspot and jump overrides
 * forward the view's pressed state and touch point to it. verifyDrawable lets its invalidations
 * redraw the view.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view with a foreground drawable (such as a ripple) drawn over the image, which follows
 * the view's pressed state and touch hotspot. Works below API 23, where views have no foreground.
 */
public class RippleImageView extends ImageView {

    private Drawable _foreground;

    public RippleImageView(Context context) {
        super(context);
    }

    public RippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForegroundResource(int drawableRes) {
        // A resource id of 0 clears the foreground.
        setForegroundDrawable(drawableRes == 0 ? null : getResources().getDrawable(drawableRes));
    }

    private void setForegroundDrawable(Drawable foreground) {
        // The old drawable loses its callback and its scheduled frames, so it can no longer
        // invalidate or animate this view.
        if (_foreground != null) {
            _foreground.setCallback(null);
            unscheduleDrawable(_foreground);
        }
        _foreground = foreground;
        if (foreground != null) {
            // With this view as callback, the drawable's invalidations and animation frames reach
            // the view, provided verifyDrawable accepts it.
            foreground.setCallback(this);
            if (foreground.isStateful()) {
                // Syncing the state now means a drawable set while the view is pressed shows
                // pressed at once.
                foreground.setState(getDrawableState());
            }
        }
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (_foreground != null) {
            // The bounds are reset on every draw, so a size change needs no other handling.
            _foreground.setBounds(0, 0, getWidth(), getHeight());
            _foreground.draw(canvas);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (_foreground != null && _foreground.isStateful()) {
            _foreground.setState(getDrawableState());
        }
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (_foreground != null) {
            _foreground.setHotspot(x, y);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this the view would drop the foreground's invalidations, and ripple frames would
        // never redraw.
        return who == _foreground || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (_foreground != null) {
            _foreground.jumpToCurrentState();
        }
    }
}
