package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * An AbsoluteLayout whose size is the one it is given, not the extent of its children, and which
 * keeps the position of a child that arrives with margin params (as ViewUtils gives a view that has
 * no parent yet).
 */
public class FixedAbsoluteLayout extends AbsoluteLayout {

    public FixedAbsoluteLayout(Context context) {
        super(context);
    }

    public FixedAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are still measured, because AbsoluteLayout lays them out at their measured
        // sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        setMeasuredDimension(fixedSize(widthMeasureSpec, lp == null ? -1 : lp.width),
                fixedSize(heightMeasureSpec, lp == null ? -1 : lp.height));
    }

    /**
     * An exact or bounded spec gives its full size. An unbounded one uses a fixed size from the
     * params; MATCH_PARENT (-1), WRAP_CONTENT (-2) or no params fall back to the spec size.
     */
    private static int fixedSize(int spec, int paramSize) {
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) {
            return paramSize >= 0 ? paramSize : MeasureSpec.getSize(spec);
        }
        return MeasureSpec.getSize(spec);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            MarginLayoutParams m = (MarginLayoutParams) p;
            // The left and top margins become the x and y position.
            return new AbsoluteLayout.LayoutParams(m.width, m.height, m.leftMargin, m.topMargin);
        }
        return super.generateLayoutParams(p);
    }
}
