/*
 * Saves edition pages to the Scrapbook and reads them back through new Scrapbook instances, used
 * here as an app restart: each new instance must find what earlier instances stored. setUp
 * registers an edition with DocumentManager whose data source is a two-entry Atom feed, so page
 * numbers 0 and 1 are that feed's entries. The process is reset before and after each test so that
 * saved pages do not carry over.
 */
package com.altero.pugpig.scrapbooking;

import static org.junit.Assert.assertEquals;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import host.StandinApp;

/**
 * Pages saved to the scrapbook as the reader saves them (ContentViewController.savePage and the
 * scrapbook toggle), read back as the scrapbook screen reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrapbookTest {

    /**
     * Registered fresh in each setUp; every test saves its pages from this edition.
     */
    private Document sunday;

    @Before
    public void setUp() throws Exception {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        sunday = edition("urn:millbrook-courier:2015-06-07");
    }

    @After
    public void tearDown() {
        StandinApp.newProcess();
    }

    /** An edition in the catalogue whose pages are the entries of a small Atom feed. */
    private static Document edition(String uuid) throws Exception {
        // Two entries with relative alternate links, so page 0 and page 1 have distinct titles,
        // summaries and URLs.
        String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Sunday</title>"
                + "<entry><title>Mill Lane bridge reopens</title><id>bridge</id><summary>Traffic is back.</summary>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"bridge.html\"/></entry>"
                + "<entry><title>Rovers edge Ashford</title><id>rovers</id><summary>Into the semi-final.</summary>"
                + "<link rel=\"alternate\" type=\"text/html\" href=\"rovers.html\"/></entry>"
                + "</feed>";
        AtomFeed atom = (AtomFeed) new AtomFeed().initWithData(feed.getBytes(StandardCharsets.UTF_8));
        // The base URL makes the relative hrefs resolve beside feed.xml, which the last test
        // checks after the edition is removed.
        atom.setBaseURL(new URL("http://127.0.0.1:8765/editions/atom/feed.xml"));
        // Registers the edition under the uuid so that saved pages can be matched to it, then
        // attaches the parsed feed as its cached data source.
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid(uuid, new Date());
        doc.setDataSourceCache(new AtomFeedDataSource(atom));
        return doc;
    }

    @Test
    public void aSavedPageIsFoundSurvivesARestartAndIsGoneWhenRemoved() {
        Scrapbook scrapbook = new Scrapbook();
        // Saving page 1 makes it scrapbook index 0; page 0 was never saved, so it gives -1.
        scrapbook.addPageNumber(1, sunday);
        assertEquals(0, scrapbook.indexForPageNumber(1, sunday));
        assertEquals(-1, scrapbook.indexForPageNumber(0, sunday));

        Scrapbook afterRestart = new Scrapbook();
        assertEquals(0, afterRestart.indexForPageNumber(1, sunday));
        // The scrapbook's data source numbers pages by scrapbook index. Edition page 1 is
        // therefore page 0 here and carries the second entry's title.
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) afterRestart.dataSource();
        assertEquals(1, pages.numberOfPages());
        assertEquals("Rovers edge Ashford", pages.titleForPageNumber(0));

        afterRestart.removePageAtIndex(0);
        assertEquals(-1, afterRestart.indexForPageNumber(1, sunday));
        // New instances confirm that the removal was stored and not only held in memory.
        assertEquals(-1, new Scrapbook().indexForPageNumber(1, sunday));
        assertEquals(0, new Scrapbook().dataSource().numberOfPages());
    }

    @Test
    public void aPageIsSavedOnceAndStaysReadableAfterItsEditionIsRemoved() throws Exception {
        Document saturday = edition("urn:millbrook-courier:2015-06-06");
        Scrapbook scrapbook = new Scrapbook();
        scrapbook.addPageNumber(0, sunday);
        // Saving the same page of the same edition twice keeps one entry. The match uses both page
        // and edition, so page 0 of another edition is not found.
        scrapbook.addPageNumber(0, sunday);
        assertEquals("saved once", 1, scrapbook.dataSource().numberOfPages());
        assertEquals("the same page of another edition is not saved", -1, scrapbook.indexForPageNumber(0, saturday));

        // After the edition leaves DocumentManager, a new scrapbook still gives the page's URL,
        // title and summary. Reading a saved page must therefore not depend on its edition still
        // being registered.
        DocumentManager.sharedManager().removeDocument(sunday);

        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) new Scrapbook().dataSource();
        assertEquals(new URL("http://127.0.0.1:8765/editions/atom/bridge.html"), pages.urlForPageNumber(0));
        assertEquals("Mill Lane bridge reopens", pages.titleForPageNumber(0));
        assertEquals("Traffic is back.", pages.summaryForPageNumber(0));
    }
}
