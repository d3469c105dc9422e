package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * Panes side by side: a page's content width divided by the pane width, rounded up.
 */
public class VariablePanePartitioning extends PanePartitioning {

    public VariablePanePartitioning() {
    }

    @Override
    int panesForContent(Size contentSize, Size paneSize) {
        // Only widths count; content taller than the pane never adds panes.
        return panesForLength(contentSize.width, paneSize.width);
    }
}
