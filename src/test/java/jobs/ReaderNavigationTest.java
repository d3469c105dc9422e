/*
 * Walks through reading an edition in the full app: swipes and deep links between pages, the
 * contents drawer and its rows, and the toolbar route back to the picker and on to the scrapbook,
 * settings and account screens. Each test opens the Atom edition in a fresh StandinApp, keeping
 * the reader and its paged control in fields, and stop ends the app. Unlike the other reader
 * tests, this class configures no web view shadow.
 */
package jobs;

import static host.StandinApp.toolbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import host.AppHost;
import host.StandinApp;

/** Reading an edition opened from the picker: pages, contents drawer, toolbar icons. */
@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest {

    private StandinApp app;
    private DocumentViewController reader;
    private PPPagedDocControl pages;

    @Before
    public void openTheNewestEdition() throws Exception {
        app = new StandinApp();
        reader = app.open(StandinApp.ATOM_EDITION);
        pages = StandinApp.pages(reader);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void swipesAndPagingCallsMoveBetweenPages() {
        assertTrue(pages.isFullPageMode());
        assertEquals(0, pages.pageNumber());
        // A swipe from 0.9 to 0.1 moves forward one page, here from 0 to 1; the later swipe from
        // 0.1 to 0.9 moves back one.
        app.swipe(pages.innerPagedDocControlEx(), 0.9f, 0.1f);
        assertEquals(1, pages.pageNumber());
        // A deep link jumps straight to page 2 without swiping.
        reader.goToDeepLinkPage(2);
        assertEquals(2, pages.pageNumber());
        app.swipe(pages.innerPagedDocControlEx(), 0.1f, 0.9f);
        assertEquals(1, pages.pageNumber());
    }

    @Test
    public void theContentsDrawerListsTheSectionsAndOpensAPage() {
        DrawerLayout drawer = StandinApp.find(reader.getWindow().getDecorView(), DrawerLayout.class);
        View contents = reader.findViewById(R.id.tableOfContentsContainer);
        // Tapping the toolbar's navigation button opens the drawer that holds the contents.
        app.tapNavigation(toolbar(reader));
        assertTrue(drawer.isDrawerOpen(contents));

        TableView rows = StandinApp.find(contents, TableView.class);
        assertTrue(app.host.texts().containsAll(Arrays.asList("News", "Sport", "What's on",
                "Mill Lane bridge reopens after repairs", "Rovers edge Ashford in cup tie", "Summer festival programme announced")));
        // The row is found by its text, so the index follows whatever rows are shown rather than a
        // fixed position.
        int row = indexOfRow(rows, "Rovers edge Ashford in cup tie");
        rows.performItemClick(rows.getChildAt(row), row, row);
        app.host.run(1);

        // Choosing the row goes to its page, 1, and closes the drawer.
        assertEquals(1, pages.pageNumber());
        assertFalse(drawer.isDrawerOpen(contents));
    }

    @Test
    public void toolbarIconsReachThePickerTheScrapbookSettingsAndTheAccountPages() {
        // The first tap opens the drawer; its own toolbar's navigation button then returns to the
        // picker, left as the only screen.
        app.tapNavigation(toolbar(reader));
        app.tapNavigation((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar));
        DocumentPickerViewController picker = (DocumentPickerViewController) app.host.top();
        assertEquals(1, app.host.screens().size());

        assertSame(ScrapbookingViewController.class, openFromPicker(picker, "Scrapbook"));
        assertSame(SettingsViewController.class, openFromPicker(picker, "Settings"));
        assertSame(AccountViewController.class, openFromPicker(picker, "Account"));
    }

    /** Taps the picker's toolbar icon, notes the screen it opens and goes back to the picker. */
    private Class<?> openFromPicker(DocumentPickerViewController picker, String icon) {
        app.tapIcon(toolbar(picker), icon);
        Activity opened = app.host.top();
        app.host.back();
        // Running the host after back lets the picker come back on top before it is checked.
        app.host.run(1);
        // The icon name is the assertion message, so a failure names the icon whose screen stayed
        // on top.
        assertSame(icon, picker, app.host.top());
        return opened.getClass();
    }

    private static int indexOfRow(TableView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.texts(rows.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        // Fails the test when no row shows the text.
        throw new AssertionError("no row " + text);
    }
}
