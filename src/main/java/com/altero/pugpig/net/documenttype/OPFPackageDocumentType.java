/*
 * Downloads and reads an OPF package edition. fetch parses the package, collects each manifest
 * item's href resolved against the package URL, and hands that set to fetchAll.
 * dataSourceForContent works from the cached package file on disk. dataSourceForPackage rebuilds
 * the spine's page list and reads a table of contents into a map keyed by page URL without its
 * fragment. It then pairs each page with a title and section in a PackageDataSource. readNavPoints
 * and readNavList walk the two table-of-contents formats recursively, and both feed
 * addContentsEntry.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.RunnableWith;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * An edition that is an OPF package document: every manifest item is fetched (all required); the
 * pages are the spine's linear items in order. Titles and sections come from the table of
 * contents, the NCX (the spine's toc item) or else the EPUB 3 navigation document (the item with
 * property "nav"); a page the contents do not name takes its HTML title.
 */
public class OPFPackageDocumentType extends DocumentType {

    static final String MIME_TYPE = "application/oebps-package+xml";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new OPFPackageDocumentType());
    }

    protected OPFPackageDocumentType() {
        super(MIME_TYPE, false);
    }

    /**
     * Lets a subclass register this same handling under another MIME type.
     */
    protected OPFPackageDocumentType(String mimeType) {
        super(mimeType, false);
    }

    @Override
    public void fetch(Document doc, URL url, RunnableWith<Float> progress) throws IOException {
        DocumentCache store = store(doc, url);
        org.w3c.dom.Document opf = parseXML(fetchData(store, url));
        // The package counts for the first tenth of progress, and fetchAll is given the range 0.1
        // to 1.0 for the items.
        progress.run(0.1f);
        // LinkedHashSet keeps manifest order and drops a repeated URL, so a file listed twice is
        // fetched once.
        LinkedHashSet<URL> items = new LinkedHashSet<URL>();
        for (Element item : elements(opf, "item")) {
            URL itemURL = resolve(item.getAttribute("href"), url);
            // An href that does not resolve is skipped rather than failing the fetch.
            if (itemURL != null) {
                items.add(itemURL);
            }
        }
        fetchAll(store, items, true, progress, 0.1f, 1.0f);
    }

    @Override
    public DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException {
        File opf = fileForURL(store(doc, url), url);
        // Answers null when the package is not yet on disk, or is not a plain file.
        return opf.isFile() ? dataSourceForPackage(opf) : null;
    }

    /** Reads the package document on disk (its items beside it) into a data source. */
    static PackageDataSource dataSourceForPackage(File opfFile) throws IOException {
        // Hrefs are resolved against the package file's own file: URL, so pages and the table of
        // contents point at files beside it.
        URL base = opfFile.toURI().toURL();
        org.w3c.dom.Document opf = parseXML(readFile(opfFile));
        HashMap<String, Element> items = new HashMap<String, Element>();
        Element ncx = null;
        Element nav = null;
        for (Element item : elements(opf, "item")) {
            // Ids index the manifest for the spine's idrefs; a later item with a duplicate id
            // replaces the earlier one.
            items.put(item.getAttribute("id"), item);
            if ("application/x-dtbncx+xml".equals(item.getAttribute("media-type"))) {
                // Any NCX by media type is a candidate, and the last one in manifest order is kept
                // unless the spine names one.
                ncx = item;
            }
            // Padding with spaces matches nav as a whole token of the space-separated list, so
            // "nav scripted" matches but "navigation" does not.
            if ((" " + item.getAttribute("properties") + " ").contains(" nav ")) {
                nav = item;
            }
        }
        ArrayList<URL> pages = new ArrayList<URL>();
        ArrayList<Element> spines = elements(opf, "spine");
        // The spine's toc attribute, when it names a known item, overrides the media-type guess;
        // only the first spine is consulted.
        if (!spines.isEmpty() && items.containsKey(spines.get(0).getAttribute("toc"))) {
            ncx = items.get(spines.get(0).getAttribute("toc"));
        }
        for (Element itemref : elements(opf, "itemref")) {
            Element item = items.get(itemref.getAttribute("idref"));
            // Itemrefs with an unknown idref, with linear="no" or with an unresolvable href are
            // not pages; any other linear value, or none, counts as linear.
            URL page = item == null || "no".equals(itemref.getAttribute("linear")) ? null : resolve(item.getAttribute("href"), base);
            if (page != null) {
                pages.add(page);
            }
        }

        // Table of contents: page URL (no fragment) -> {title, section}
        HashMap<String, String[]> contents = new HashMap<String, String[]>();
        // The NCX is preferred, and the nav document is used only when no NCX item was found.
        Element tocItem = ncx != null ? ncx : nav;
        URL tocURL = tocItem == null ? null : resolve(tocItem.getAttribute("href"), base);
        File tocFile = tocURL == null ? null : fileFor(tocURL);
        // A missing table-of-contents file leaves contents empty, so every page falls back to its
        // HTML title and a null section.
        if (tocFile != null && tocFile.isFile()) {
            org.w3c.dom.Document toc = parseXML(readFile(tocFile));
            // tocItem is ncx exactly when an NCX item was found, because it only becomes nav when
            // ncx is null.
            if (tocItem == ncx) {
                ArrayList<Element> maps = elements(toc, "navMap");
                if (!maps.isEmpty()) {
                    // Only the first navMap is read, and its top-level points start with no
                    // section.
                    readNavPoints(maps.get(0), null, tocURL, contents);
                }
            } else {
                for (Element n : elements(toc, "nav")) {
                    String type = n.getAttributeNS("http://www.idpf.org/2007/ops", "type");
                    // getAttributeNS gives an empty string when the attribute is absent, so an
                    // untyped nav or a toc nav is read; other navs are passed over and only the
                    // first match is used.
                    if (type.length() == 0 || type.equals("toc")) {
                        readNavList(n, null, tocURL, contents);
                        break;
                    }
                }
            }
        }

        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<String> sections = new ArrayList<String>();
        for (URL page : pages) {
            // The lookup drops the fragment, as addContentsEntry does for its keys, so a contents
            // link to page.html#sec still names page.html.
            String[] entry = contents.get(PackageDataSource.withoutFragment(page));
            titles.add(entry != null ? entry[0] : htmlTitle(page));
            sections.add(entry != null ? entry[1] : null);
        }
        ArrayList<Element> creators = elements(opf, "creator");
        // Only the first creator element gives the author, trimmed; with none the author is null.
        String author = creators.isEmpty() ? null : creators.get(0).getTextContent().trim();
        return new PackageDataSource(pages, titles, sections, author);
    }

    /** NCX navPoints; nested points are in the section their top-level point names. */
    private static void readNavPoints(Element parent, String section, URL tocURL, HashMap<String, String[]> contents) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct navPoint children are handled here, and deeper points are reached
            // through the recursive call.
            if (n instanceof Element && "navPoint".equals(n.getLocalName())) {
                Element point = (Element) n;
                ArrayList<Element> labels = elements(point, "text");
                ArrayList<Element> targets = elements(point, "content");
                String label = labels.isEmpty() ? null : labels.get(0).getTextContent().trim();
                URL target = targets.isEmpty() ? null : resolve(targets.get(0).getAttribute("src"), tocURL);
                addContentsEntry(contents, target, label, section);
                // A nested point keeps its top-level ancestor's label as its section. So a chapter
                // under "Part One" gets section "Part One", while top-level points themselves have
                // a null section.
                readNavPoints(point, section != null ? section : label, tocURL, contents);
            }
        }
    }

    /** An EPUB 3 nav: ol > li > a (or span) with nested ol lists. */
    private static void readNavList(Element parent, String section, URL tocURL, HashMap<String, String[]> contents) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            if ("li".equals(e.getLocalName())) {
                String label = null;
                URL target = null;
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // Only the first a or span child of the li supplies the label and target; the
                    // label's runs of whitespace are collapsed to single spaces.
                    if (c instanceof Element && ("a".equals(c.getLocalName()) || "span".equals(c.getLocalName())) && label == null) {
                        label = c.getTextContent().replaceAll("\\s+", " ").trim();
                        target = resolve(((Element) c).getAttribute("href"), tocURL);
                    }
                }
                addContentsEntry(contents, target, label, section);
                // The li's label becomes the section for its nested list unless a section is
                // already set, as in readNavPoints.
                readNavList(e, section != null ? section : label, tocURL, contents);
            } else if ("ol".equals(e.getLocalName())) {
                // An ol passes its section through unchanged, so li elements are reached at any
                // depth of nested lists.
                readNavList(e, section, tocURL, contents);
            }
        }
    }

    private static void addContentsEntry(HashMap<String, String[]> contents, URL target, String label, String section) {
        // An entry needs a target and a non-empty label. The first entry for a page wins, so a
        // later link to another fragment of that page does not rename it.
        if (target != null && label != null && label.length() > 0) {
            String key = PackageDataSource.withoutFragment(target);
            if (!contents.containsKey(key)) {
                contents.put(key, new String[]{label, section});
            }
        }
    }
}
