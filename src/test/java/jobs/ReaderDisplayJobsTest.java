package jobs;

import static jobs.ReaderFixture.pageView;
import static jobs.ReaderFixture.pages;
import static jobs.ReaderFixture.toolbar;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.RespondingWebView;

/** How the reader shows pages: settings' night mode and text size, the toolbar, the page kept. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderDisplayJobsTest {

    private ReaderFixture app;

    @Before
    public void start() throws Exception {
        app = new ReaderFixture();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void nightModeAndTextSizeChosenInSettingsChangeThePageShown() {
        DocumentViewController reader = app.open(ReaderFixture.ATOM_EDITION);
        WebView page = pageView(reader);

        app.delegate().showSettings();
        assertTrue(app.host.runUntil(5, () -> app.host.top() instanceof SettingsViewController));
        SettingsViewController settings = (SettingsViewController) app.host.top();
        settings.onItemSelected(settings.menuOptions().get(0).id);
        assertTrue(app.host.runUntil(5, () -> app.host.top() instanceof DetailActivity));
        View general = app.host.top().getWindow().getDecorView();
        ((CompoundButton) general.findViewById(R.id.nightmodeSwitch)).performClick();
        PPSegmentedControl textSize = general.findViewById(R.id.text_resize);
        textSize.setSelectedItem(2);
        textSize.sendActionsForControlEvents(2);

        // The reader under the settings screens has had its pages changed.
        assertTrue(RespondingWebView.scripts(page).stream()
                .anyMatch(s -> s.startsWith("document.body.classList.add(") && s.contains("pp-is-nightmode")));
        assertEquals(2.0f, pages(reader).fontSize(), 0);
        assertEquals(200, page.getSettings().getTextZoom());
    }

    @Test
    public void withToolbarVisibilityAutoTheToolbarHidesOnAPageAndADoubleTapShowsIt() {
        DocumentViewController reader = app.open(ReaderFixture.ATOM_EDITION);
        assertTrue(pages(reader).isFullPageMode());
        assertEquals(View.GONE, toolbar(reader).getVisibility());

        doubleTap(pages(reader).innerPagedDocControlEx());

        assertEquals(View.VISIBLE, toolbar(reader).getVisibility());
    }

    @Test
    public void withToolbarVisibilityAlwaysTheToolbarStays() throws Exception {
        app.feature("Toolbar Visibility", "Always");
        DocumentViewController reader = app.open(ReaderFixture.ATOM_EDITION);
        assertTrue(pages(reader).isFullPageMode());
        assertEquals(View.VISIBLE, toolbar(reader).getVisibility());

        doubleTap(pages(reader).innerPagedDocControlEx());
        pages(reader).setPageNumber(2);
        app.host.run(1);

        assertEquals(View.VISIBLE, toolbar(reader).getVisibility());
    }

    @Test
    public void reopeningAnEditionReturnsToThePageLeft() {
        DocumentViewController reader = app.open(ReaderFixture.ATOM_EDITION);
        pages(reader).setPageNumber(2);
        app.host.run(1);
        app.host.back();
        app.host.back();
        assertTrue(app.host.top() instanceof DocumentPickerViewController);

        Document edition = DocumentManager.sharedManager().documentWithUuid(ReaderFixture.ATOM_EDITION);
        DocumentViewController again = app.reopen(edition);

        assertNotSame(reader, again);
        assertEquals(2, pages(again).pageNumber());
    }

    @Test
    public void afterTheReturnToFrontPageTimeoutAReopenedEditionStartsAtItsFirstPage() throws Exception {
        app.feature("Return to front page timeout", 1);
        DocumentViewController reader = app.open(ReaderFixture.ATOM_EDITION);
        pages(reader).setPageNumber(2);
        app.host.run(1);
        app.host.back();
        app.host.back();
        Thread.sleep(2100);

        DocumentViewController again = app.reopen(DocumentManager.sharedManager().documentWithUuid(ReaderFixture.ATOM_EDITION));

        assertEquals(0, pages(again).pageNumber());
    }

    private void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        app.host.run(1);
    }
}
