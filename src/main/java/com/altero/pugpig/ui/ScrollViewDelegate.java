package com.altero.pugpig.ui;

/** Told of the scrolling of a ScrollView. */
public interface ScrollViewDelegate {
    /** Called whenever the content offset changes, while dragging and while decelerating. */
    void scrollViewDidScroll(ScrollView scrollView);

    /**
     * Called when a drag starts, including when a touch stops a fling.
     */
    void scrollViewWillBeginDragging(ScrollView scrollView);

    /** @param decelerate true if a fling follows the drag */
    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    /**
     * Called only after a drag that ends in a fling.
     */
    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    /**
     * Called when the fling runs out or a touch stops it.
     */
    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
