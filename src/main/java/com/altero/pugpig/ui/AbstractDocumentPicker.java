package com.altero.pugpig.ui;

/** Marks a view that shows documents for choosing; passed to DocumentPickerDelegate methods. */
public interface AbstractDocumentPicker {
}
