package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.net.documenttype.DocumentType;
import com.altero.pugpig.net.documenttype.PackageDataSource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages are the CACHE entries of an HTML cache manifest whose path ends in .html or .htm, in
 * manifest order, resolved against the manifest's base URL; each is titled by its HTML title when
 * it is a file here. The format has no sections or authors.
 */
public class HTMLManifestDataSource extends PackageDataSource {

    public HTMLManifestDataSource(HTMLManifest manifest) {
        // Going through a private constructor builds the page list once, and the same list then
        // feeds both pages and titles.
        this(pages(manifest));
    }

    private HTMLManifestDataSource(ArrayList<URL> pages) {
        // Titles are built in page order, so title i belongs to page i.
        super(pages, titles(pages), new ArrayList<String>(), null);
    }

    private static ArrayList<URL> pages(HTMLManifest manifest) {
        ArrayList<URL> pages = new ArrayList<URL>();
        for (Object url : manifest.cacheURLs()) {
            // The path is lowercased so ".HTML" matches. getPath leaves out the query and
            // fragment, so "a.html?x=1" counts as a page.
            String path = ((URL) url).getPath().toLowerCase();
            if (path.endsWith(".html") || path.endsWith(".htm")) pages.add((URL) url);
        }
        return pages;
    }

    private static ArrayList<String> titles(ArrayList<URL> pages) {
        ArrayList<String> titles = new ArrayList<String>();
        for (URL page : pages) titles.add(DocumentType.htmlTitle(page));
        return titles;
    }
}
