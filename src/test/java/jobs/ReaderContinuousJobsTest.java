package jobs;

import static host.StandinApp.call;
import static host.StandinApp.field;
import static host.StandinApp.pages;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;

import host.RespondingWebView;
import host.StandinApp;

/**
 * Continuous publishing (Config.plist "Mode" continuous): the start screen opens the newest
 * edition, the Atom one, whose pages are at level 1 (bridge, rovers) and level 2 (festival).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderContinuousJobsTest {

    private StandinApp app;
    private DocumentViewController reader;

    @Before
    public void start() throws Exception {
        app = new StandinApp(StandinApp::continuous);
        reader = app.reader();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void theThumbnailStripShowsTheLevelsPagesAndATapGoesToOne() {
        PagedDocThumbnailControl strip = (PagedDocThumbnailControl) call(reader, "thumbnailControl");
        assertNotEquals(View.VISIBLE, strip.getVisibility());

        app.tapIcon(toolbar(reader), "Thumbnails");
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(2, strip.numberOfThumbs());
        Point second = strip.centerForThumbNumber(1, strip);
        app.tap(strip, second.x, second.y, 1);

        assertEquals(1, pages(reader).pageNumber());
        app.tapIcon(toolbar(reader), "Thumbnails");
        assertNotEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void aSearchResultOnAnotherLevelPushesThatLevel() {
        ListView results = app.search(reader, "cinema");
        results.performItemClick(null, 0, 0);
        app.host.run(1);

        assertEquals(2, ((List<?>) field(reader, "_navigationStack")).size());
        assertTrue(pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()).toString().endsWith("/festival.html"));
    }

    @Test
    public void aLinkToAPageOfAnotherLevelPushesThatLevelAndBackPopsIt() throws Exception {
        assertEquals(2, pages(reader).numberOfPages());
        URL bridge = pages(reader).dataSource().urlForPageNumber(0);

        app.pageNavigates(reader, new URL(bridge, "festival.html").toString());

        assertEquals(2, ((List<?>) field(reader, "_navigationStack")).size());
        assertEquals(1, pages(reader).numberOfPages());
        assertTrue(pages(reader).dataSource().urlForPageNumber(0).toString().endsWith("festival.html"));

        app.host.back();

        assertSame(reader, app.host.top());
        assertEquals(1, ((List<?>) field(reader, "_navigationStack")).size());
        assertEquals(2, pages(reader).numberOfPages());
        assertEquals(bridge, pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()));
    }
}
