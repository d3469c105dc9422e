package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of another data source that a predicate accepts, in their original order. The two
 * page-number maps are read on every call, so subclasses may change them after construction.
 */
public class KGFilteredDataSource implements DocumentExtendedDataSource {

    /** Decides whether an original page belongs to the filtered source. */
    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource source, int originalPageNumber);
    }

    protected final DocumentDataSource mDataSource;
    protected ArrayList<Integer> mFilteredToOriginalPageNumbers;
    protected SparseIntArray mOriginalToFilteredPageNumbers;

    /**
     * Runs the predicate over every original page. A source that is not extended is handed to the
     * predicate as this (then still unfiltered), whose descriptive methods answer null.
     */
    public KGFilteredDataSource(DocumentDataSource dataSource, FilterPredicate predicate) {
        mDataSource = dataSource;
        // The identity maps must be in place before the predicate runs. A predicate given this
        // calls methods that read them through originalPageNumber; during filtering page 3 still
        // maps to 3.
        int count = dataSource.numberOfPages();
        mFilteredToOriginalPageNumbers = new ArrayList<Integer>(count);
        mOriginalToFilteredPageNumbers = new SparseIntArray(count);
        for (int i = 0; i < count; i++) {
            mFilteredToOriginalPageNumbers.add(i);
            mOriginalToFilteredPageNumbers.put(i, i);
        }
        DocumentExtendedDataSource source = dataSource instanceof DocumentExtendedDataSource
                ? (DocumentExtendedDataSource) dataSource : this;

        // The result goes into new maps that are swapped in at the end, so the predicate never
        // sees a half-built mapping.
        ArrayList<Integer> filtered = new ArrayList<Integer>();
        SparseIntArray reverse = new SparseIntArray();
        for (int i = 0; i < count; i++) {
            // A null predicate keeps every page.
            if (predicate == null || predicate.apply(source, i)) {
                // The reverse entry is written before the add, so filtered.size() is the page's
                // new number. With 5 pages and only 1 and 3 accepted: filtered [1, 3], reverse {1:
                // 0, 3: 1}.
                reverse.put(i, filtered.size());
                filtered.add(i);
            }
        }
        mFilteredToOriginalPageNumbers = filtered;
        mOriginalToFilteredPageNumbers = reverse;
    }

    /** The original page number of a filtered page, or -1 when out of range. */
    int originalPageNumber(int pageNumber) {
        // Filtered pages are numbered from 0; -1 lets callers answer null without touching the
        // underlying source.
        return pageNumber >= 0 && pageNumber < mFilteredToOriginalPageNumbers.size()
                ? mFilteredToOriginalPageNumbers.get(pageNumber) : -1;
    }

    private DocumentExtendedDataSource extended() {
        return mDataSource instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource) mDataSource : null;
    }

    @Override
    public int numberOfPages() {
        return mFilteredToOriginalPageNumbers.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 ? mDataSource.urlForPageNumber(original) : null;
    }

    @Override
    public int pageNumberForURL(URL url) {
        int original = mDataSource.pageNumberForURL(url);
        // Pages the predicate rejected are not in the reverse map and give -1 (page 2 in the
        // example above).
        return original >= 0 ? mOriginalToFilteredPageNumbers.get(original, -1) : -1;
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        // These answer null whenever the underlying source is not extended.
        return original >= 0 && extended() != null ? extended().titleForPageNumber(original) : null;
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().summaryForPageNumber(original) : null;
    }

    @Override
    public String authorForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().authorForPageNumber(original) : null;
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().sectionForPageNumber(original) : null;
    }

    @Override
    public String pageTypeForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().pageTypeForPageNumber(original) : null;
    }

    @Override
    public String uniqueIdForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().uniqueIdForPageNumber(original) : null;
    }

    @Override
    public URL externalURLForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().externalURLForPageNumber(original) : null;
    }

    @Override
    public ArrayList<String> propertiesForPageNumber(int pageNumber, String schemeURI) {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && extended() != null ? extended().propertiesForPageNumber(original, schemeURI) : null;
    }

    /** The Atom entry of a filtered page, or null when the underlying source has none. */
    public AtomEntry entryForPageNumber(int pageNumber) {
        int original = originalPageNumber(pageNumber);
        // This goes through the static helper, so stacked filters each map the page number one
        // layer down.
        return original >= 0 ? entryForPageNumber(mDataSource, original) : null;
    }

    /** Whether the source, seen through any filters, has an Atom entry per page. */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        // Only the innermost non-filter source decides, because every filter has an
        // entryForPageNumber of its own.
        while (dataSource instanceof KGFilteredDataSource)
            dataSource = ((KGFilteredDataSource) dataSource).mDataSource;
        return entryMethod(dataSource) != null;
    }

    /** The Atom entry of a page of any source (filters unwrapped); null when there is none. */
    public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        // A filter must map its page number before going deeper, so it goes to the instance method
        // rather than straight to reflection.
        if (dataSource instanceof KGFilteredDataSource)
            return ((KGFilteredDataSource) dataSource).entryForPageNumber(pageNumber);
        Method method = entryMethod(dataSource);
        try {
            // An exception thrown inside the source's method comes back wrapped in
            // InvocationTargetException and also yields null.
            return method != null ? (AtomEntry) method.invoke(dataSource, pageNumber) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** A public entryForPageNumber(int) returning an AtomEntry, looked up by name. */
    private static Method entryMethod(DocumentDataSource dataSource) {
        if (dataSource == null) return null;
        try {
            // getMethod finds only public methods, inherited ones included. The return-type check
            // rejects a same-named method that returns something else.
            Method method = dataSource.getClass().getMethod("entryForPageNumber", int.class);
            return AtomEntry.class.isAssignableFrom(method.getReturnType()) ? method : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
