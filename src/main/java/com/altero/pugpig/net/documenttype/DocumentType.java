package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.util.RunnableWith;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * How one kind of edition (one MIME type) goes from its source URL to a data source. Document runs
 * the steps on a background thread: fetch (state 3, with progress 0..1), unpack (state 4), then
 * dataSourceForContent, which is also how a downloaded document is opened again later.
 * <p>
 * Files are kept in a DocumentCache: the document's own URL cache for types whose data source is
 * an Atom feed (the GarbageCollector prunes that cache by the feed's pages and manifests), a
 * separate one under the issue's "files" folder for the others (which the collector cannot
 * reason about, so it must not see them).
 */
public abstract class DocumentType {

    private final String mimeType;
    /**
     * True only for types whose data source is an Atom feed the garbage collector can read.
     */
    private final boolean usesDocumentCache;

    protected DocumentType(String mimeType, boolean usesDocumentCache) {
        this.mimeType = mimeType;
        this.usesDocumentCache = usesDocumentCache;
    }

    String mimeType() {
        return mimeType;
    }

    /**
     * Fetches everything the edition at url needs; reports progress 0..1. Throws when something
     * required is missing. By default the edition is the one file at url.
     */
    public void fetch(Document doc, URL url, RunnableWith<Float> progress) throws IOException {
        fetchData(store(doc, url), url);
        progress.run(1.0f);
    }

    /** Turns the fetched files into readable content (e.g. unzips them). */
    public void unpack(Document doc, URL url) throws IOException {
    }

    /** The data source of the content fetched from url, read from disk; null when it is incomplete. */
    public abstract DocumentDataSource dataSourceForContent(Document doc, URL url) throws IOException;

    /** Called on the main thread once a download has made the document's data source ready. */
    public void dataSourceDidBecomeReady(Document doc) {
    }

    // ----- shared steps -----

    /**
     * Where this type keeps the files of the document's content fetched from url. A sample
     * (preview) of an Atom-based edition goes to the "files" folder too: the collector keeps only
     * what the edition's own source needs.
     */
    protected DocumentCache store(Document doc, URL url) {
        // Only the document's own source goes to its URL cache; any other URL (a sample) goes to
        // the "files" folder.
        if (usesDocumentCache && url.equals(doc.sourceURL())) {
            return doc.cache();
        }
        // A new cache is made on each call, but always on the same path, so calls for one document
        // see the same files.
        return (DocumentCache) new FileURLCache().initWithPath(new File(issueDirectory(doc), "files").getPath());
    }

    protected static File issueDirectory(Document doc) {
        try {
            // toURI() decodes escapes: "My%20Issue" becomes "My Issue". The getPath() fallback
            // keeps "My%20Issue" as it is.
            return new File(doc.issue().contentURL().toURI());
        } catch (URISyntaxException e) {
            return new File(doc.issue().contentURL().getPath());
        }
    }

    /** The disk file the store keeps for the remote URL. */
    protected static File fileForURL(DocumentCache store, URL remote) throws IOException {
        try {
            return new File(store.cacheURLForURL(remote).toURI());
        } catch (URISyntaxException | RuntimeException e) {
            throw new IOException("No cache file for " + remote);
        }
    }

    /** Fetches one URL and returns its data. */
    protected static byte[] fetchData(DocumentCache store, URL url) throws IOException {
        // A failed fetch and a fetch that left no data both fail the same way.
        byte[] data = store.fetchURL(url) ? store.dataForURL(url) : null;
        if (data == null) {
            throw new IOException("Cannot fetch " + url);
        }
        return data;
    }

    /**
     * Fetches the URLs in order, reporting progress from..to. A required URL that cannot be fetched
     * fails the whole download; others are skipped.
     */
    protected static void fetchAll(DocumentCache store, Collection<URL> urls, boolean required,
                                   RunnableWith<Float> progress, float from, float to) throws IOException {
        int done = 0;
        for (URL url : urls) {
            if (!store.fetchURL(url) && required) {
                throw new IOException("Cannot fetch " + url);
            }
            done++;
            // For example, from 0.1 to 0.5 with 4 URLs this reports 0.2, 0.3, 0.4 and 0.5. An
            // empty collection skips the loop, so there is no division by zero.
            progress.run(from + (to - from) * done / urls.size());
        }
        // Reached even with no URLs, so progress always ends at to.
        progress.run(to);
    }

