/*
 * Drives the reader through a StandinApp host under Robolectric, with web views replaced by the
 * RespondingWebView shadow, and checks what the user sees. It covers the toolbar coming back on a
 * double tap and the page number restored when an edition is reopened. It also covers toolbar icon
 * states surviving a relayout with swapped width and height, and the page order when the feed
 * marks one page to be shuffled in. Each test gets a fresh app in start, and stop releases it; the
 * last test replaces the app with one built over an edited copy of the content.
 */
package jobs;

import static host.StandinApp.pages;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.RespondingWebView;
import host.StandinApp;

/** How the reader shows pages: the toolbar, the page kept, the pages shown between others. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderDisplayJobsTest {

    /**
     * Gives each test its own folder, deleted afterwards, so the content copy edited in the
     * shuffle test leaves the shared sample content as it was.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandinApp app;

    @Before
    public void start() throws Exception {
        app = new StandinApp();
    }

    @After
    public void stop() {
        // Runs after every test, including the shuffle test, which stops the first app itself and
        // leaves its replacement here to be stopped.
        app.stop();
    }

    @Test
    public void withToolbarVisibilityAutoTheToolbarHidesOnAPageAndADoubleTapShowsIt() {
        DocumentViewController reader = app.open(StandinApp.ATOM_EDITION);
        assertTrue(pages(reader).isFullPageMode());
        assertEquals(View.GONE, toolbar(reader).getVisibility());

        View page = pages(reader).innerPagedDocControlEx();
        // The last argument is the tap count: two taps at the centre of the inner paged control
        // make the double tap that brings the toolbar back.
        app.tap(page, page.getWidth() / 2f, page.getHeight() / 2f, 2);

        assertEquals(View.VISIBLE, toolbar(reader).getVisibility());
    }

    @Test
    public void reopeningAnEditionReturnsToThePageLeft() {
        DocumentViewController reader = app.open(StandinApp.ATOM_EDITION);
        pages(reader).setPageNumber(2);
        // Lets the host run one unit so the page change is processed before the two backs close
        // the reader and leave the picker on top.
        app.host.run(1);
        app.host.back();
        app.host.back();
        DocumentPickerViewController picker = (DocumentPickerViewController) app.host.top();

        // Opening from the picker builds a new reader, as assertNotSame checks, so page 2 can only
        // come from what was kept when the first reader closed.
        DocumentViewController again = app.reopen(picker, StandinApp.edition("2015-06-07"));

        assertNotSame(reader, again);
        assertEquals(2, pages(again).pageNumber());
    }

    @Test
    public void toolbarIconsKeepTheirStatesWhenThePhoneTurns() {
        DocumentViewController reader = app.open(StandinApp.ATOM_EDITION);
        View page = pages(reader).innerPagedDocControlEx();
        app.tap(page, page.getWidth() / 2f, page.getHeight() / 2f, 2); // the toolbar shown
        app.tapIcon(toolbar(reader), "Save to scrapbook");
        app.choose("Add to scrapbook");
        // The scrapbook icon's selected state is read from a field of its drawable, since MenuItem
        // itself offers no selected state.
        assertTrue(selected(icon(reader, "Save to scrapbook")));
        turn(reader);
        assertTrue(selected(icon(reader, "Save to scrapbook")));

        pages(reader).setPageNumber(1); // a subscriber's page: not to be shared
        app.host.run(1);
        assertFalse(icon(reader, "Share").isEnabled());
        turn(reader);
        assertFalse(icon(reader, "Share").isEnabled());
    }

    @Test
    public void aPageShownAfterEveryPageComesOnceBetweenTheOthers() throws Exception {
        // Stops the app made in start before a second one is built over the edited copy, so only
        // one app runs at a time.
        app.stop();
        File content = StandinApp.contentCopy(tmp.newFolder());
        // Adds a display category with term shuffle:1 right after the Sport category of the feed;
        // the test then expects three pages, with the marked page appearing once, between the
        // other two.
        StandinApp.edit(new File(content, "editions/atom/feed.xml"), "term=\"Sport\"/>",
                "term=\"Sport\"/><category scheme=\"http://schema.pugpig.com/display\" term=\"shuffle:1\"/>");
        // Reassigning app means the After method stops this new app rather than the one already
        // stopped.
        app = new StandinApp(null, content);
        DocumentDataSource shown = pages(app.open(StandinApp.ATOM_EDITION)).dataSource();

        List<String> order = new ArrayList<>();
        for (int i = 0; i < shown.numberOfPages(); i++) {
            // Keeps only the file name of each page URL, so the check does not depend on where the
            // temporary copy lies.
            order.add(new File(shown.urlForPageNumber(i).getPath()).getName());
        }
        assertEquals(List.of("bridge.html", "rovers.html", "festival.html"), order);
    }

    /** Turns the phone: the screen's window is laid out again with width and height swapped. */
    private void turn(Activity screen) {
        View window = screen.getWindow().getDecorView();
        // Reading height into w and width into h swaps them: a 480 by 800 window is measured and
        // laid out as 800 by 480.
        int w = window.getHeight(), h = window.getWidth();
        // Exact measure specs force the new size whatever the views ask for, layout then places
        // the window at it, and run(1) lets the screen react before the icons are read again.
        window.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, w, h);
        app.host.run(1);
    }

    private static MenuItem icon(Activity screen, String title) {
        return StandinApp.icon(toolbar(screen), title);
    }

    private static boolean selected(MenuItem icon) {
        // Reflects the isSelected field off the icon's drawable and unboxes it to a boolean.
        return (Boolean) StandinApp.field(icon.getIcon(), "isSelected");
    }
}
