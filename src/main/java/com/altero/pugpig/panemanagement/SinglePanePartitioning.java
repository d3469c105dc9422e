package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * One pane per page; a page taller than the screen scrolls inside its pane.
 */
public class SinglePanePartitioning extends PanePartitioning {

    public SinglePanePartitioning() {
    }

    @Override
    int panesForContent(Size contentSize, Size paneSize) {
        // The content size is ignored, so a page of any height gets exactly one pane.
        return 1;
    }
}
