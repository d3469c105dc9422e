/*
 * Includes every document, so the inherited filterDocuments keeps each Document in order and drops
 * only items that are not Documents.
 */
package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.PPStringUtils;

/** Every document. */
public class PPAllDocumentFilter implements PPDocumentFilter {

    @Override
    public String displayName() {
        return PPStringUtils.getLocalizedString("pugpig_label_filter_all", "All");
    }

    @Override
    public boolean includesDocument(Document document) {
        return true;
    }
}
