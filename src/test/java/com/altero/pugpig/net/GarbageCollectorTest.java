/*
 * Checks that GarbageCollector.gc deletes files in a document's cache that no page needs, and
 * keeps every file a page or the feed needs. setUp starts a new process, serves the content, and
 * waits until every document is either paid or ready. Each test plants stray files at cache
 * locations and calls gc on the shared collector. It then runs the looper until the strays are
 * gone, and checks the kept files and that the document reopens from disk. StateLog observes the
 * document's state key, so a test can see when a collection has ended and what states were seen.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AppHost;
import host.StandinApp;
import standin.ContentServer;

/** GarbageCollector on editions downloaded from the stand-in content server. */
@RunWith(RobolectricTestRunner.class)
public class GarbageCollectorTest {

    private final AppHost host = new AppHost();
    private DocumentManager manager;
    private ContentServer server;
    private URL base;

    @Before
    public void setUp() throws Exception {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        SingleFileDocumentType.register();
        manager = DocumentManager.sharedManager();
        server = ContentServer.start(0);
        // Cache paths are derived from server URLs, so every path here is resolved against this
        // base.
        base = new URL("http://127.0.0.1:" + server.port() + "/");

        StandinApp.fetchFeed(host, new URL(base, "feed.xml"), true);
        // Paid documents are excluded because they require authorisation and are not downloaded;
        // every other document must reach state 5 within 60.
        assertTrue("free editions downloaded", host.runUntil(60, () -> manager.documents().stream()
                .allMatch(d -> ((Document) d).requiresAuthorisation() || ((Document) d).state() == 5)));
    }

    @After
    public void tearDown() {
        server.stop();
        manager.removeAllDocuments(); // leaves no catalogue to later tests
        host.run(0.5);
    }

    private static File file(URL url) throws Exception {
        return new File(url.toURI());
    }

    /** The cache file of a path on the content server. */
    private File cached(Document doc, String path) throws Exception {
        // Maps a path on the server to where this document's cache keeps it; the tests treat the
        // result as a file URL.
        return file(doc.cache().cacheURLForURL(new URL(base, path)));
    }

    /**
     * Records the document's state on each notification, so a list of [5] means exactly one
     * notification, sent while the document was ready.
     */
    static class StateLog {
        final List<Integer> states = new ArrayList<Integer>();

