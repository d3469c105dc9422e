/*
 * The inherited fetch stores the zip in the issue's "files" cache; unpack wipes and refills the
 * epub folder from it and then removes the zip, and opening later reads container.xml and then the
 * package it names.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.util.FileManager;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * An edition that is an EPUB: the zip is fetched, unpacked into the issue's "files/epub" folder
 * and dropped; META-INF/container.xml names the package document, which is then read as for
 * OPFPackageDocumentType (spine pages, titles from the NCX or navigation document).
 */
public class EPUBDocumentType extends DocumentType {

    static final String MIME_TYPE = "application/epub+zip";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new EPUBDocumentType());
    }

    protected EPUBDocumentType() {
        super(MIME_TYPE, false);
    }

    @Override
    public void unpack(Document doc, URL url) throws IOException {
        // This type does not use the document cache, so the store is the "files" FileURLCache that
        // the cast below relies on.
        DocumentCache store = store(doc, url);
        File folder = unpackedFolder(doc);
        // Clearing first keeps files of an earlier unpack from mixing with this one.
        FileManager.removeItemAtPath(folder.getPath());
        folder.mkdirs();
        unzip(fileForURL(store, url), folderTarget(folder));
        ((FileURLCache) store).removeURL(url);
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        File folder = unpackedFolder(doc);
        File container = new File(folder, "META-INF/container.xml");
        // No container yet means unpacking has not finished, so the content counts as incomplete.
        if (!container.isFile()) {
            return null;
        }
        ArrayList<Element> rootfiles = elements(parseXML(readFile(container)), "rootfile");
        if (rootfiles.isEmpty()) {
            throw new IOException("No rootfile in " + container);
        }
        // Only the first rootfile is read; its full-path is relative to the unpacked folder.
        File opf = new File(folder, rootfiles.get(0).getAttribute("full-path"));
        return opf.isFile() ? OPFPackageDocumentType.dataSourceForPackage(opf) : null;
    }

    private static File unpackedFolder(Document doc) {
        return new File(new File(issueDirectory(doc), "files"), "epub");
    }
}
