package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A horizontal progress bar: the track fills the view and the progress colour fills the part done,
 * from the left. A ViewGroup, so subclasses can show a caption over the bar.
 */
public class ProgressView extends FrameLayout {

    private final Paint _paint = new Paint();
    private float _progress;
    private int _trackColor = 0x80000000;
    private int _progressColor = 0xFFFFFFFF;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, so without this the bar would never paint.
        setWillNotDraw(false);
    }

    /** @param progress the part done, 0 to 1; values outside are clamped */
    public void setProgress(float progress) {
        progress = Math.max(0, Math.min(1, progress));
        // Compares the clamped value, so 1.5 after 1 causes no redraw.
        if (progress != _progress) {
            _progress = progress;
            invalidate();
        }
    }

    /** The colour of the part done. */
    protected void setProgressColor(int color) {
        _progressColor = color;
        invalidate();
    }

    /** The colour of the whole bar behind the part done. */
    protected void setTrackColor(int color) {
        _trackColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        _paint.setColor(_trackColor);
        canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
        _paint.setColor(_progressColor);
        // Drawn over the track. At progress 0.25 in a 200px wide view, it covers 0 to 50.
        canvas.drawRect(0, 0, getWidth() * _progress, getHeight(), _paint);
    }
}
