package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.RunnableWith;

import java.io.IOException;
import java.net.URL;

/**
 * An edition that is an HTML cache manifest: every CACHE entry is fetched (all required), and the
 * entries ending in .html/.htm are the pages, in manifest order (HTMLManifestDataSource), titled
 * by their HTML titles. The format has no table of contents.
 */
public class HTMLManifestDocumentType extends DocumentType {

    /**
     * Registered under this MIME type; an edition served with it is handled by this class.
     */
    static final String MIME_TYPE = "text/cache-manifest";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new HTMLManifestDocumentType());
    }

    protected HTMLManifestDocumentType() {
        super(MIME_TYPE, false);
    }

    @Override
    public void fetch(Document doc, URL url, RunnableWith<Float> progress) throws IOException {
        // The manifest goes up to 0.1 of the progress; its entries share the rest, up to 1.0.
        DocumentCache store = store(doc, url);
        HTMLManifest manifest = parseManifest(fetchData(store, url), url);
        progress.run(0.1f);
        fetchAll(store, manifest.cacheURLs(), true, progress, 0.1f, 1.0f);
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        DocumentCache store = store(doc, url);
        byte[] data = store.dataForURL(url);
        // Null until the manifest is stored. The base is the cached copy's URL, so entries resolve
        // to local files rather than to the server.
        return data == null ? null : new HTMLManifestDataSource(parseManifest(data, store.cacheURLForURL(url)));
    }

    private static HTMLManifest parseManifest(byte[] data, URL baseURL) throws IOException {
        // initWithData gives null for data that is not a cache manifest, which is reported as an
        // IOException.
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithData(data);
        if (manifest == null) {
            throw new IOException("Not a cache manifest: " + baseURL);
        }
        // Relative CACHE entries resolve against this URL.
        manifest.setBaseURL(baseURL);
        return manifest;
    }
}
