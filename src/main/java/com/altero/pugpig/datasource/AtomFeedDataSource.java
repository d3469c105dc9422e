package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages are the entries of an Atom feed. A page's URL is the entry's alternate link (rel
 * "alternate" or no rel) of type text/html, else its untyped alternate link, else its content src;
 * all are resolved against the feed's base URL. Page properties are the terms of the entry's
 * categories with the given scheme; the section is the "http://schema.pugpig.com/section" term
 * (else the first category without a scheme), the page type the
 * "http://schema.pugpig.com/pagetype" term, and the external URL the "bookmark" link.
 */
public class AtomFeedDataSource implements DocumentExtendedDataSource {

    private static final String sectionScheme = "http://schema.pugpig.com/section";
    private static final String pageTypeScheme = "http://schema.pugpig.com/pagetype";

    private static final String ALTERNATE = "atom:link[(not(@rel) or @rel='alternate')";

    private final AtomFeed feed;
    private URL[] pageURLs;
    private ArrayList[] categories;

    public AtomFeedDataSource(AtomFeed feed) {
        this.feed = feed;
    }

    /** The feed entry of the page, or null when out of range. */
    public AtomEntry entryForPageNumber(int pageNumber) {
        return feed.entryAtIndex(pageNumber);
    }

    @Override
    public int numberOfPages() {
        return feed.numberOfEntries();
    }

    /** Page URLs are worked out once, on first use (the feed's base URL must be set by then). */
    private synchronized URL[] pageURLs() {
        // The array is built once under the lock and never rebuilt, so later changes to the feed
        // or its base URL are not seen.
        if (pageURLs == null) {
            URL[] urls = new URL[numberOfPages()];
            for (int i = 0; i < urls.length; i++) {
                AtomEntry entry = entryForPageNumber(i);
                URL url = entry.urlFromQuery(ALTERNATE + " and @type='text/html']/@href");
                if (url == null) url = entry.urlFromQuery(ALTERNATE + " and not(@type)]/@href");
                if (url == null) url = entry.urlFromQuery("atom:content/@src");
                urls[i] = url;
            }
            pageURLs = urls;
        }
        return pageURLs;
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        URL[] urls = pageURLs();
        return pageNumber >= 0 && pageNumber < urls.length ? urls[pageNumber] : null;
    }

    @Override
    public int pageNumberForURL(URL url) {
        if (url == null) return -1;
        // Fragments are stripped on both sides, so "p.html#s2" finds page "p.html"; when two pages
        // share a URL the first wins.
        String wanted = withoutFragment(url);
        URL[] urls = pageURLs();
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null && withoutFragment(urls[i]).equals(wanted)) return i;
        }
        return -1;
    }

    private static String withoutFragment(URL url) {
        String s = url.toExternalForm();
        int hash = s.indexOf('#');
        return hash < 0 ? s : s.substring(0, hash);
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.title() : null;
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.summary() : null;
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.author() : null;
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        ArrayList<String> terms = propertiesForPageNumber(pageNumber, sectionScheme);
        // The scheme-less fallback applies only when no category has the section scheme.
        if (terms == null) terms = propertiesForPageNumber(pageNumber, null);
        // get(0) cannot fail because propertiesForPageNumber never returns an empty list.
        return terms != null ? terms.get(0) : null;
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        ArrayList<String> terms = propertiesForPageNumber(pageNumber, pageTypeScheme);
        return terms != null ? terms.get(0) : null;
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.uniqueId() : null;
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        AtomEntry entry = entryForPageNumber(pageNumber);
        return entry != null ? entry.urlFromQuery("atom:link[@rel='bookmark']/@href") : null;
    }

    /**
     * The terms of the page's categories with the scheme (a null scheme: categories without one),
     * in order; null when there are none.
     */
    @Override
    public ArrayList<String> propertiesForPageNumber(int pageNumber, String schemeURI) {
        ArrayList<String> terms = new ArrayList<String>();
        for (Object category : categories(pageNumber)) {
            Dictionary attributes = (Dictionary) category;
            String term = (String) attributes.objectForKey("term");
            String scheme = (String) attributes.objectForKey("scheme");
            // A null schemeURI matches only categories with no scheme, not every category.
            if (term != null && (schemeURI == null ? scheme == null : schemeURI.equals(scheme))) terms.add(term);
        }
        // The empty-to-null rule is what the section fallback relies on.
        return terms.isEmpty() ? null : terms;
    }

    /** The attributes of the page's categories, read once per page. */
    private synchronized ArrayList categories(int pageNumber) {
        // Out-of-range pages give an empty list, so their properties come back null.
        if (pageNumber < 0 || pageNumber >= numberOfPages()) return new ArrayList();
        // The cache is sized from the page count at first use and then filled one page at a time.
        if (categories == null) categories = new ArrayList[numberOfPages()];
        if (categories[pageNumber] == null)
            categories[pageNumber] = entryForPageNumber(pageNumber).attributesForNodeFromQuery("atom:category");
        return categories[pageNumber];
    }
}
