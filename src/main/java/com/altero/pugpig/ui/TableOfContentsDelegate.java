package com.altero.pugpig.ui;

import android.view.View;

/** Styles and sizes the rows of a TableOfContentsControl. */
public interface TableOfContentsDelegate {
    /** Called once when a row view is created, so extra views can be added to it. */
    void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType type, View lineView);

    /** Called each time a row view is bound to a page, after the control has styled it. */
    void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType type, int page, View lineView);

    /** @return the height of the row's title text; the control adds the row's edge insets */
    float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType type, int page, float width);
}
