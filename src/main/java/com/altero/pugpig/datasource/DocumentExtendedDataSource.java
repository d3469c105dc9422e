package com.altero.pugpig.datasource;

import java.net.URL;
import java.util.ArrayList;

/**
 * A data source that also describes each page. Every method returns null when the value is absent.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {

    /**
     * Page numbers are the same 0-based numbers as in DocumentDataSource.
     */
    String titleForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String authorForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    String pageTypeForPageNumber(int pageNumber);

    /**
     * The id stays with the page when a filter renumbers it.
     */
    String uniqueIdForPageNumber(int pageNumber);

    /** The page's public web address (for sharing). */
    URL externalURLForPageNumber(int pageNumber);

    /** The page's values for a property scheme URI. */
    ArrayList<String> propertiesForPageNumber(int pageNumber, String schemeURI);
}
