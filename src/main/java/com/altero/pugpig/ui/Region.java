package com.altero.pugpig.ui;

import java.util.ArrayList;

/** A union of rectangles, used to keep layout clear of areas already taken. */
public class Region {

    private final ArrayList<Rect> _rects = new ArrayList<>();

    public Region() {
    }

    /** Adds a copy of the rect; rects without area are ignored. */
    public void addRect(Rect rect) {
        // A null rect, or one with no width or height, is dropped. A copy is stored, so later
        // edits to the caller's rect do not move the region.
        if (rect != null && rect.size.width > 0 && rect.size.height > 0) {
            _rects.add(new Rect(rect.origin.x, rect.origin.y, rect.size.width, rect.size.height));
        }
    }

    /** True if the rect overlaps any rect of the region; rects that only touch do not overlap. */
    public boolean intersectsWithRect(Rect rect) {
        for (Rect r : _rects) {
            // Uses strict comparisons. A rect ending at x 10 and one starting at x 10 share only
            // an edge, so they do not overlap.
            if (r.origin.x < rect.origin.x + rect.size.width && rect.origin.x < r.origin.x + r.size.width
                    && r.origin.y < rect.origin.y + rect.size.height && rect.origin.y < r.origin.y + r.size.height) {
                return true;
            }
        }
        return false;
    }

    /** The largest right edge of the region, 0 when it is empty. */
    public float getMaxX() {
        // Starting at 0 means a region lying wholly left of 0 also gives 0.
        float max = 0;
        for (Rect r : _rects) {
            max = Math.max(max, r.origin.x + r.size.width);
        }
        return max;
    }

    /** The largest bottom edge of the region, 0 when it is empty. */
    public float getMaxY() {
        float max = 0;
        for (Rect r : _rects) {
            max = Math.max(max, r.origin.y + r.size.height);
        }
        return max;
    }
}
