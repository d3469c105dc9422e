/*
 * Keeps a list of saved pages, each a Dictionary with the edition's uuid, the page URL and, when
 * the edition offered them, a title and summary, and serves it as one data source and image store
 * whose page i is entry i. The constructor loads the list from the plist, and every add or remove
 * rewrites the whole file. Most page details are read live through sourcePage, which finds the
 * edition by uuid and the page by URL, so they turn null once that edition is gone; only title and
 * summary fall back to the copies stored at save time.
 */
package com.altero.pugpig.scrapbooking;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * Pages saved from editions. Each entry keeps the edition's uuid, the page URL and the page's
 * title and summary; the list is written to Scrapbook.plist in the app's files so it survives a
 * restart, and it reads as a data source whose page i is entry i.
 */
public class Scrapbook {

    /**
     * Order here is the scrapbook's page order; the inner data source reads this same list, so a
     * change shows there at once.
     */
    private final ArrayList<Dictionary> entries = new ArrayList<Dictionary>();
    private final String path;
    /**
     * The one instance that dataSource() and imageStore() both return.
     */
    private final ScrapbookDataSource dataSource = new ScrapbookDataSource();

    public Scrapbook() {
        path = new File(Application.filesDir(), "Scrapbook.plist").getPath();
        Object saved = PropertyList.withContentsOfFile(path);
        // Anything other than a list read from the file leaves the scrapbook empty; each element
        // is cast to Dictionary, so an element of another type throws ClassCastException here.
        if (saved instanceof ArrayList) {
            for (Object entry : (ArrayList) saved) {
                entries.add((Dictionary) entry);
            }
        }
    }

