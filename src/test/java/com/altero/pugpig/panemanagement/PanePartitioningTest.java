/*
 * Checks how three pane partitionings turn page sizes into panes for a 400x600 pane. measured()
 * sets a data source of three pages, the pane size with font scale 1, and portrait content sizes.
 * A measured page takes as many panes as its width (or height, for vertical) needs, rounding up,
 * with a tolerance for tiny overshoots. An unmeasured page counts as one pane. Measurements hold
 * only for their orientation and pane size with font scale, and follow pages by URL into a new
 * data source.
 */
package com.altero.pugpig.panemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.StandinApp;

import java.net.URL;

/** How each partitioning splits a document's pages into panes of a given size. */
@RunWith(RobolectricTestRunner.class)
public class PanePartitioningTest {

    /**
     * The orientation codes passed to every pane call; portrait and landscape keep separate
     * measurements.
     */
    private static final int PORTRAIT = 2, LANDSCAPE = 1;
    private static final Size PANE = new Size(400, 600);

    /** Pages a, b, c measured as 1000x1500, 400x600 and 802x1202 in a 400x600 portrait pane. */
    private static DocumentPaneManagement measured(DocumentPaneManagement panes) {
        // The data source and pane size come before the sizes; a size for a page number outside
        // the data source is ignored.
        panes.setDataSource(pages("a", "b", "c"));
        panes.setPaneSize(PANE, 1f);
        panes.setContentSizeForPageNumber(new Size(1000, 1500), 0, PORTRAIT);
        panes.setContentSizeForPageNumber(new Size(400, 600), 1, PORTRAIT);
        // 802 and 1202 are just past two panes (800 and 1200), so the test can show that a 2-pixel
        // overshoot does not add a pane.
        panes.setContentSizeForPageNumber(new Size(802, 1202), 2, PORTRAIT);
        return panes;
    }

    @Test
    public void singlePaneGivesOnePanePerPage() {
        DocumentPaneManagement panes = measured(new SinglePanePartitioning());
        assertEquals(3, panes.numberOfPanes(PORTRAIT));
        // With one pane per page, pane and page numbers are the same.
        assertEquals(2, panes.paneNumberForPageNumber(2, PORTRAIT));
        assertEquals(2, panes.pageNumberForPaneNumber(2, PORTRAIT));
        assertFalse(panes.isVertical());
    }

    @Test
    public void variablePanesDivideTheWidth() {
        DocumentPaneManagement panes = measured(new VariablePanePartitioning());
        // 1000/400 rounds up to 3; a 2-pixel sliver past 800 is not another pane.
        assertEquals(3, panes.numberOfPanesForPageNumber(0, PORTRAIT));
        assertEquals(2, panes.numberOfPanesForPageNumber(2, PORTRAIT));
        // 3 + 1 + 2 = 6 panes. Page 1 starts at pane 3, after page 0's panes 0 to 2, and pane 5 is
        // page 2's second pane.
        assertEquals(6, panes.numberOfPanes(PORTRAIT));
        assertEquals(3, panes.paneNumberForPageNumber(1, PORTRAIT));
        assertEquals(0, panes.pageNumberForPaneNumber(2, PORTRAIT));
        assertEquals(1, panes.pageNumberForPaneNumber(3, PORTRAIT));
        assertEquals(2, panes.pageNumberForPaneNumber(5, PORTRAIT));
        assertFalse(panes.isVertical());
    }

    @Test
    public void verticalPanesDivideTheHeight() {
        DocumentPaneManagement panes = measured(new VerticalVariablePanePartitioning());
        // Heights divide by 600 the way widths divide by 400: 1500/600 rounds up to 3 and 1202
        // gives 2. Page 2 therefore starts at pane 3 + 1 = 4.
        assertEquals(3, panes.numberOfPanesForPageNumber(0, PORTRAIT));
        assertEquals(2, panes.numberOfPanesForPageNumber(2, PORTRAIT));
        assertEquals(4, panes.paneNumberForPageNumber(2, PORTRAIT));
        assertTrue(panes.isVertical());
    }

    @Test
    public void measurementsHoldOnlyForTheirOrientationPaneSizeAndFontScale() {
        DocumentPaneManagement panes = measured(new VariablePanePartitioning());
        assertTrue(panes.isPageMeasured(0, PORTRAIT));
        assertFalse(panes.isPageMeasured(0, LANDSCAPE));
        // Nothing is measured for landscape, so each of the three pages counts as one pane.
        assertEquals(3, panes.numberOfPanes(LANDSCAPE));

        // A new font scale with the same pane size invalidates the portrait measurements, so the
        // count falls back to one pane per page.
        panes.setPaneSize(PANE, 1.5f);
        assertFalse(panes.isPageMeasured(0, PORTRAIT));
        assertEquals(3, panes.numberOfPanes(PORTRAIT));

        panes.setPaneSize(PANE, 1f);
        // Returning to scale 1 brings the earlier measurements back, which shows they were kept
        // and not discarded.
        assertEquals(6, panes.numberOfPanes(PORTRAIT));
    }

    @Test
    public void paneCountsFollowThePageURLIntoAnotherSourceOverTheSamePages() {
        DocumentPaneManagement panes = measured(new VariablePanePartitioning());
        // The new source reuses the URLs c and a in a new order, so their measurements follow: 2 +
        // 3 = 5.
        panes.setDataSource(pages("c", "a"));
        assertEquals(2, panes.numberOfPanesForPageNumber(0, PORTRAIT));
        assertEquals(3, panes.numberOfPanesForPageNumber(1, PORTRAIT));
        assertEquals(5, panes.numberOfPanes(PORTRAIT));
    }

    @Test
    public void noPagesMeansNoPanes() {
        DocumentPaneManagement panes = new VariablePanePartitioning();
        assertEquals(0, panes.numberOfPanes(PORTRAIT));
        // With no data source there are no panes, and pageNumberForPaneNumber returns -1.
        assertEquals(-1, panes.pageNumberForPaneNumber(0, PORTRAIT));
        panes.setDataSource(pages("a"));
        // Out-of-range pages are not measured.
        panes.setPaneSize(PANE, 1f);
        // Page 5 is outside a one-page source, so this 4000-wide size, which would be 10 panes, is
        // not recorded.
        panes.setContentSizeForPageNumber(new Size(4000, 600), 5, PORTRAIT);
        assertEquals(1, panes.numberOfPanes(PORTRAIT));
    }

    /** A document whose pages are the named HTML files. */
    private static DocumentDataSource pages(String... names) {
        try {
            return StandinApp.manifestPages(new URL("http://127.0.0.1/edition/"), names);
        } catch (java.net.MalformedURLException e) {
            // Rethrown as AssertionError so that callers need no throws clause.
            throw new AssertionError(e);
        }
    }
}
