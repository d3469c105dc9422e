package com.altero.pugpig.ui;

/**
 * When the document toolbar is shown. The declaration order is the integer a Config file may give
 * (Auto = 0, AutoTop = 1, Always = 2).
 */
public enum PPToolbarVisibility {
    /**
     * Reordering or inserting constants changes what Config integers mean.
     */
    Auto,
    AutoTop,
    Always
}
