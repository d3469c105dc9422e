package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages are the CACHE entries of an HTML cache manifest whose path ends in .html or .htm, in
 * manifest order, resolved against the manifest's base URL.
 */
public class HTMLManifestDataSource implements DocumentDataSource {

    private final ArrayList<URL> pages = new ArrayList<URL>();

    public HTMLManifestDataSource(HTMLManifest manifest) {
        for (Object url : manifest.cacheURLs()) {
            String path = ((URL) url).getPath().toLowerCase();
            if (path.endsWith(".html") || path.endsWith(".htm")) pages.add((URL) url);
        }
    }

    @Override
    public int numberOfPages() {
        return pages.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < pages.size() ? pages.get(pageNumber) : null;
    }

    @Override
    public int pageNumberForURL(URL url) {
        if (url == null) return -1;
        String wanted = withoutFragment(url);
        for (int i = 0; i < pages.size(); i++) {
            if (withoutFragment(pages.get(i)).equals(wanted)) return i;
        }
        return -1;
    }

    private static String withoutFragment(URL url) {
        String s = url.toExternalForm();
        int hash = s.indexOf('#');
        return hash < 0 ? s : s.substring(0, hash);
    }
}
