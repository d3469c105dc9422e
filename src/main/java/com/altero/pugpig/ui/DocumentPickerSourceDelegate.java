package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/** Told by a DocumentPickerSource as it creates, refreshes, renders and drops a document's view. */
public interface DocumentPickerSourceDelegate {
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View controls);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View controls);

    void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View controls);

    /**
     * Returns nothing, unlike DocumentPickerDelegate's removal call, so the delegate cannot tell
     * the source whether to remove the view.
     */
    void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View controls);
}
