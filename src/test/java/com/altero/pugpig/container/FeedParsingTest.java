/*
 * Feeds OPDS feeds, Atom feeds and HTML cache manifests from inline strings to the container
 * parsers and checks what the editions rely on. The OPDS tests cover link choice by rel and type,
 * entry fields, dates, tombstones and rejection of non-feeds. The Atom test covers category
 * attributes, and the manifest test covers which lines become cache URLs. opds() wraps entries in
 * a feed root that declares the Atom, Dublin Core terms and tombstone namespaces, then sets a
 * fixed base URL so that relative hrefs resolve predictably. cacheURLs() does the same for a
 * manifest and turns the resulting URLs into strings for comparison.
 */
package com.altero.pugpig.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The parsing rules the catalogue and the editions rest on, on small inline feeds and manifests. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * initWithData returns Object, hence the cast; the base is set after parsing, yet the expected
     * links are resolved against it, so links are resolved when they are read.
     */
    private static OPDSFeed opds(String entries) throws Exception {
        OPDSFeed feed = (OPDSFeed) new OPDSFeed().initWithData(utf8(
                "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dcterms='http://purl.org/dc/terms/'"
                + " xmlns:at='http://purl.org/atompub/tombstones/1.0'>" + entries + "</feed>"));
        feed.setBaseURL(new URL("http://news.test/opds/feed.xml"));
        return feed;
    }

    @Test
    public void opdsLinksAreFoundByRelAndType() throws Exception {
        // This entry has two open acquisitions of different types, a buy link, an alternate link
        // and a thumbnail, so each lookup must match both rel and type.
        OPDSEntry entry = opds("<entry><id>e</id>"
                + "<link rel='http://opds-spec.org/image/thumbnail' type='image/png' href='thumb.png'/>"
                + "<link rel='alternate' type='application/atom+xml' href='not-this.xml'/>"
                + "<link rel='http://opds-spec.org/acquisition' type='application/epub+zip' href='e.epub'/>"
                + "<link rel='http://opds-spec.org/acquisition' type='application/atom+xml' href='/editions/e.xml'/>"
                + "<link rel='http://opds-spec.org/acquisition/buy' type='text/html' href='buy.html'/>"
                + "</entry>").entryAtIndex(0);

        assertEquals(new URL("http://news.test/editions/e.xml"), entry.acquisitionLinkOfType("application/atom+xml"));
        assertEquals(new URL("http://news.test/opds/e.epub"), entry.acquisitionLinkOfType("application/epub+zip"));
        assertNull("a buy link is not an open acquisition", entry.acquisitionLinkOfType("text/html"));
        assertEquals(new URL("http://news.test/opds/buy.html"), entry.acquisitionBuyLinkOfType("text/html"));
        assertNull(entry.acquisitionBuyLinkOfType("application/atom+xml"));
        assertEquals("the thumbnail when there is no image", new URL("http://news.test/opds/thumb.png"), entry.imageLink());

        // The full image wins over the thumbnail even though the thumbnail comes first.
        OPDSEntry withImage = opds("<entry><id>i</id>"
                + "<link rel='http://opds-spec.org/image/thumbnail' href='t.png'/><link rel='http://opds-spec.org/image' href='i.png'/>"
                + "</entry>").entryAtIndex(0);
        assertEquals(new URL("http://news.test/opds/i.png"), withImage.imageLink());
    }

    @Test
    public void opdsEntriesDatesAndTombstones() throws Exception {
        // The title has spaces around it, the entry has two authors, and a tombstone follows the
        // entry.
        OPDSFeed feed = opds("<entry><id>a</id><title> A </title><updated>2015-06-07T06:30:00+01:00</updated>"
                + "<dcterms:issued>2015-06-07</dcterms:issued>"
                + "<author><name>Ann</name></author><author><name>Tom</name></author></entry>"
                + "<at:deleted-entry ref='urn:old' when='2015-06-01T00:00:00Z'/>");

        // The deleted-entry counts as an entry, so the feed has two.
        assertEquals(2, feed.numberOfEntries());
        OPDSEntry a = feed.entryAtIndex(0);
        assertFalse(a.deletedEntry());
        assertEquals("A", a.title());
        // Several authors are joined with ", ".
        assertEquals("Ann, Tom", a.author());
        // Worked example: 06:30 at +01:00 is 05:30 UTC.
        assertEquals(Instant.parse("2015-06-07T05:30:00Z"), a.updatedDate().toInstant());
        assertEquals("a bare date is midnight UTC", Instant.parse("2015-06-07T00:00:00Z"), a.issuedDate().toInstant());
        // With no published element the result is null, not some other date of the entry.
        assertNull(a.publishedDate());
        assertTrue(feed.entryAtIndex(1).deletedEntry());
        assertEquals("urn:old", feed.entryAtIndex(1).deletedUniqueId());

        // Both give null rather than an empty feed: one is well-formed XML but not Atom, and the
        // other is not well-formed.
        assertNull("not an Atom feed", new OPDSFeed().initWithData(utf8("<rss><channel/></rss>")));
        assertNull("not XML", new OPDSFeed().initWithData(utf8("<html><body>Sign in")));
    }

    @Test
    public void atomCategoriesKeepSchemeTermAndLabel() throws Exception {
        AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(utf8(
                "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:dcterms='http://purl.org/dc/terms/'><entry>"
                + "<category scheme='http://schema.pugpig.com/section' term='Sport' label='Sport pages'/>"
                + "<category term='plain'/>"
                + "<category scheme='http://schema.pugpig.com/access' term='protected' dcterms:modified='2015'/>"
                + "</entry></feed>"));

        // Expected to return one Dictionary per category in document order, keyed by attribute
        // name.
        ArrayList categories = feed.entryAtIndex(0).attributesForNodeFromQuery("atom:category");
        assertEquals(3, categories.size());
        Dictionary sport = (Dictionary) categories.get(0);
        assertEquals("http://schema.pugpig.com/section", sport.stringForKey("scheme"));
        assertEquals("Sport", sport.stringForKey("term"));
        assertEquals("Sport pages", sport.stringForKey("label"));
        // A missing attribute reads as null.
        assertNull(((Dictionary) categories.get(1)).stringForKey("scheme"));
        assertEquals("namespaced attributes keep their prefix", "2015", ((Dictionary) categories.get(2)).stringForKey("dcterms:modified"));
    }

    private static List<String> cacheURLs(String text) throws Exception {
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithData(utf8(text));
        // A manifest that fails to parse gives null, so tests can assert rejection.
        if (manifest == null) {
            return null;
        }
        manifest.setBaseURL(new URL("http://news.test/ed/page.appcache"));
        List<String> urls = new ArrayList<String>();
        for (Object url : manifest.cacheURLs()) {
            urls.add(url.toString());
        }
        return urls;
    }

    @Test
    public void cacheManifestKeepsOnlyTheCacheSection() throws Exception {
        // Kept are the lines before any section header and the lines of both CACHE sections, in
        // order. NETWORK, FALLBACK and SETTINGS lines and comments are dropped, CRLF and LF both
        // end lines, and leading spaces are trimmed.
        assertEquals(Arrays.asList("http://news.test/ed/page.html", "http://news.test/ed/img/a.png",
                        "http://news.test/shared.css", "http://cdn.test/font.woff"),
                cacheURLs("CACHE MANIFEST\r\n"
                        + "# v1\r\n"
                        + "page.html\r\n"                      // before any section: CACHE
                        + "NETWORK:\n"
                        + "*\n"
                        + "live.json\n"
                        + "CACHE:\n"
                        + "  img/a.png#top\n"                 // fragment dropped
                        + "../shared.css\n"
                        + "FALLBACK:\n"
                        + "/ offline.html\n"
                        + "CACHE:\n"
                        + "http://cdn.test/font.woff\n"
                        + "SETTINGS:\n"
                        + "prefer-online\n"));
        assertNull("no header", cacheURLs("page.html\n"));
        // The header must be the whole word "CACHE MANIFEST"; a longer word is rejected.
        assertNull("header must be whole", cacheURLs("CACHE MANIFESTS\npage.html\n"));
        // A leading byte-order mark is skipped, and text after the header and a space is allowed.
        assertEquals(Arrays.asList("http://news.test/ed/p.html"), cacheURLs("\uFEFFCACHE MANIFEST v2\np.html\n"));
    }
}
