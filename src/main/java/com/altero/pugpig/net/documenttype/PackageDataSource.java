/*
 * Answers page queries from three parallel lists indexed by page number, with one author for every
 * page. Out-of-range numbers give null rather than throwing. The lists are kept as passed, and the
 * summary, type, id, external URL and properties queries answer null for any page.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages listed by a package (an OPF spine, a single file, or an HTML cache manifest) with their
 * titles, the section each sits in (from a nested table of contents) and the package's author.
 */
public class PackageDataSource implements DocumentExtendedDataSource {

    private final ArrayList<URL> pages;
    private final ArrayList<String> titles;
    private final ArrayList<String> sections;
    private final String author;

    protected PackageDataSource(ArrayList<URL> pages, ArrayList<String> titles, ArrayList<String> sections, String author) {
        this.pages = pages;
        this.titles = titles;
        this.sections = sections;
        this.author = author;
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
        if (url == null) {
            return -1;
        }
        // Fragments are ignored on both sides, so page.html#note finds page.html. The scan is
        // linear, the first match wins when a page is listed twice, and -1 means none.
        String wanted = withoutFragment(url);
        for (int i = 0; i < pages.size(); i++) {
            if (withoutFragment(pages.get(i)).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cuts at the first '#'; OPFPackageDocumentType keys its contents map with this too, so
     * table-of-contents entries match page URLs.
     */
    static String withoutFragment(URL url) {
        String s = url.toExternalForm();
        int hash = s.indexOf('#');
        return hash < 0 ? s : s.substring(0, hash);
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < titles.size() ? titles.get(pageNumber) : null;
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        return pageNumber >= 0 && pageNumber < sections.size() ? sections.get(pageNumber) : null;
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        // The one author is given for each valid page number, and null outside the range.
        return pageNumber >= 0 && pageNumber < pages.size() ? author : null;
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        return null;
    }

    @Override
    public ArrayList<String> propertiesForPageNumber(int pageNumber, String schemeURI) {
        return null;
    }
}
