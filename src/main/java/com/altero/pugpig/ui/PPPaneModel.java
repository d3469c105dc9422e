package com.altero.pugpig.ui;

/**
 * How a page is split into panes. The declaration order is the integer a feed or Config file may
 * give (Scrolling = 0, Horizontal = 1, Vertical = 2).
 */
public enum PPPaneModel {
    /**
     * Reordering or inserting constants changes what the integers in feeds mean.
     */
    Scrolling,
    Horizontal,
    Vertical
}