    /**
     * Saves a page of a document; a page already saved is not added twice.
     */
    public void addPageNumber(int pageNumber, Document doc) {
        // A page counts as saved when both uuid and page URL match, so a second save of it changes
        // nothing and does not rewrite the file.
        if (indexForPageNumber(pageNumber, doc) != -1) {
            return;
        }
        DocumentDataSource source = doc.dataSource();
        URL url = source.urlForPageNumber(pageNumber);
        if (url == null) {
            throw new IllegalArgumentException("No page " + pageNumber + " in " + doc.uuid());
        }
        Dictionary entry = new Dictionary();
        entry.setObject(doc.uuid(), "uuid");
        entry.setObject(url.toString(), "url");
        // Other sources give no title or summary, so such an entry has only uuid and url, and its
        // title reads null once its edition cannot be found.
        if (source instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) source;
            entry.setObject(extended.titleForPageNumber(pageNumber), "title");
            entry.setObject(extended.summaryForPageNumber(pageNumber), "summary");
        }
        // Appended, so the new page becomes the last page number, equal to the old size.
        entries.add(entry);
        save();
    }

    public void removePageAtIndex(int index) {
        // Later entries shift down by one, so page numbers after index change; an index out of
        // range throws from the list before anything is saved.
        entries.remove(index);
        save();
    }

    /**
     * @return the entry of the document's page, or -1 when it is not saved
     */
    public int indexForPageNumber(int pageNumber, Document doc) {
        // A missing document or data source means not saved, rather than a NullPointerException.
        if (doc == null || doc.dataSource() == null) {
            return -1;
        }
        URL url = doc.dataSource().urlForPageNumber(pageNumber);
        // With no URL for that page the loop does not run and -1 comes back.
        for (int i = 0; url != null && i < entries.size(); i++) {
            Dictionary entry = entries.get(i);
            if (doc.uuid().equals(entry.objectForKey("uuid")) && url.toString().equals(entry.objectForKey("url"))) {
                return i;
            }
        }
        return -1;
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public DocumentImageStore imageStore() {
        return dataSource;
    }

    public DocumentPaneManagement paneManagerWithClass(Class cls) {
        // Uses the class's no-argument constructor; any failure, including a class that is not a
        // DocumentPaneManagement, gives null.
        try {
            return (DocumentPaneManagement) cls.newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    private void save() {
        PropertyList.writeToFile(entries, path);
    }

    /** The entry's document and its page number there, or null when it is not readable now. */
    private Object[] sourcePage(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        Dictionary entry = entries.get(index);
        // The page number is found again by URL in the current edition, so a page that moved after
        // a re-download still resolves, and one that is gone gives null.
        Document doc = DocumentManager.sharedManager().documentWithUuid((String) entry.objectForKey("uuid"));
        if (doc == null || doc.dataSource() == null) {
            return null;
        }
        int page = doc.dataSource().pageNumberForURL(URLUtils.URLWithString((String) entry.objectForKey("url")));
        return page == -1 ? null : new Object[] {doc, page};
    }

    private DocumentExtendedDataSource extendedSource(Object[] sourcePage) {
        // Null when the edition is unavailable or its source is not extended, which sends callers
        // to their stored fallback or to null.
        if (sourcePage != null && ((Document) sourcePage[0]).dataSource() instanceof DocumentExtendedDataSource) {
            return (DocumentExtendedDataSource) ((Document) sourcePage[0]).dataSource();
        }
        return null;
    }

    /** The scrapbook's pages, read through the editions they were saved from. */
    private class ScrapbookDataSource implements DocumentExtendedDataSource, DocumentImageStore {

        public int numberOfPages() {
            return entries.size();
        }

        public URL urlForPageNumber(int pageNumber) {
            return pageNumber >= 0 && pageNumber < entries.size() ? URLUtils.URLWithString((String) entries.get(pageNumber).objectForKey("url")) : null;
        }

        /**
         * Matches on URL alone, so if two editions share a page URL the earlier entry wins.
         */
        public int pageNumberForURL(URL url) {
            for (int i = 0; url != null && i < entries.size(); i++) {
                if (url.toString().equals(entries.get(i).objectForKey("url"))) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Prefers the edition's current title; the stored one is used only when the edition cannot
         * be read.
         */
        public String titleForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            if (source != null) {
                return source.titleForPageNumber((Integer) page[1]);
            }
            return pageNumber >= 0 && pageNumber < entries.size() ? (String) entries.get(pageNumber).objectForKey("title") : null;
        }

        public String summaryForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            if (source != null) {
                return source.summaryForPageNumber((Integer) page[1]);
            }
            return pageNumber >= 0 && pageNumber < entries.size() ? (String) entries.get(pageNumber).objectForKey("summary") : null;
        }

        /**
         * Nothing is stored for this, so an unavailable edition gives null.
         */
        public String authorForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.authorForPageNumber((Integer) page[1]) : null;
        }

        public String sectionForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.sectionForPageNumber((Integer) page[1]) : null;
        }

        public String pageTypeForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.pageTypeForPageNumber((Integer) page[1]) : null;
        }

        public String uniqueIdForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.uniqueIdForPageNumber((Integer) page[1]) : null;
        }

        public URL externalURLForPageNumber(int pageNumber) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.externalURLForPageNumber((Integer) page[1]) : null;
        }

        public ArrayList<String> propertiesForPageNumber(int pageNumber, String schemeURI) {
            Object[] page = sourcePage(pageNumber);
            DocumentExtendedDataSource source = extendedSource(page);
            return source != null ? source.propertiesForPageNumber((Integer) page[1], schemeURI) : null;
        }

        public Bitmap imageForPageNumber(int pageNumber, String variant) {
            Object[] page = sourcePage(pageNumber);
            // The image comes from the edition's own store at the page's number there, not at the
            // scrapbook index.
            DocumentImageStore store = page != null ? ((Document) page[0]).imageStore() : null;
            return store != null ? store.imageForPageNumber((Integer) page[1], variant) : null;
        }

        /**
         * Holds no images itself, so there is nothing to free.
         */
        public void releaseMemory() {
        }
    }
}
