/*
 * Plain holder of four float insets with value equality.
 */
package com.altero.pugpig.ui;

/**
 * Insets in pixels, given in the order top, left, bottom, right (a UIEdgeInsets). Compared by
 * value.
 */
public class EdgeInsets {
    public float top;
    public float left;
    public float bottom;
    public float right;

    public EdgeInsets(float top, float left, float bottom, float right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EdgeInsets)) {
            return false;
        }
        EdgeInsets e = (EdgeInsets)o;
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, matching
        // floatToIntBits in hashCode, so equal insets hash alike.
        return Float.compare(top, e.top) == 0 && Float.compare(left, e.left) == 0
                && Float.compare(bottom, e.bottom) == 0 && Float.compare(right, e.right) == 0;
    }

    @Override
    public int hashCode() {
        int h = Float.floatToIntBits(top);
        h = 31 * h + Float.floatToIntBits(left);
        h = 31 * h + Float.floatToIntBits(bottom);
        return 31 * h + Float.floatToIntBits(right);
    }
}
