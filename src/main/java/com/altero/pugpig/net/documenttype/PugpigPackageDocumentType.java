/*
 * Downloads a packaged edition in two phases and reads it back as an Atom feed. fetch parses the
 * package document, checks that its root element is package, and fetches every part URL after the
 * first tenth of progress. unpack reads the cached package again, unzips each part so its entries
 * land beside the package, and removes the zip from the store. dataSourceForContent resolves the
 * root attribute to the feed and builds an AtomFeedDataSource from the cached feed, or returns
 * null when the package or feed is not cached.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.util.RunnableWith;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * An edition packed as zip parts, described by a package document:
 * <pre>
 * &lt;package root="feed.xml"&gt;
 *   &lt;part src="pages.zip"/&gt; ...
 * &lt;/package&gt;
 * </pre>
 * The parts (hrefs relative to the package) are fetched and unzipped as if their entries lay
 * beside the package document, then dropped. "root" names the edition's Atom feed among the
 * unpacked files; its entries are the pages (as for AtomFeedDocumentType).
 */
public class PugpigPackageDocumentType extends DocumentType {

    static final String MIME_TYPE = "application/pugpigpkg+xml";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new PugpigPackageDocumentType());
    }

    protected PugpigPackageDocumentType() {
        super(MIME_TYPE, false);
    }

    @Override
    public void fetch(Document doc, URL url, RunnableWith<Float> progress) throws IOException {
        DocumentCache store = store(doc, url);
        org.w3c.dom.Document pkg = parsePackage(fetchData(store, url), url);
        progress.run(0.1f);
        fetchAll(store, partURLs(pkg, url), true, progress, 0.1f, 1.0f);
    }

    @Override
    public void unpack(Document doc, URL url) throws IOException {
        final DocumentCache store = store(doc, url);
        final URL packageURL = url;
        // The canonical path of the store's file for the bare root URL, plus a separator, bounds
        // where entries may go; the separator stops a sibling directory that merely shares the
        // prefix.
        final String root = fileForURL(store, new URL("http:///")).getCanonicalPath() + File.separator;
        // Each part is unzipped and then removed from the store; if unzip throws, the loop stops
        // and that part stays cached. The cast requires the store to be a FileURLCache.
        for (URL part : partURLs(parsePackage(store.dataForURL(url), url), url)) {
            unzip(fileForURL(store, part), new ZipTarget() {
                @Override
                public File fileForEntry(String name) throws IOException {
                    URL entryURL = resolve(name, packageURL);
                    File file = entryURL == null ? null : fileForURL(store, entryURL);
                    // An entry name is resolved like an href against the package URL. If it does
                    // not resolve, or its canonical file falls outside the store root (for example
                    // through ../ segments), the target gets null.
                    return file != null && file.getCanonicalPath().startsWith(root) ? file : null;
                }
            });
            ((FileURLCache) store).removeURL(part);
        }
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        DocumentCache store = store(doc, url);
        byte[] data = store.dataForURL(url);
        if (data == null) {
            return null;
        }
        // The root attribute is resolved relative to the package; parsing again means a file that
        // is not a package throws IOException here too.
        URL feedURL = resolve(parsePackage(data, url).getDocumentElement().getAttribute("root"), url);
        byte[] feed = feedURL == null ? null : store.dataForURL(feedURL);
        return feed == null ? null : new AtomFeedDataSource(AtomFeedDocumentType.parseFeed(feed, store.cacheURLForURL(feedURL)));
    }

    private static org.w3c.dom.Document parsePackage(byte[] data, URL url) throws IOException {
        org.w3c.dom.Document pkg = parseXML(data);
        // Only the local name is compared, so a namespaced package element is accepted.
        if (!"package".equals(pkg.getDocumentElement().getLocalName())) {
            throw new IOException("Not a package: " + url);
        }
        return pkg;
    }

    private static ArrayList<URL> partURLs(org.w3c.dom.Document pkg, URL url) {
        ArrayList<URL> parts = new ArrayList<URL>();
        for (Element part : elements(pkg, "part")) {
            // Parts without a resolvable src are skipped, while order and duplicates are kept.
            URL partURL = resolve(part.getAttribute("src"), url);
            if (partURL != null) {
                parts.add(partURL);
            }
        }
        return parts;
    }
}
