package com.altero.pugpig.container;

import org.w3c.dom.Node;

/**
 * An OPDS acquisition feed: an Atom feed whose entries are {@link OPDSEntry}s, including tombstones
 * (at:deleted-entry) for editions removed from the catalogue.
 */
public class OPDSFeed extends AtomFeed {

    public OPDSFeed() {
    }

    @Override
    protected String entryQuery() {
        // The union returns tombstones and live entries together in document order, so callers
        // must check deletedEntry().
        return "atom:entry | at:deleted-entry";
    }

    @Override
    protected AtomEntry entryForNode(Node node) {
        // Every node, tombstones included, becomes an OPDSEntry.
        return new OPDSEntry(this, node);
    }

    @Override
    public OPDSEntry entryAtIndex(int index) {
        return (OPDSEntry) super.entryAtIndex(index);
    }
}
