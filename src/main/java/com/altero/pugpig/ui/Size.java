package com.altero.pugpig.ui;

/**
 * A width and height in pixels (a CGSize). Compared by value; -1 x -1 is used for "no limit".
 */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size s = (Size)o;
        // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0. That keeps equals
        // consistent with the bit-based hashCode.
        return Float.compare(width, s.width) == 0 && Float.compare(height, s.height) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }
}
