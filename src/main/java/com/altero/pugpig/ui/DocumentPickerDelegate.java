package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/** Told by a document picker as it adds, refreshes, renders and removes a document's view. */
public interface DocumentPickerDelegate {
    /**
     * Every call passes the sending picker, so one delegate can serve several pickers and tell
     * them apart.
     */
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view);

    void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view);

    void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float offset);

    /** @return true if the picker should remove the view itself */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view);
}
