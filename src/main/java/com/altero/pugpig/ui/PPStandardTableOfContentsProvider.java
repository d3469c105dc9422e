/*
 * Connects a lazily built table-of-contents control to a content view in both directions. The data
 * source is stored here and handed to the control whenever the control exists or is created.
 * updateContentsSelection maps a page URL to the page number the control highlights. A selection
 * made in the control is mapped back to a URL and passed to the content view.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.products.lib.R;

import java.net.URL;

public class PPStandardTableOfContentsProvider implements
        PPAbstractTableOfContentsProvider {
    
    private PPContentViewTableOfContentsInterface _contentView;
    private TableOfContentsControl _tableOfContents;
    private boolean isPhone = false;
    private DocumentExtendedDataSource _dataSource;

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(
            PPContentViewTableOfContentsInterface contentView) {
        _contentView = contentView;
        return this;
    }

    @Override
    public float tableOfContentsWidth() {
        
        // The width is the screen's shortest side less one UI increment, capped at the maximum, so
        // rotation does not change it. For example, 1080 - 112 = 968 with a 600 cap gives 600.
        int maxWidth = Application.context().getResources().getDimensionPixelSize(R.dimen.tableofcontents_max_width);
        int screenShortestSide = Math.min(Application.context().getResources().getDisplayMetrics().widthPixels, 
                Application.context().getResources().getDisplayMetrics().heightPixels);
        int uiIncrement = Application.context().getResources().getDimensionPixelSize(R.dimen.ui_increment);
                
        int width = screenShortestSide - uiIncrement;
        
        return Math.min(width, maxWidth);
    }

    @Override
    public View tableOfContentsView() {
        if (tableOfContents() == null) {
            setTableOfContents(new TableOfContentsControl(Application.context()));
            tableOfContents().setDataSource(dataSource());
            // The action string names contentsSelectionChanged below, which carries the user's
            // choice back to the content view.
            tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);
            tableOfContents().setShadowWidth(0);
        }
        return tableOfContents();
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
        // If the control is not built yet, tableOfContentsView passes it the stored source when it
        // creates it.
        if (tableOfContents() != null) {
            tableOfContents().setDataSource(dataSource);
        }
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return _contentView;
    }

    /**
     * A null URL, or no contents yet, selects page -1. Throws if the view was never created,
     * because tableOfContents() is still null then.
     */
    @Override
    public void updateContentsSelection(URL url) {
        int pageNumber = -1;
        if (url != null && dataSource() != null) {
            pageNumber = dataSource().pageNumberForURL(url);
        }
        tableOfContents().setSelectedPageNumber(pageNumber);
    }
    
    void contentsSelectionChanged(Object sender) {
        // Requires both a data source and a content view; the control's selected page number is
        // turned back into its URL.
        contentView().contentsSelectionPageURL(dataSource().urlForPageNumber(tableOfContents().selectedPageNumber()));
    }
    
    TableOfContentsControl tableOfContents() {
        return _tableOfContents;
    }

    void setTableOfContents(TableOfContentsControl tableOfContents) {
        _tableOfContents = tableOfContents;
    }
}
