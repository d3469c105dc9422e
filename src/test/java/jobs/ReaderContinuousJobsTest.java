package jobs;

import static jobs.ReaderFixture.call;
import static jobs.ReaderFixture.field;
import static jobs.ReaderFixture.pages;
import static jobs.ReaderFixture.toolbar;
import static org.junit.Assert.*;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.SearchControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URL;
import java.util.List;

import host.RespondingWebView;

/**
 * Continuous publishing (Config.plist "Mode" continuous): the start screen opens the newest
 * edition, the Atom one, whose pages are at level 1 (bridge, rovers) and level 2 (festival).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderContinuousJobsTest {

    private ReaderFixture app;
    private DocumentViewController reader;

    @Before
    public void start() throws Exception {
        app = new ReaderFixture();
        app.feature("Mode", "continuous");
        app.host.launch(StartViewController.class);
        assertTrue(app.host.runUntil(40, () -> app.host.top() instanceof DocumentViewController
                && pages((DocumentViewController) app.host.top()).dataSource() != null));
        app.host.run(2);
        reader = (DocumentViewController) app.host.top();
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
        app.tap(strip, second.x, second.y);

        assertEquals(1, pages(reader).pageNumber());
        app.tapIcon(toolbar(reader), "Thumbnails");
        assertNotEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void aSearchResultOnAnotherLevelPushesThatLevel() {
        app.tapIcon(toolbar(reader), "Search");
        SearchControl search = (SearchControl) call(reader, "searchControl");
        EditText bar = (EditText) field(search, "searchBar");
        bar.setText("cinema");
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.host.run(0.5);
        ListView results = (ListView) field(search, "resultView");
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

    @Test
    public void backFromSettingsAndAccountLandsOnTheReader() {
        LaunchedApp.tapNavigation(toolbar(reader));
        for (String icon : new String[] {"Settings", "Account"}) {
            app.tapIcon((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar), icon);
            assertNotSame(reader, app.host.top());
            app.host.back();
            assertSame(icon, reader, app.host.top());
        }
    }
}
