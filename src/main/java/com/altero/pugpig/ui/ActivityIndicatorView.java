package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An indeterminate spinner: twelve spokes of fading grey, centred in the view, turning one spoke
 * every 80 ms for as long as the view is shown.
 */
public class ActivityIndicatorView extends View {

    private static final int SPOKES = 12;
    private static final long FRAME_MS = 80;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the leading spoke, 0 to 11.
     */
    private int _step;

    public ActivityIndicatorView(Context context) {
        this(context, null);
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setColor(0xFF808080);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // At most 37 dp across, like the large system spinner, and never larger than the view.
        float diameter = Math.min(Math.min(getWidth(), getHeight()), 37 * density);
        if (diameter <= 0) {
            return;
        }
        float outer = diameter / 2, inner = outer * 0.45f;
        // At 37 dp on a density-2 screen this gives a 74 px diameter, radii 37 and 16.65, and a
        // 6.66 px stroke.
        _paint.setStrokeWidth(Math.max(1, diameter * 0.09f));
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        for (int i = 0; i < SPOKES; i++) {
            // The leading spoke is opaque; those behind it fade out.
            int age = (_step - i + SPOKES) % SPOKES;
            // Alpha runs from 255 at age 0 down to 255 - 2200/12 = 72 at age 11.
            _paint.setAlpha(255 - age * 200 / SPOKES);
            // Ends half a stroke short of the edge so the round cap stays inside the diameter.
            canvas.drawLine(0, -inner, 0, -outer + _paint.getStrokeWidth() / 2, _paint);
            canvas.rotate(360f / SPOKES);
        }
        canvas.restore();
        // The frame loop stops while the view is hidden; onVisibilityChanged restarts it.
        if (isShown()) {
            _step = (_step + 1) % SPOKES;
            postInvalidateDelayed(FRAME_MS);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }
}
