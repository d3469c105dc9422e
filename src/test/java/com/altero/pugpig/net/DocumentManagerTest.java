/*
 * Builds and checks the catalogue from an OPDS feed. Each test starts a new app process, registers
 * the single-file document type and copies the content folder into a per-test temporary folder. It
 * serves that copy from a local server and fetches the feed through StandinApp.fetchFeed, with an
 * AppHost looper running the asynchronous work. A test may edit the served copy before fetching,
 * then runs the looper until downloads settle and checks document order, fields, states and page
 * lists. The last test parses an inline feed and passes it straight to addDocumentsFromOPDSFeed,
 * which checks the entry rules without fetching a feed.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.RunnableWith;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import host.AppHost;
import host.StandinApp;
import standin.ContentServer;

/**
 * The catalogue as the app runs it: DocumentManager.addDocumentsFromOPDSFeedURL against the stand-in
 * content server, which serves a copy of stubs/content that a test may change.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {

    /**
     * Seven edition uuids share this prefix and differ only in a last digit, from 7 for ATOM down
     * to 1 for PAID. The newest-first order asserted in the first test runs the same way, from
     * ATOM down to PAID.
     */
    private static final String ID = "urn:millbrook-courier:2015-06-0";
    private static final String ATOM = ID + "7", PACKAGE = ID + "6", MANIFEST = ID + "5", OPF = ID + "4",
            EPUB = ID + "3", SINGLE = ID + "2", PAID = ID + "1";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so one test's edits to the
     * served feed or deleted files do not reach the next test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The looper driver: run(t) and runUntil(limit, condition) let callbacks and downloads queued
     * by the app complete inside a test.
     */
    private final AppHost host = new AppHost();
    private DocumentManager manager;
    private ContentServer server;
    private File content;
    private URL feedURL;

    @Before
    public void setUp() throws Exception {
        // A newly started app: no documents or issues from an earlier test.
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        SingleFileDocumentType.register(); // as StartViewController does
        manager = DocumentManager.sharedManager();

        // A copy is served, not the original folder, because tests rewrite feed.xml and delete
        // edition files.
        content = StandinApp.contentCopy(temp.newFolder("content"));
        // Port 0 lets the system pick a free port, so feedURL must be built from server.port()
        // after the server has started.
        server = ContentServer.start(0, content);
        feedURL = new URL("http://127.0.0.1:" + server.port() + "/feed.xml");
    }

    @After
    public void tearDown() {
        server.stop();
        // This runs after the server is stopped, so it does not depend on the network.
        manager.removeAllDocuments(); // leaves no catalogue to later tests
        // Runs the looper for a further 0.5 after the removal, before the next test starts.
        host.run(0.5);
    }

    /**
     * Returns the count the tests treat as documents added: 8 for the full feed and 0 when the URL
     * is unreachable, missing or not a feed. With download true it also starts downloading the
     * free editions, which waitForFreeEditions then waits for.
     */
    private int fetchFeed(URL url, boolean download) {
        return StandinApp.fetchFeed(host, url, download);
    }

    /** Runs the looper until every free edition has finished downloading. */
    private void waitForFreeEditions() {
        // Waits up to 60 for all six free editions to exist and be either ready (state 5) or
        // marked downloadFailed, so a failed download also ends the wait and the per-edition
        // asserts report it. PAID is left out because it requires authorisation and is never
        // downloaded here.
        assertTrue("free editions downloaded", host.runUntil(60, () -> Stream.of(ATOM, PACKAGE, MANIFEST, OPF, EPUB, SINGLE)
                .map(this::doc).allMatch(d -> d != null && (d.state() == 5 || d.downloadFailed()))));
    }

    private Document doc(String uuid) {
        // Returns null when no document has that uuid; the tombstone and unreadable-type checks
        // depend on this.
        return manager.documentWithUuid(uuid);
    }

    private void editFeed(String from, String to) throws Exception {
        Path feed = content.toPath().resolve("feed.xml");
        String xml = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8);
        // Fails if the text is absent, so a changed feed cannot turn the edit into a silent no-op.
        // replace changes every occurrence, not just the first.
        assertTrue(xml.contains(from));
        Files.write(feed, xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aFeedBecomesDocumentsNewestFirstWithTheEntriesFields() throws Exception {
        // Put the newest entry last, so the order comes from the issue dates and not the feed.
        String xml = new String(Files.readAllBytes(content.toPath().resolve("feed.xml")), StandardCharsets.UTF_8);
        // Cuts from the first "  <entry>" up to the start of the second, which is the whole first
        // entry with its trailing whitespace. If the feed had only one entry, the second indexOf
        // would return -1 and substring would throw.
        String sunday = xml.substring(xml.indexOf("  <entry>"), xml.indexOf("  <entry>", xml.indexOf("  <entry>") + 1));
        // Removes the entry and then reinserts it just before </feed>, so it becomes the last
        // entry while keeping its issue date.
        editFeed(sunday, "");
        editFeed("</feed>", sunday + "</feed>");

        // Eight documents: the seven uuid constants plus the older edition that ends the expected
        // order below.
        assertEquals(8, fetchFeed(feedURL, false));

        List<String> order = new ArrayList<String>();
        // documents() is iterated as plain Objects, so each element is cast to Document.
        for (Object d : manager.documents()) {
            order.add(((Document) d).uuid());
        }
        assertEquals(Arrays.asList(ATOM, PACKAGE, MANIFEST, OPF, EPUB, SINGLE, PAID, "urn:millbrook-courier:2015-05-31"), order);
        Document sun = doc(ATOM);
        assertEquals("Sunday 7 June 2015", sun.name());
        // issueDate() is a java.util.Date, so it is compared through toInstant.
        assertEquals(java.time.Instant.parse("2015-06-07T00:00:00Z"), sun.issueDate().toInstant());
        assertEquals("Millbrook Courier", sun.author());
        assertTrue(sun.description().startsWith("The Mill Lane bridge reopens"));
        // categoryWithScheme looks a category up by its scheme URI and returns its label; the
        // subtitle and download size are each stored this way.
        assertEquals("Sunday edition", sun.categoryWithScheme("http://schema.pugpig.com/subtitle"));
        assertEquals("3 KB", sun.categoryWithScheme("http://schema.pugpig.com/download_size"));
        // The entry's relative href resolves against the feed URL, giving editions/atom/feed.xml
        // on the same server.
        assertEquals(new URL(feedURL, "editions/atom/feed.xml"), sun.sourceURL());
        assertEquals("application/atom+xml", sun.sourceType());
        // State 0, because the feed was fetched with download false.
        assertEquals(0, sun.state());
        assertFalse(sun.requiresAuthorisation());
        assertEquals("text/html", doc(SINGLE).sourceType());
        assertTrue("a buy link marks the edition as paid", doc(PAID).requiresAuthorisation());

        // Each document is saved and reads back as it was (as the next launch loads it).
        Document saved = (Document) new Document().initWithContentsOfFile(sun.filePath());
        assertEquals("Sunday 7 June 2015", saved.name());
        assertEquals(sun.issueDate(), saved.issueDate());
        assertEquals(sun.sourceURL(), saved.sourceURL());
    }

    /**
     * Describes each page as "title [section]" and joins the pages with "; ". The title becomes
     * "-" when missing, and " [section]" is left out when the section is null. A data source that
     * is not a DocumentExtendedDataSource gives "-" for every page, so three pages read "-; -; -".
     */
    private static String pages(DocumentDataSource ds) {
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < ds.numberOfPages(); i++) {
            DocumentExtendedDataSource x = ds instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource) ds : null;
            String title = x == null ? null : x.titleForPageNumber(i);
            String section = x == null ? null : x.sectionForPageNumber(i);
            pages.add((title == null ? "-" : title) + (section == null ? "" : " [" + section + "]"));
        }
        return String.join("; ", pages);
    }

    @Test
    public void eachFreeEditionDownloadsToReadyAndOpensWithItsPages() throws Exception {
        fetchFeed(feedURL, true);
        waitForFreeEditions();

        Map<String, String> expected = new HashMap<String, String>();
        expected.put(ATOM, "Mill Lane bridge reopens after repairs [News]; Rovers edge Ashford in cup tie [Sport]; "
                + "Summer festival programme announced [What's on]");
        expected.put(PACKAGE, "Allotment society wins county award [News]; Library extends opening hours [News]; "
                + "Cricket club pavilion rebuilt [Sport]");
        expected.put(MANIFEST, "Farmers market moves to the square; Dry week ahead, says weather station");
        expected.put(OPF, "School centenary; Weekend injuries unit; Bypass consultation");
        expected.put(EPUB, "Bakery at fifty [Business]; Riverside homes approved [Business]; Market moves to the square");
        expected.put(SINGLE, "Summer festival supplement");
        // HashMap order is arbitrary, but each edition is checked on its own, so order does not
        // matter.
        for (String uuid : expected.keySet()) {
            Document d = doc(uuid);
            assertEquals(d.uuid(), 5, d.state());
            assertFalse(d.uuid(), d.downloadFailed());

            // Opened again from disk, as after a restart.
            d.setDataSourceCache(null);
            DocumentDataSource ds = d.dataSource();
            assertEquals(d.uuid(), expected.get(d.uuid()), pages(ds));
            // The page URL must be a file URL; for any other scheme, new File(URI) throws
            // IllegalArgumentException.
            assertTrue(d.uuid() + " reads local pages", new File(ds.urlForPageNumber(0).toURI()).isFile());
        }
        // The paid edition requires authorisation, so the download pass leaves it at state 0.
        assertEquals("the paid edition is left alone", 0, doc(PAID).state());
    }

    @Test
    public void anUnreachableServerOrAMissingFileEndsInStateZeroWithDownloadFailed() throws Exception {
        // freePort binds and then releases a port, so nothing is listening when the fetch
        // connects.
        assertEquals("no server on that port: nothing added", 0,
                fetchFeed(new URL("http://127.0.0.1:" + freePort() + "/feed.xml"), false));
        assertEquals("no such feed: nothing added", 0, fetchFeed(new URL(feedURL, "nofeed.xml"), false));
        // The server does have this file, but it is HTML rather than a feed, so the fetch adds
        // nothing.
        assertEquals("not a feed: nothing added", 0, fetchFeed(new URL(feedURL, "editions/single/supplement.html"), false));
        assertEquals(0, manager.documents().size());

        // Fetched without downloading, so ATOM starts at state 0 and the download below is started
        // by hand.
        fetchFeed(feedURL, false);
        // Removing a file that a page lists means the edition cannot be fully downloaded.
        Files.delete(content.toPath().resolve("editions/atom/images/bridge.png")); // listed in a page's manifest
        doc(ATOM).authoriseAndDownload();
        // The failed download returns the document to state 0 rather than leaving it in a
        // downloading state, and it leaves no data source.
        assertTrue(host.runUntil(20, () -> doc(ATOM).state() == 0));
        assertTrue(doc(ATOM).downloadFailed());
        assertNull(doc(ATOM).dataSource());

    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A provider that grants every document or none. */
    static class Provider extends Authorisation {
        final boolean grants;
        boolean granted;
        int asked;

        Provider(boolean grants) {
            this.grants = grants;
        }

        public boolean hasAuthorisationForDocument(Document doc) {
            return granted;
        }

        public void authoriseDocument(Document doc, RunnableWith<Boolean> done) {
            asked++;
            granted = grants;
            done.run(grants);
        }
    }

    @Test
    public void entryRulesDecideIssueDateTypeAndRemoval() throws Exception {
        // Adds a document in advance so the feed's tombstone has something to remove; gone keeps a
        // reference to check afterwards.
        Document gone = manager.addDocumentWithUuid("urn:x:gone", new java.util.Date(0));
        // Three entries and one deleted-entry in the Atom tombstones namespace. The unreadable
        // entry offers only a PDF link, while the published entry offers both PDF and HTML.
        OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData((
                "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:at='http://purl.org/atompub/tombstones/1.0'>"
                + "<entry><id>urn:x:published</id><title>P</title><published>2015-05-02T10:00:00Z</published>"
                + "<updated>2015-05-09T10:00:00Z</updated>"
                + "<category scheme='s:label' label='Only a label'/>"
                + "<link rel='http://opds-spec.org/acquisition' type='application/pdf' href='p.pdf'/>"
                + "<link rel='http://opds-spec.org/acquisition' type='text/html' href='p.html'/></entry>"
                + "<entry><id>urn:x:updated</id><title>U</title><updated>2015-05-03T10:00:00Z</updated>"
                + "<link rel='http://opds-spec.org/acquisition' type='text/html' href='u.html'/></entry>"
                + "<entry><id>urn:x:unreadable</id><title>N</title><updated>2015-05-04T10:00:00Z</updated>"
                + "<link rel='http://opds-spec.org/acquisition' type='application/pdf' href='n.pdf'/></entry>"
                + "<at:deleted-entry ref='urn:x:gone' when='2015-05-05T00:00:00Z'/>"
                + "</feed>").getBytes(StandardCharsets.UTF_8));
        feed.setBaseURL(new URL("http://127.0.0.1:1/f/"));

        // Two documents are added, the published and updated entries. The PDF-only entry adds
        // nothing, and the tombstone removes a document instead of adding one.
        assertEquals(2, manager.addDocumentsFromOPDSFeed(feed, false));

        assertNull("a tombstone removes its document", doc("urn:x:gone"));
        // The removed Document object still exists through the gone reference, and it reports
        // state 6.
        assertEquals(6, gone.state());
        assertNull("no readable type: no document", doc("urn:x:unreadable"));
        Document p = doc("urn:x:published");
        // When an entry has both published and updated, the issue date comes from published.
        assertEquals("issue date from published", java.time.Instant.parse("2015-05-02T10:00:00Z"), p.issueDate().toInstant());
        // Of p's two acquisition links, the text/html one becomes the source.
        assertEquals(new URL("http://127.0.0.1:1/f/p.html"), p.sourceURL());
        // A category that has only a label is still found by its scheme.
        assertEquals("Only a label", p.categoryWithScheme("s:label"));
        assertEquals("issue date from updated", java.time.Instant.parse("2015-05-03T10:00:00Z"), doc("urn:x:updated").issueDate().toInstant());
        // The updated entry's issue date is later than the published entry's, so it sorts first.
        assertSame("newest first", doc("urn:x:updated"), manager.documents().get(0));
    }
}
