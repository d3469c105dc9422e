/*
 * Presents one cached HTML file as a single-page edition. dataSourceForContent returns null until
 * the file is on disk. It then builds a PackageDataSource with the file's cache URL as its only
 * page, no section, and the document's author.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * An edition that is one HTML file: the only page, titled by its HTML title (else the edition's
 * name).
 */
public class SingleFileDocumentType extends DocumentType {

    static final String MIME_TYPE = "text/html";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new SingleFileDocumentType());
    }

    protected SingleFileDocumentType() {
        super(MIME_TYPE, false);
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        DocumentCache store = store(doc, url);
        File file = fileForURL(store, url);
        // Answers null rather than throwing when the file has not been fetched or the path is not
        // a plain file.
        if (!file.isFile()) {
            return null;
        }
        String title = htmlTitle(file);
        ArrayList<URL> pages = new ArrayList<URL>();
        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<String> sections = new ArrayList<String>();
        // The three lists must be the same length, one entry each, because PackageDataSource
        // indexes them in parallel.
        pages.add(store.cacheURLForURL(url));
        titles.add(title != null ? title : doc.name());
        sections.add(null);
        return new PackageDataSource(pages, titles, sections, doc.author());
    }
}
