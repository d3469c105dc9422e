package com.altero.pugpig.ui;

/**
 * An x, y position in pixels (a CGPoint).
 */
public class Point {
    public float x;
    public float y;

    /**
     * Leaves both coordinates at 0.
     */
    public Point() {
    }

    /**
     * The fields are public and mutable, so holders may change them later.
     */
    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
