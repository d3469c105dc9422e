package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;

/**
 * One match of a Search: its page, which match of the page it is, and a snippet of the text
 * around it. An empty result stands for "no result chosen".
 */
public class SearchResult {

    private Search search;
    private int pageNumber = -1;
    private int matchInPage;
    private String snippet = "";
    private boolean emptyResult;

    public SearchResult() {
    }

    /**
     * Returns this, so a new SearchResult can be made and set up in one expression.
     */
    public Object initWithSearch(Search search) {
        this.search = search;
        return this;
    }

    void setPage(int pageNumber, int matchInPage, String snippet) {
        this.pageNumber = pageNumber;
        this.matchInPage = matchInPage;
        this.snippet = snippet;
    }

    public void setEmptyResult(boolean empty) {
        emptyResult = empty;
    }

    public boolean isEmptyResult() {
        // pageNumber starts at -1, so a result whose page was never set counts as empty even
        // without setEmptyResult(true).
        return emptyResult || pageNumber < 0;
    }

    public String snippet() {
        return snippet;
    }

    /** The page in the search's data source (-1 for an empty result). */
    public int pageNumber() {
        return pageNumber;
    }

    /**
     * Goes to the result's page in the control (found by URL, as the control may show a filtered
     * source) and highlights the matches there. An empty result clears the highlighting instead.
     */
    public void highlightResultInDocument(PagedDocControl control) {
        if (search == null || control == null) {
            return;
        }
        if (isEmptyResult()) {
            search.clearHighlights();
            return;
        }
        DocumentDataSource shown = control.dataSource();
        URL url = search.dataSource() != null ? search.dataSource().urlForPageNumber(pageNumber) : null;
        // The page is looked up by URL only when the control shows a different source from the
        // search's. With the same source, or with no URL, the search's page number is used as it
        // is.
        int page = shown != null && url != null && shown != search.dataSource() ? shown.pageNumberForURL(url) : pageNumber;
        // A page the shown source lacks (lookup gave -1, or past its end) leaves the control and
        // the highlights unchanged.
        if (page < 0 || shown == null || page >= shown.numberOfPages()) {
            return;
        }
        control.setPageNumber(page, true);
        search.highlight(control, page, matchInPage);
    }
}
