package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

/**
 * A group of documents defined by an entry of the Config "Filters" array: a dictionary with
 * {@code Name} (the tab title), {@code Scheme} (a feed category scheme) and optionally
 * {@code Term}. A document belongs to the group when its first category of that scheme has the
 * term Term, or, without Term, when it has any category of that scheme.
 */
public class PPGroupedDocumentFilter implements PPDocumentFilter {

    private final String _name, _scheme, _term;

    public PPGroupedDocumentFilter(Dictionary filter) {
        _name = filter.stringForKey("Name");
        _scheme = filter.stringForKey("Scheme");
        _term = filter.stringForKey("Term");
    }

    @Override
    public String displayName() {
        return _name != null ? _name : (_term != null ? _term : "");
    }

    @Override
    public boolean includesDocument(Document document) {
        // Without a scheme the group is always empty.
        if (_scheme == null) {
            return false;
        }
        // Only the first category of the scheme counts (its label when it has no term), so a later
        // category of that scheme with the matching term does not put the document in the group.
        String term = document.categoryWithScheme(_scheme);
        return term != null && (_term == null || _term.equals(term));
    }
}
