/*
 * Serves page images for a filtered data source. Each filtered page number is turned into the
 * original page number through the filter's page map, and the wrapped store is asked for that
 * page; releaseMemory passes straight through.
 */
package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * An image store seen through a filtered data source: page numbers are filtered page numbers.
 */
public class KGFilteredImageStore implements DocumentImageStore {

    private final DocumentImageStore imageStore;
    private final KGFilteredDataSource filter;

    public KGFilteredImageStore(DocumentImageStore imageStore, KGFilteredDataSource filter) {
        this.imageStore = imageStore;
        this.filter = filter;
    }

    @Override
    public Bitmap imageForPageNumber(int pageNumber, String variant) {
        // A page outside the filter's range maps to -1. That page, or a null wrapped store, gives
        // null.
        int original = filter.originalPageNumber(pageNumber);
        return imageStore != null && original >= 0 ? imageStore.imageForPageNumber(original, variant) : null;
    }

    @Override
    public void releaseMemory() {
        if (imageStore != null) imageStore.releaseMemory();
    }
}
