package com.altero.pugpig.container;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * One entry of an {@link AtomFeed}. Queries are XPath evaluated with the entry element as context
 * (same prefixes as the feed); URLs are resolved against the feed's base URL.
 */
public class AtomEntry {

    private final AtomFeed feed;
    private final Node node;

    protected AtomEntry(AtomFeed feed, Node node) {
        this.feed = feed;
        this.node = node;
    }

    /** The feed this entry belongs to. */
    public AtomFeed feed() {
        return feed;
    }

    /** The entry element. */
    public Node node() {
        return node;
    }

    public Node[] nodesFromQuery(String query) {
        return feed.nodesFromQuery(query, node);
    }

    String stringFromQuery(String query) {
        return feed.stringFromQuery(query, node);
    }

    public URL urlFromQuery(String query) {
        return feed.urlFromQuery(query, node);
    }

    public Date dateFromQuery(String query) {
        return feed.dateFromQuery(query, node);
    }

    /** The attributes of each matching element, one Dictionary per element (see AtomFeed). */
    public ArrayList attributesForNodeFromQuery(String query) {
        return feed.attributesForNodeFromQuery(query, node);
    }

    public String uniqueId() {
        return stringFromQuery("atom:id");
    }

    public String title() {
        return stringFromQuery("atom:title");
    }

    public String summary() {
        return stringFromQuery("atom:summary");
    }

    /** The names of the entry's authors joined by ", "; null when there is none. */
    public String author() {
        Node[] names = nodesFromQuery("atom:author/atom:name");
        if (names == null) return null;
        StringBuilder author = new StringBuilder();
        for (Node name : names) {
            if (author.length() > 0) author.append(", ");
            author.append(name.getTextContent().trim());
        }
        return author.toString();
    }

    public Date updatedDate() {
        return dateFromQuery("atom:updated");
    }

    public Date publishedDate() {
        return dateFromQuery("atom:published");
    }

    /** The href of the first link with the given rel and type. */
    URL linkWithRelAndType(String rel, String type) {
        return urlFromQuery("atom:link[@rel='" + rel + "' and @type='" + type + "']/@href");
    }

    /** The href of the first link with rel "related" and the given type. */
    public URL relatedLinkOfType(String type) {
        return linkWithRelAndType("related", type);
    }
}
