package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

/**
 * Supplies pre-rendered images of a document's pages.
 */
public interface DocumentImageStore {

    /** The image of the page in the given variant, or null when there is none. */
    Bitmap imageForPageNumber(int pageNumber, String variant);

    /** Drops any images held in memory. */
    void releaseMemory();
}
