package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarIcons;
import com.altero.pugpig.ui.TableView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import host.AppHost;

/** Reading an edition opened from the picker: pages, contents drawer, toolbar icons. */
@RunWith(RobolectricTestRunner.class)
public class ReaderNavigationTest {

    private LaunchedApp app;
    private DocumentViewController reader;
    private PPPagedDocControl pages;

    @Before
    public void openTheNewestEdition() throws Exception {
        app = new LaunchedApp(null).seenOnboarding().serve().launch();
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        Document sunday = LaunchedApp.documents().get(0);
        sunday.authoriseAndDownload();
        assertTrue(app.host.runUntil(30, () -> sunday.state() == 5));
        View title = LaunchedApp.withText(picker.getWindow().getDecorView(), TextView.class, sunday.name());
        ((View) title.getParent()).findViewWithTag(1).performClick();
        reader = app.waitFor(DocumentViewController.class, 10);
        app.host.run(2);
        pages = LaunchedApp.find(reader, PPPagedDocControl.class);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void swipesAndPagingCallsMoveBetweenPages() {
        assertTrue(pages.isFullPageMode());
        assertEquals(0, pages.pageNumber());
        swipe(0.9f, 0.1f);
        assertEquals(1, pages.pageNumber());
        reader.goToDeepLinkPage(2);
        assertEquals(2, pages.pageNumber());
        swipe(0.1f, 0.9f);
        assertEquals(1, pages.pageNumber());
    }

    @Test
    public void theContentsDrawerListsTheSectionsAndOpensAPage() {
        DrawerLayout drawer = LaunchedApp.find(reader, DrawerLayout.class);
        View contents = reader.findViewById(R.id.tableOfContentsContainer);
        LaunchedApp.tapNavigation((PPToolbar) reader.findViewById(R.id.documentToolbar));
        app.host.run(0.5);
        assertTrue(drawer.isDrawerOpen(contents));

        TableView rows = LaunchedApp.all(contents, TableView.class).get(0);
        assertTrue(app.host.texts().containsAll(Arrays.asList("News", "Sport", "What's on",
                "Mill Lane bridge reopens after repairs", "Rovers edge Ashford in cup tie", "Summer festival programme announced")));
        int row = indexOfRow(rows, "Rovers edge Ashford in cup tie");
        rows.performItemClick(rows.getChildAt(row), row, row);
        app.host.run(1);

        assertEquals(1, pages.pageNumber());
        assertFalse(drawer.isDrawerOpen(contents));
    }

    @Test
    public void toolbarIconsReachThePickerTheScrapbookSettingsAndTheAccountPages() throws Exception {
        LaunchedApp.tapNavigation((PPToolbar) reader.findViewById(R.id.documentToolbar));
        app.host.run(0.5);
        LaunchedApp.tapNavigation((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar));
        app.host.run(1);
        DocumentPickerViewController picker = (DocumentPickerViewController) app.host.top();
        assertEquals(1, app.host.screens().size());

        assertSame(ScrapbookingViewController.class, openFromPicker(picker, PPToolbarIcons.ICON_SCRAPBOOK));
        assertSame(SettingsViewController.class, openFromPicker(picker, PPToolbarIcons.ICON_SETTINGS));
        assertSame(AccountViewController.class, openFromPicker(picker, PPToolbarIcons.ICON_ACCOUNT));
    }

    /** Taps the picker's toolbar icon, notes the screen it opens and goes back to the picker. */
    private Class<?> openFromPicker(DocumentPickerViewController picker, String icon) throws Exception {
        LaunchedApp.tap((PPToolbar) picker.findViewById(R.id.documentPickerToolbar), icon);
        app.host.run(1);
        Activity opened = app.host.top();
        app.host.back();
        app.host.run(1);
        assertSame(icon, picker, app.host.top());
        return opened.getClass();
    }

    private static int indexOfRow(TableView rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.texts(rows.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** A horizontal swipe across the page, from and to fractions of its width. */
    private void swipe(float from, float to) {
        View view = pages.innerPagedDocControlEx();
        float w = view.getWidth();
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, from * w);
        for (int i = 1; i <= 5; i++) {
            touch(view, MotionEvent.ACTION_MOVE, t + i * 40, (from + (to - from) * i / 5) * w);
        }
        touch(view, MotionEvent.ACTION_UP, t + 240, to * w);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, int action, long time, float x) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
