package com.altero.pugpig.ui;

/**
 * Tag of the border views drawn around a paged document control.
 */
public final class PPPagedDocControlBorders {

    /**
     * A String tag, so it equals any string with the same text.
     */
    public static final Object PagedDocControlBorder = "PagedDocControlBorder";

    private PPPagedDocControlBorders() {
    }
}
