package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;

/**
 * Splits a document's pages into panes, the screen-sized parts a reader pages through, and keeps
 * the snapshots taken of each pane. Orientation is 1 for landscape and 2 for portrait. Pages not
 * yet measured count as one pane.
 */
public interface DocumentPaneManagement {

    /** True when every pane of the page has a snapshot for the orientation. */
    boolean hasSnapshotsForPageNumber(int pageNumber, int orientation);

    /** The pane's snapshot, or null when there is none; variant is reserved and 0. */
    Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int variant);

    /** The pages to partition (null for none). */
    void setDataSource(DocumentDataSource dataSource);

    /** Pre-rendered page images used while a pane has no snapshot of its own (null allowed). */
    void setImageStore(DocumentImageStore imageStore);

    /**
     * The size of one pane (the page view's bounds) and the font scale pages are drawn with.
     * Measurements and snapshots are kept apart for each size and scale.
     */
    void setPaneSize(Size paneSize, float fontScale);

    /** Records the size of a page's content as laid out in a pane of the orientation. */
    void setContentSizeForPageNumber(Size contentSize, int pageNumber, int orientation);

    /** True once the page's content size is known for the orientation. */
    boolean isPageMeasured(int pageNumber, int orientation);

    /** Keeps a snapshot of the pane. */
    void setSnapshotForPaneNumber(Bitmap snapshot, int paneNumber, int orientation);

    /** True when a page's panes lie below one another rather than side by side. */
    boolean isVertical();

    /**
     * The sum of the pane counts of all pages, with unmeasured pages counting one.
     */
    int numberOfPanes(int orientation);

    /**
     * The page's pane count, one while it is unmeasured. In the partitioning shown, a page out of
     * range gives 0.
     */
    int numberOfPanesForPageNumber(int pageNumber, int orientation);

    /** The first pane of the page. */
    int paneNumberForPageNumber(int pageNumber, int orientation);

    /** The page the pane belongs to, or -1 when there are no pages. */
    int pageNumberForPaneNumber(int paneNumber, int orientation);

    /** Drops the snapshots held in memory (those written to disk stay). */
    void releaseMemory();
}
