/*
 * Tests Search, which walks a document's pages in order and steps forward and back through each
 * occurrence of a term in the text a reader sees. setUp writes three HTML pages into a temp
 * folder. It then builds a document with StandinApp.manifestPages from four listed names, one of
 * which has no file. Results give a page number and a snippet, and can open their page in a
 * PagedDocControlEx.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControlEx;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StandinApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Searching a document's pages for a term, as the search panel steps through the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private DocumentDataSource document;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder();
        // banana appears here only in the title, and the body text has none.
        page("p0.html", "<html><head><title>Banana news</title></head><body><p>An apple a day.</p></body></html>");
        // banana appears twice in the text, in the h1 and the bold word, and once more in a link
        // address.
        page("p1.html", "<html><body><h1>Banana bread</h1><p>and a <b>banana</b> split.</p>"
                + "<a href=\"banana.html\">More</a></body></html>");
        // banana appears in a script, and BANANA in text after an encoded ampersand.
        page("p2.html", "<html><body><script>var banana = 1;</script><p>Fish &amp; chips, no BANANA.</p></body></html>");
        // One listed page cannot be read.
        document = pages("p0", "p1", "missing", "p2");
    }

    @Test
    public void findsTheTermInEachPagesTextInPageOrder() {
        Search search = search("banana", document);
        ArrayList<Integer> found = new ArrayList<>();
        // nextSearchResult returns null once past the last occurrence; matching ignores case, so
        // Banana and BANANA count.
        for (SearchResult r = search.nextSearchResult(); r != null; r = search.nextSearchResult()) {
            found.add(r.pageNumber());
        }
        // Not in page 0's title, page 1's link address or page 3's script; page 2 is skipped.
        assertEquals("[1, 1, 3]", found.toString());
        // Stepping back from the end, the previous result is page 1's second hit.
        assertEquals(1, search.previousSearchResult().pageNumber());
        SearchResult first = search.previousSearchResult();
        // The snippet is the page text without tags, with the heading and paragraph joined by a
        // space.
        assertTrue(first.snippet(), first.snippet().contains("Banana bread and a banana split."));
        // There is no result before the first.
        assertNull(search.previousSearchResult());
        // As the reader sees it: entities decoded.
        assertEquals(3, search("fish & chips", document).nextSearchResult().pageNumber());
    }

    @Test
    public void aResultOpensItsPageFoundByAddressInTheDocumentShown() throws Exception {
        // The reader shows a filtered document without page 0.
        PagedDocControlEx control = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        // Measured and laid out at 400 by 600 so the control has a size to page in.
        control.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, 400, 600);
        // The control shows only p1 and p2, so its page numbers differ from the searched
        // document's.
        control.setDataSource(pages("p1", "p2"));

        Search search = search("chips", document);
        // The hit is on page 3 of the searched document (p2), and its page is looked up by address
        // in the document shown.
        search.nextSearchResult().highlightResultInDocument(control);
        // One second on the main looper lets the page change complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // p2 is page 1 of the control's two-page document.
        assertEquals(1, control.pageNumber());
    }

    private static Search search(String term, DocumentDataSource source) {
        // The cast is needed because initWithSearchTerm's declared return type is not Search.
        return (Search) new Search().initWithSearchTerm(term, source);
    }

    private void page(String name, String html) throws Exception {
        Files.write(new File(dir, name).toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    private DocumentDataSource pages(String... names) throws Exception {
        // The document is built from the folder's URL and the page names, whether or not a file
        // exists for each.
        return StandinApp.manifestPages(dir.toURI().toURL(), names);
    }
}
