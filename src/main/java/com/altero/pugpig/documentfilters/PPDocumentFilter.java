package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/** A rule choosing which documents the document picker shows under one filter tab. */
public interface PPDocumentFilter {

    /** The tab's title. */
    String displayName();

    boolean includesDocument(Document document);

    /** The documents the filter includes, in their original order; a null list gives an empty one. */
    default ArrayList filterDocuments(ArrayList documents) {
        // The result is always a new list, never the one passed in.
        ArrayList<Document> result = new ArrayList<>();
        if (documents != null) {
            for (Object document : documents) {
                // The instanceof test skips nulls and items of other types in the untyped list.
                if (document instanceof Document && includesDocument((Document) document)) {
                    result.add((Document) document);
                }
            }
        }
        return result;
    }
}
