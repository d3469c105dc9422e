package com.altero.pugpig.ui;

/**
 * The delegate of a PPPagedDocControl, which may also ask to close the document.
 */
public interface PPPagedDocControlDelegate extends PagedDocControlDelegate {

    /** A pinch asked to close the document; true when the close is scheduled. */
    boolean documentDidRequestClose();
}
