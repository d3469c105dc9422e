/*
 * Drives PagedDocControlEx over a three-page document built from HTML files in a temporary folder;
 * the control is measured and laid out at 400×600 before each test. Recorder registers both as a
 * key-value observer and as the target of the control's events. It logs page and pane notices, the
 * web views reported as ready, and the load events, which append markers to the HTML. The tests
 * cover paging, clamping, keeping position across an updated data source, pane numbering under
 * horizontal and vertical pane managers, relayout, and the cover variant.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;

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
import java.util.ArrayList;

/** Paging a document's pages in the control the reader screens build on. */
@RunWith(RobolectricTestRunner.class)
public class PagedDocControlExTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds one.html, two.html, three.html and new.html, written again for each test.
     */
    private File dir;
    private DocumentDataSource source;
    private PagedDocControlEx control;
    private final Recorder recorder = new Recorder();

    /** Observer and event target, as the synopsis and content screens register themselves. */
    static class Recorder {
        final ArrayList<String> notices = new ArrayList<>();
        final ArrayList<Object> readyViews = new ArrayList<>();
        int layouts, loads;

        /**
         * Logs the key path with the value read back from the control when the notice arrives, so
         * the log shows the value after the change.
         */
        void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            PagedDocControlEx c = (PagedDocControlEx) object;
            notices.add(keyPath + "=" + (keyPath.equals("pageNumber") ? c.pageNumber() : c.paneNumber()));
        }

        private void setObserversOnWebview(WebView view) {
            readyViews.add(view);
        }

        /**
         * Appending to the StringBuilder is how a load-event target changes a page's HTML before
         * the control loads it; the markers show which event ran.
         */
        private void runScriptOnLoadForeground(StringBuilder html) {
            loads++;
            html.append("<!--foreground-->");
        }

        private void runScriptOnLoadBackground(StringBuilder html) {
            loads++;
            html.append("<!--background-->");
        }

        private void layoutSubviews() {
            layouts++;
        }
    }

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder();
        for (String text : new String[]{"one", "two", "three", "new"}) {
            write(new File(dir, text + ".html"), "<html><body><p>" + text + "</p></body></html>");
        }
        source = pages("one", "two", "three");
        control = new PagedDocControlEx(RuntimeEnvironment.getApplication());
        // Every test starts from a control already laid out once at 400×600, so a later
        // layOut(600, 400) is a change of size.
        layOut(400, 600);
    }

    @Test
    public void pagesByCallTellObserversAndShowTheNewPage() {
        // The observer is added before the data source, so setting the source already reports page
        // 0.
        control.addObserver(recorder, "pageNumber", 0, null);
        control.addActionForControlEvents(recorder, "setObserversOnWebview", 1 << 25);
        control.addActionForControlEvents(recorder, "runScriptOnLoadForeground", 1 << 22);
        control.addActionForControlEvents(recorder, "runScriptOnLoadBackground", 1 << 23);
        control.setDataSource(source);
        assertEquals(0, control.pageNumber());
        // With the default pane manager each page is one pane, so three pages give three panes.
        assertEquals(3, control.numberOfPanes());

        control.setPageNumber(2, false);

        assertEquals(2, control.pageNumber());
        assertEquals(2, control.paneNumber());
        assertEquals(2f, control.fractionalPageNumber(), 0.001f);
        assertEquals("[pageNumber=0, pageNumber=2]", recorder.notices.toString());
        // The event registered for setObserversOnWebview last reported the main web view, the one
        // now showing page 2.
        assertSame(control.mainWebView, recorder.readyViews.get(recorder.readyViews.size() - 1));
        // The current page is loaded as foreground, after the load-event target changed its HTML.
        String shown = shadowOf(control.mainWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("three") && shown.endsWith("<!--foreground-->"));
        // Its neighbour is preloaded as background.
        String neighbour = shadowOf(viewShowing("two")).getLastLoadDataWithBaseURL().data;
        assertTrue(neighbour, neighbour.endsWith("<!--background-->"));
    }

    @Test
    public void pageNumbersOutOfRangeAreClampedAndNoPagesMeansNoPosition() {
        control.setDataSource(source);
        // Page numbers clamp to 0..2: 9 becomes 2 and -4 becomes 0.
        control.setPageNumber(9, false);
        assertEquals(2, control.pageNumber());
        control.setPageNumber(-4, false);
        assertEquals(0, control.pageNumber());

        control.setDataSource(null);
        // Without a data source the page number stays -1 whatever is requested, with no panes and
        // no main web view.
        control.setPageNumber(1, false);
        assertEquals(-1, control.pageNumber());
        assertEquals(0, control.numberOfPanes());
        assertEquals(null, control.mainWebView);
    }

    @Test
    public void anUpdatedFeedKeepsTheReaderOnTheSamePageWithoutReloading() throws Exception {
        // Page-update monitoring is turned on before the first source is set, so the later swap is
        // handled as an update.
        control.setMonitorPageUpdates(true);
        control.setDataSource(source);
        control.setPageNumber(1, false);
        WebView shown = control.mainWebView;
        control.addActionForControlEvents(recorder, "runScriptOnLoadForeground", 1 << 22);
        control.addActionForControlEvents(recorder, "runScriptOnLoadBackground", 1 << 23);

        // The new source inserts a page before the others, so the page shown, two, moves from
        // index 1 to index 2. The control follows it, keeps the same web view and sends no load
        // events.
        control.setDataSource(pages("new", "one", "two", "three"));

        assertEquals(2, control.pageNumber());
        assertSame(shown, control.mainWebView);
        assertEquals(0, recorder.loads);
    }

    @Test
    public void panesSideBySideAreNumberedAcrossPages() {
        // Page 0 is two panes wide, the others one.
        control.setDataSource(source);
        // Page 0's content is 800 wide against a 400-wide pane, so it takes two panes. Page 0 has
        // panes 0 and 1, page 1 has pane 2 and page 2 has pane 3, four in all.
        control.setPaneManager(measured(new VariablePanePartitioning(), 0, new Size(800, 600)));
        control.addObserver(recorder, "pageNumber", 0, null);
        control.addObserver(recorder, "paneNumber", 0, null);
        assertEquals(4, control.numberOfPanes());

        // Pane 1 is page 0's second pane; pane 2 is page 1's only pane.
        control.setPaneNumber(1, false);
        assertEquals(0, control.pageNumber());
        control.setPaneNumber(2, false);
        assertEquals(1, control.pageNumber());
        // Moving within a page changes the pane only.
        assertEquals("[paneNumber=1, paneNumber=2, pageNumber=1]", recorder.notices.toString());

        control.setFractionalPaneNumber(1.5f);
        assertEquals(1.5f, control.fractionalPaneNumber(), 0.001f);
        // Half way through page 0's second pane is three quarters through page 0.
        assertEquals(0.75f, control.fractionalPageNumber(), 0.001f);
        // The reverse: half way through page 0's two panes is 0.5 × 2 = pane 1.
        control.setFractionalPageNumber(0.5f);
        assertEquals(1, control.paneNumber());
    }

    @Test
    public void panesBelowOneAnotherStayOnTheirPage() {
        // Page 1 is three panes tall.
        control.setDataSource(source);
        // Page 1's content is 1800 tall against a 600-tall pane, so it takes three panes. Page 0
        // is pane 0, page 1 is panes 1 to 3 and page 2 is pane 4, five in all.
        control.setPaneManager(measured(new VerticalVariablePanePartitioning(), 1, new Size(400, 1800)));
        assertEquals(5, control.numberOfPanes());

        control.setPaneNumber(3, false);
        assertEquals(1, control.pageNumber());
        assertEquals(3, control.paneNumber());
        control.setPaneNumber(4, false);
        assertEquals(2, control.pageNumber());
        // Going to a page lands on that page's first pane.
        control.setPageNumber(1, false);
        assertEquals(1, control.paneNumber());
    }

    @Test
    public void layoutAtANewSizeSendsEvent2() {
        control.setDataSource(source);
        control.addActionForControlEvents(recorder, "layoutSubviews", 2);
        // Swapping width and height is a new size, so the layout event fires once, and the reader
        // stays on page 0.
        layOut(600, 400);
        assertEquals(1, recorder.layouts);
        assertEquals(0, control.pageNumber());
    }

    @Test
    public void aCoverControlTakesItsPagesBeforeItHasAParent() {
        // Built with no parent: setting the data source alone must make it visible, and removing
        // the source hides it with GONE.
        PPPagedDocControlWithCover cover = new PPPagedDocControlWithCover(RuntimeEnvironment.getApplication());
        cover.setDataSource(source);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(0, cover.pageNumber());
        cover.setDataSource(null);
        assertEquals(View.GONE, cover.getVisibility());
    }

    // ----- helpers -----

    private DocumentPaneManagement measured(DocumentPaneManagement panes, int page, Size content) {
        // The pane manager reads the same source, uses 400×600 panes at scale 1 and is told one
        // page's content size. The other pages count as one pane each in these tests.
        panes.setDataSource(source);
        panes.setPaneSize(new Size(400, 600), 1f);
        panes.setContentSizeForPageNumber(content, page, 2);
        return panes;
    }

    private void layOut(int w, int h) {
        // EXACTLY specs fix the measured size, so layout always sees w×h.
        control.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        control.layout(0, 0, w, h);
    }

    /** The page web view (in the control's strip) that was given the page with the text. */
    private WebView viewShowing(String text) {
        // The control's first child is the strip holding the page web views. The text is wrapped
        // in > and <, so the paragraph's whole text must match, not just part of it.
        android.view.ViewGroup strip = (android.view.ViewGroup) control.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            WebView view = (WebView) strip.getChildAt(i);
            if (shadowOf(view).getLastLoadDataWithBaseURL().data.contains(">" + text + "<")) {
                return view;
            }
        }
        throw new AssertionError("no web view shows " + text);
    }

    /** A document of the pages with the texts. */
    private DocumentDataSource pages(String... texts) throws Exception {
        // The texts match the names of the files that setUp writes.
        return StandinApp.manifestPages(dir.toURI().toURL(), texts);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
