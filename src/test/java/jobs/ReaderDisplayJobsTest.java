package jobs;

import static host.StandinApp.pages;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;

import android.view.View;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.RespondingWebView;
import host.StandinApp;

/** How the reader shows pages: the toolbar, the page kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderDisplayJobsTest {

    private StandinApp app;

    @Before
    public void start() throws Exception {
        app = new StandinApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void withToolbarVisibilityAutoTheToolbarHidesOnAPageAndADoubleTapShowsIt() {
        DocumentViewController reader = app.open(StandinApp.ATOM_EDITION);
        assertTrue(pages(reader).isFullPageMode());
        assertEquals(View.GONE, toolbar(reader).getVisibility());

        View page = pages(reader).innerPagedDocControlEx();
        app.tap(page, page.getWidth() / 2f, page.getHeight() / 2f, 2);

        assertEquals(View.VISIBLE, toolbar(reader).getVisibility());
    }

    @Test
    public void reopeningAnEditionReturnsToThePageLeft() {
        DocumentViewController reader = app.open(StandinApp.ATOM_EDITION);
        pages(reader).setPageNumber(2);
        app.host.run(1);
        app.host.back();
        app.host.back();
        DocumentPickerViewController picker = (DocumentPickerViewController) app.host.top();

        DocumentViewController again = app.reopen(picker, StandinApp.edition("2015-06-07"));

        assertNotSame(reader, again);
        assertEquals(2, pages(again).pageNumber());
    }
}