        void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            states.add(((Document) object).state());
        }
    }

    @Test
    public void removesCachedFilesNoPageNeedsAndKeepsThoseTheyDo() throws Exception {
        Document doc = manager.documentWithUuid("urn:millbrook-courier:2015-06-07"); // the Atom edition
        // Strays: a file the cache fetched (with its .plist record) and one left in a sub-folder.
        assertTrue(doc.cache().fetchURL(new URL(base, "editions/paid/planning.html")));
        File fetchedStray = cached(doc, "editions/paid/planning.html");
        File strayRecord = new File(fetchedStray.getPath() + ".plist");
        // Nothing references old.png; it is written directly into the cache.
        File leftStray = cached(doc, "editions/atom/images/old.png");
        Files.write(leftStray.toPath(), new byte[] {1, 2, 3});
        assertTrue(fetchedStray.isFile() && strayRecord.isFile());

        StateLog log = new StateLog();
        // Observing starts before gc, so a notification sent at any point in the collection is
        // recorded.
        doc.addObserver(log, "state", 0, null);
        GarbageCollector.sharedGarbageCollector().gc(doc);
        // The wait also requires a state notification, because the file deletions alone do not
        // show that the collection has finished.
        assertTrue("strays removed", host.runUntil(10, () -> !fetchedStray.exists() && !leftStray.exists() && !log.states.isEmpty()));

        assertFalse(strayRecord.exists());
        // The kept set includes each page's .appcache manifest, the stylesheet and the .plist
        // records of kept files, as well as the pages themselves.
        for (String kept : Arrays.asList("feed.xml", "bridge.html", "rovers.html", "festival.html", "bridge.appcache",
                "festival.appcache", "style.css", "images/bridge.png", "bridge.html.plist", "images/bridge.png.plist")) {
            assertTrue(kept + " kept", cached(doc, "editions/atom/" + kept).isFile());
        }
        // Exactly one notification, with state 5: the document stays ready for the whole
        // collection.
        assertEquals("ready throughout the collection", Arrays.asList(5), log.states);
        doc.setDataSourceCache(null);
        assertEquals(3, doc.dataSource().numberOfPages());
    }

    @Test
    public void everyEditionStaysReadableAfterCollection() throws Exception {
        Map<Document, File> strays = new HashMap<Document, File>();
        for (Object o : manager.documents()) {
            Document doc = (Document) o;
            // Only ready documents get a stray and a collection.
            if (doc.state() == 5) {
                File stray = cached(doc, "stray.html");
                // The folder for the stray's path is created first, in case it does not yet exist
                // in that cache.
                stray.getParentFile().mkdirs();
                Files.write(stray.toPath(), "<html></html>".getBytes("UTF-8"));
                strays.put(doc, stray);
                // Collections are started one after another without waiting, so they may run at
                // the same time.
                GarbageCollector.sharedGarbageCollector().gc(doc);
            }
        }
        // Seven ready documents: every edition except the paid one.
        assertEquals(7, strays.size());
        assertTrue("strays removed", host.runUntil(10, () -> strays.values().stream().noneMatch(File::exists)));
        // Runs the looper a further 0.5 after the strays are gone, before the documents are
        // reopened.
        host.run(0.5);

        for (Document doc : strays.keySet()) {
            // The page count is taken from the data source held before collection, then compared
            // with a new one built from disk.
            int pages = doc.dataSource().numberOfPages();
            doc.setDataSourceCache(null);
            DocumentDataSource reopened = doc.dataSource();
            assertEquals(doc.uuid(), 5, doc.state());
            assertEquals(doc.uuid(), pages, reopened.numberOfPages());
            for (int i = 0; i < pages; i++) {
                assertTrue(doc.uuid() + " page " + i, file(reopened.urlForPageNumber(i)).isFile());
            }
        }
    }

    @Test
    public void collectsAnEditionWhosePageManifestCannotBeRead() throws Exception {
        Document doc = manager.documentWithUuid("urn:millbrook-courier:2015-06-07");
        // Deleting the page's .appcache leaves a page whose manifest cannot be read; gc must still
        // finish and remove the stray.
        assertTrue(cached(doc, "editions/atom/bridge.appcache").delete());
        File stray = cached(doc, "editions/atom/stray.html");
        Files.write(stray.toPath(), new byte[] {1});

        GarbageCollector.sharedGarbageCollector().gc(doc);
        assertTrue("stray removed", host.runUntil(10, () -> !stray.exists()));
    }

    @Test
    public void keepsAPageWhoseFileNameHasAPercentSign() throws Exception {
        Document doc = manager.documentWithUuid("urn:millbrook-courier:2015-06-07");
        // The publisher's page file is named "Mill%20Lane.html", so the feed links it as Mill%2520Lane.html.
        File feed = cached(doc, "editions/atom/feed.xml");
        // Only the cached copy of the feed is edited; the server's feed is unchanged.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), "UTF-8")
                .replace("href=\"bridge.html\"", "href=\"Mill%2520Lane.html\"").getBytes("UTF-8"));
        // The cached file name holds the literal %2520 taken from the href, and that file must
        // survive collection.
        File page = cached(doc, "editions/atom/Mill%2520Lane.html");
        Files.copy(cached(doc, "editions/atom/bridge.html").toPath(), page.toPath());
        // Dropping the cached data source makes the next one read the edited feed.
        doc.setDataSourceCache(null);

        StateLog log = new StateLog();
        doc.addObserver(log, "state", 0, null);
        GarbageCollector.sharedGarbageCollector().gc(doc);
        // Waits for the state notification that marks the end of the collection.
        assertTrue("collected", host.runUntil(10, () -> !log.states.isEmpty()));
        assertTrue(page.getName() + " kept", page.isFile());
    }
}
