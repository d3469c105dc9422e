package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * View show/hide animations (UIView animation helpers).
 */
public class Animation {

    /**
     * Shows or hides the view over durationSec seconds. It fades, and it also slides past the edge
     * it is pinned to, read from the PPViewUtils autoresizing flags in options: a flexible top
     * margin alone (e.g. 24 = top margin + height) pins it to the bottom, so it slides down; a
     * flexible bottom margin alone slides it up; a flexible left or right margin alone slides it
     * right or left. A hidden view ends INVISIBLE. The view's own properties are not changed.
     */
    public static void setHidden(final View v, final boolean hidden, int options, float durationSec) {
        // Offsets are in pixels relative to where the view sits, so a view not yet laid out (size
        // 0) only fades.
        float dx = 0, dy = 0;
        int vertical = options & (PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleBottomMargin);
        int horizontal = options & (PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin);
        // With both top and bottom flexible, vertical holds both bits and matches neither case, so
        // there is no vertical slide.
        if (vertical == PPViewUtils.FlexibleTopMargin) {
            dy = v.getHeight();
        } else if (vertical == PPViewUtils.FlexibleBottomMargin) {
            dy = -v.getHeight();
        }
        if (horizontal == PPViewUtils.FlexibleLeftMargin) {
            dx = v.getWidth();
        } else if (horizontal == PPViewUtils.FlexibleRightMargin) {
            dx = -v.getWidth();
        }

        final AnimationSet set = new AnimationSet(true);
        set.addAnimation(hidden ? new AlphaAnimation(1, 0) : new AlphaAnimation(0, 1));
        if (dx != 0 || dy != 0) {
            // A hide slides from the view's place out to the offset; a show slides in from the
            // offset.
            set.addAnimation(hidden ? new TranslateAnimation(0, dx, 0, dy) : new TranslateAnimation(dx, 0, dy, 0));
        }
        // For example, 0.3 s gives 300 ms.
        set.setDuration((long)(durationSec * 1000));

        if (hidden) {
            set.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                public void onAnimationStart(android.view.animation.Animation animation) {
                }

                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // A later show replaces this animation; then the view stays visible.
                    if (v.getAnimation() == null || v.getAnimation() == set) {
                        v.setVisibility(View.INVISIBLE);
                    }
                }

                public void onAnimationRepeat(android.view.animation.Animation animation) {
                }
            });
        } else {
            // Made visible before starting so the fade-in can be seen. A hiding view stays visible
            // until its animation ends.
            v.setVisibility(View.VISIBLE);
        }
        v.startAnimation(set);
    }
}
