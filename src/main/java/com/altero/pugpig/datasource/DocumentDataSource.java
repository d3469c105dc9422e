package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The ordered pages of a document.
 */
public interface DocumentDataSource {

    /**
     * Pages are numbered from 0 to numberOfPages() - 1.
     */
    int numberOfPages();

    /** The page's URL, or null when the page number is out of range. */
    URL urlForPageNumber(int pageNumber);

    /** The number of the page with this URL (fragment ignored), or -1. */
    int pageNumberForURL(URL url);
}
