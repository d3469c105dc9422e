package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

/**
 * Animations started with View.startAnimation.
 */
public class PPAnimation {

    /**
     * Calls onFrame with the interpolated time (0..1) on every frame, then onEnd (if not null)
     * when the animation has ended.
     */
    public static class GenericAnimation extends android.view.animation.Animation {
        /**
         * Receives the time after the animation's interpolator has been applied.
         */
        private final RunnableWith<Float> onFrame;

        public GenericAnimation(long durationMs, RunnableWith<Float> onFrame, final Runnable onEnd) {
            this.onFrame = onFrame;
            setDuration(durationMs);
            // With no end callback, no listener is installed and any listener set earlier is kept.
            if (onEnd != null) {
                setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(android.view.animation.Animation animation) {
                    }

                    public void onAnimationEnd(android.view.animation.Animation animation) {
                        onEnd.run();
                    }

                    public void onAnimationRepeat(android.view.animation.Animation animation) {
                    }
                });
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            onFrame.run(interpolatedTime);
        }
    }

    /**
     * Scales the view to scale and moves its centre to center (parent coordinates), from the
     * scale and position it has when the animation starts. It works on the view's scale and
     * translation, so the view stays at the end state afterwards.
     */
    public static class ZoomAnimation extends android.view.animation.Animation {
        private final View view;
        private final float toScale;
        private final Point toCenter;
        private float fromScaleX, fromScaleY, fromTranslationX, fromTranslationY;
        private float toTranslationX, toTranslationY;

        public ZoomAnimation(View view, float scale, Point center) {
            this.view = view;
            this.toScale = scale;
            this.toCenter = center;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            // The start values are captured here, when the animation starts, not when it is built.
            // Changes to the view in between are animated from.
            super.initialize(width, height, parentWidth, parentHeight);
            fromScaleX = view.getScaleX();
            fromScaleY = view.getScaleY();
            fromTranslationX = view.getTranslationX();
            fromTranslationY = view.getTranslationY();
            // Scaling is about the view's centre (the default pivot), so only translation moves it.
            toTranslationX = toCenter.x - view.getLeft() - view.getWidth() * 0.5f;
            toTranslationY = toCenter.y - view.getTop() - view.getHeight() * 0.5f;
        }

        @Override
        protected void applyTransformation(float t, Transformation transformation) {
            // The view's own properties are set on every frame instead of the Transformation.
            // Nothing resets them, so the end state stays.
            view.setScaleX(fromScaleX + (toScale - fromScaleX) * t);
            view.setScaleY(fromScaleY + (toScale - fromScaleY) * t);
            view.setTranslationX(fromTranslationX + (toTranslationX - fromTranslationX) * t);
            view.setTranslationY(fromTranslationY + (toTranslationY - fromTranslationY) * t);
        }
    }
}
