/*
 * Fetching parses the feed, takes each entry's page link as required along with its manifest link,
 * and gathers enclosure, icon and products links as optional. Pages and manifests are fetched
 * first, then each manifest is read back from the store to fetch the files it lists, then the
 * optional links, with progress passing 0.1, 0.5, 0.9 and 1.0. Opening again re-parses the feed
 * from the same store.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.RunnableWith;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashSet;

/**
 * An edition that is an Atom feed: one entry per page (its alternate link or content src), each
 * page optionally with a related HTML cache manifest listing the files it uses. Fetched: the feed,
 * the pages, the manifests and every file they list (all required); the entries' enclosures and
 * icons and the feed's products link when possible. The pages, titles and sections are the feed's
 * (AtomFeedDataSource), read from the document's URL cache.
 */
public class AtomFeedDocumentType extends DocumentType {

    static final String MIME_TYPE = "application/atom+xml";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new AtomFeedDocumentType());
    }

    protected AtomFeedDocumentType() {
        super(MIME_TYPE, true);
    }

    @Override
    public void fetch(Document doc, URL url, RunnableWith<Float> progress) throws IOException {
        DocumentCache store = store(doc, url);
        AtomFeed feed = parseFeed(fetchData(store, url), url);
        // The feed itself counts as the first tenth of the progress.
        progress.run(0.1f);

        AtomFeedDataSource pages = new AtomFeedDataSource(feed);
        LinkedHashSet<URL> required = new LinkedHashSet<URL>();
        LinkedHashSet<URL> manifests = new LinkedHashSet<URL>();
        LinkedHashSet<URL> optional = new LinkedHashSet<URL>();
        for (int i = 0; i < pages.numberOfPages(); i++) {
            // An entry without a page link fails the whole download rather than leaving a gap in
            // the pages.
            if (pages.urlForPageNumber(i) == null) {
                throw new IOException("Entry " + i + " of " + url + " has no page link");
            }
            required.add(pages.urlForPageNumber(i));
            AtomEntry entry = pages.entryForPageNumber(i);
            URL manifest = entry.relatedLinkOfType("text/cache-manifest");
            if (manifest != null) {
                manifests.add(manifest);
            }
            addURLs(optional, feed, entry.nodesFromQuery("atom:link[@rel='enclosure' or @rel='icon']/@href"));
        }
        // The leading // searches the whole feed for the products link, not one entry.
        addURLs(optional, feed, feed.nodesFromQuery("//atom:link[@rel='http://type.pugpig.com/things/products']/@href", null));
        // Manifests join the required set after the pages, and the set drops duplicates; they must
        // be on disk before the loop below reads them from the store.
        required.addAll(manifests);
        fetchAll(store, required, true, progress, 0.1f, 0.5f);

        LinkedHashSet<URL> assets = new LinkedHashSet<URL>();
        for (URL manifestURL : manifests) {
            HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithData(store.dataForURL(manifestURL));
            if (manifest == null) {
                throw new IOException("Not a cache manifest: " + manifestURL);
            }
            manifest.setBaseURL(manifestURL);
            for (Object asset : manifest.cacheURLs()) {
                // A listed file that is already a page or manifest is skipped, so it is not
                // fetched twice.
                if (!required.contains(asset)) {
                    assets.add((URL) asset);
                }
            }
        }
        fetchAll(store, assets, true, progress, 0.5f, 0.9f);
        // An optional link that is also a page or manifest was fetched already; a failing optional
        // fetch is skipped rather than failing the download.
        optional.removeAll(required);
        fetchAll(store, optional, false, progress, 0.9f, 1.0f);
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        DocumentCache store = store(doc, url);
        // Null when the feed is not in the cache yet, which marks the content as incomplete.
        byte[] data = store.dataForURL(url);
        // The base is the cached copy's URL, so the feed's relative links resolve against it
        // rather than the remote URL.
        return data == null ? null : new AtomFeedDataSource(parseFeed(data, store.cacheURLForURL(url)));
    }

    static AtomFeed parseFeed(byte[] data, URL baseURL) throws IOException {
        AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(data);
        // initWithData gives null for data that is not a feed.
        if (feed == null) {
            throw new IOException("Not an Atom feed: " + baseURL);
        }
        feed.setBaseURL(baseURL);
        return feed;
    }

    private static void addURLs(LinkedHashSet<URL> urls, AtomFeed feed, org.w3c.dom.Node[] hrefs) {
        for (int i = 0; hrefs != null && i < hrefs.length; i++) {
            URL url = resolve(hrefs[i].getNodeValue(), feed.baseURL());
            // The prefix test keeps http and https links only; a mailto link, for example, is
            // dropped.
            if (url != null && url.getProtocol().startsWith("http")) {
                urls.add(url);
            }
        }
    }
}
