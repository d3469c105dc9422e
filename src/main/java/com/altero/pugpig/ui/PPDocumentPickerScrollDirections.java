package com.altero.pugpig.ui;

/** The axis along which the document picker scrolls its covers. */
public enum PPDocumentPickerScrollDirections {
    /**
     * Horizontal is declared first, so its ordinal is 0.
     */
    Horizontal,
    Vertical
}
