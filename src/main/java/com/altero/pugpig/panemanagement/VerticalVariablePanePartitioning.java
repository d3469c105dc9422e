package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * Panes below one another: a page's content height divided by the pane height, rounded up.
 */
public class VerticalVariablePanePartitioning extends PanePartitioning {

    public VerticalVariablePanePartitioning() {
    }

    @Override
    int panesForContent(Size contentSize, Size paneSize) {
        // Only heights count; content wider than the pane never adds panes.
        return panesForLength(contentSize.height, paneSize.height);
    }

    @Override
    public boolean isVertical() {
        // Reports these panes as stacked below one another, not side by side.
        return true;
    }
}
