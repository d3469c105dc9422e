package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.Date;

/**
 * One edition in an OPDS feed, or a tombstone (at:deleted-entry ref="id") for a removed one.
 */
public class OPDSEntry extends AtomEntry {

    protected OPDSEntry(AtomFeed feed, Node node) {
        super(feed, node);
    }

    /** True for a tombstone. */
    public boolean deletedEntry() {
        // Only the local name is compared, so the tombstone matches whatever prefix its namespace
        // is bound to.
        return "deleted-entry".equals(node().getLocalName());
    }

    /** The id of the removed entry (the tombstone's ref). */
    public String deletedUniqueId() {
        return stringFromQuery("@ref");
    }

    /** dcterms:issued (the issue date). */
    public Date issuedDate() {
        return dateFromQuery("dcterms:issued");
    }

    /** dcterms:valid: content downloaded before this date is out of date. */
    public Date validityDate() {
        return dateFromQuery("dcterms:valid");
    }

    /** True when app:control/app:draft is "yes". */
    public boolean draft() {
        // The match ignores case, so "YES" counts; a missing app:draft means not a draft.
        return "yes".equalsIgnoreCase(stringFromQuery("app:control/app:draft"));
    }

    /** The cover image (OPDS image link, else its thumbnail). */
    public URL imageLink() {
        URL url = urlFromQuery("atom:link[@rel='http://opds-spec.org/image']/@href");
        // The thumbnail is used only when there is no full image link.
        return url != null ? url : urlFromQuery("atom:link[@rel='http://opds-spec.org/image/thumbnail']/@href");
    }

    /** The open-access acquisition link of the given type. */
    public URL acquisitionLinkOfType(String type) {
        // The rel must match exactly, so a buy link is never returned here.
        return linkWithRelAndType("http://opds-spec.org/acquisition", type);
    }

    /** The acquisition link of the given type that requires a purchase. */
    public URL acquisitionBuyLinkOfType(String type) {
        return linkWithRelAndType("http://opds-spec.org/acquisition/buy", type);
    }
}