    /** Parses XML with namespaces; throws when it is not well formed. */
    protected static org.w3c.dom.Document parseXML(byte[] data) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness the elements have no local name, and elements() would
            // find nothing.
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Covers parser setup errors as well as malformed data.
            throw new IOException("Not XML: " + e.getMessage());
        }
    }

    /** The elements with the local name, in any namespace, in document order. */
    protected static ArrayList<Element> elements(org.w3c.dom.Node parent, String localName) {
        ArrayList<Element> list = new ArrayList<Element>();
        // parent must be a Document or an Element; any other node fails the cast.
        NodeList nodes = parent instanceof org.w3c.dom.Document
                ? ((org.w3c.dom.Document) parent).getElementsByTagNameNS("*", localName)
                : ((Element) parent).getElementsByTagNameNS("*", localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** Resolves an href; null when it is empty or malformed. */
    protected static URL resolve(String href, URL base) {
        try {
            return href == null || href.length() == 0 ? null : new URL(base, href);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    /**
     * Unzips the archive, each entry going to the file target.resolve(entry name) names; entries
     * that would land outside the target's folder are refused.
     */
    protected static void unzip(File zip, ZipTarget target) throws IOException {
        InputStream in = new java.io.FileInputStream(zip);
        try {
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry;
            byte[] buffer = new byte[16384];
            while ((entry = zin.getNextEntry()) != null) {
                // Directory entries are skipped; the folders are made from each file's path below.
                if (entry.isDirectory()) {
                    continue;
                }
                File file = target.fileForEntry(entry.getName());
                // One refused entry aborts the whole unzip, and files already written stay on
                // disk.
                if (file == null) {
                    throw new IOException("Bad entry " + entry.getName() + " in " + zip);
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, not of the archive.
                    while ((n = zin.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    /** Where each zip entry goes. */
    protected interface ZipTarget {
        File fileForEntry(String name) throws IOException;
    }

    /** A ZipTarget putting entries below a folder. */
    protected static ZipTarget folderTarget(final File folder) {
        return new ZipTarget() {
            @Override
            public File fileForEntry(String name) throws IOException {
                File file = new File(folder, name);
                // The trailing separator matters. Entry "../epub2/a" under /x/epub gives
                // /x/epub2/a, which starts with "/x/epub" but not with "/x/epub/".
                String root = folder.getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(root) ? file : null;
            }
        };
    }

    /**
     * DOTALL lets a title span lines; the lazy group stops at the first closing tag.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The text of an HTML file's title element, or null. */
    protected static String htmlTitle(File file) {
        byte[] data = file.isFile() ? readFile(file) : null;
        // Always decoded as UTF-8, whatever charset the page declares.
        Matcher m = data == null ? null : TITLE.matcher(new String(data, StandardCharsets.UTF_8));
        if (m == null || !m.find()) {
            return null;
        }
        // &amp; is replaced last so "&amp;lt;" becomes the text "&lt;", not "<".
        String title = m.group(1).replaceAll("<[^>]*>", "").replaceAll("\\s+", " ").trim()
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        // A title that is empty after cleaning counts as none.
        return title.length() > 0 ? title : null;
    }

    /** The HTML title of the page at a file URL, or null. */
    public static String htmlTitle(URL url) {
        File file = fileFor(url);
        return file != null ? htmlTitle(file) : null;
    }

    /** The disk file of a file URL, or null. */
    protected static File fileFor(URL url) {
        try {
            // Any scheme other than file gives null. A file URI with an authority or query makes
            // new File(URI) throw, which also gives null.
            return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    protected static byte[] readFile(File file) {
        try {
            InputStream in = new java.io.FileInputStream(file);
            try {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A read error gives null, which callers treat like a missing file.
            return null;
        }
    }
}
