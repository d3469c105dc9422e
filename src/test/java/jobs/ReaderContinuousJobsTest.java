/*
 * Tests the reader in continuous mode. Each test starts a StandinApp configured as continuous,
 * which opens the reader by itself, and uses the reflective call and field helpers to reach the
 * thumbnail control, _navigationStack and _paywall. The thumbnail strip moves between the pages of
 * a level. A search result or a link that points to another level must push that level onto the
 * stack, and back must pop it. RespondingWebView shadows the pages' web views, and the last test
 * restarts the app on an edited copy of the content.
 */
package jobs;

import static host.StandinApp.call;
import static host.StandinApp.field;
import static host.StandinApp.pages;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import host.RespondingWebView;
import host.StandinApp;

/**
 * Continuous publishing (Config.plist "Mode" continuous): the start screen opens the newest
 * edition, the Atom one, whose pages are at level 1 (bridge, rovers) and level 2 (festival).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderContinuousJobsTest {

    /**
     * Used only by the test that edits a copy of the content.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandinApp app;
    private DocumentViewController reader;

    /**
     * A fresh app for each test, so every test starts on the reader's first level.
     */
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
        // Hidden until the Thumbnails icon is tapped; tapping the icon again hides it.
        assertNotEquals(View.VISIBLE, strip.getVisibility());

        app.tapIcon(toolbar(reader), "Thumbnails");
        assertEquals(View.VISIBLE, strip.getVisibility());
        // Two thumbnails, one for each page of level 1.
        assertEquals(2, strip.numberOfThumbs());
        Point second = strip.centerForThumbNumber(1, strip);
        // A single tap at the centre of thumbnail 1 moves the reader to page 1.
        app.tap(strip, second.x, second.y, 1);

        assertEquals(1, pages(reader).pageNumber());
        app.tapIcon(toolbar(reader), "Thumbnails");
        assertNotEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void aSearchResultOnAnotherLevelPushesThatLevel() {
        ListView results = app.search(reader, "cinema");
        // Picks the first result, which must lie on the festival page, a page of another level.
        results.performItemClick(null, 0, 0);
        app.host.run(1);

        // A stack of two entries means a level was pushed on top of the first one.
        assertEquals(2, ((List<?>) field(reader, "_navigationStack")).size());
        assertTrue(pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()).toString().endsWith("/festival.html"));
    }

    @Test
    public void aLinkToAPageOfAnotherLevelPushesThatLevelAndBackPopsIt() throws Exception {
        assertEquals(2, pages(reader).numberOfPages());
        URL bridge = pages(reader).dataSource().urlForPageNumber(0);

        // Simulates the page navigating to festival.html, resolved against the bridge page's URL.
        app.pageNavigates(reader, new URL(bridge, "festival.html").toString());

        assertEquals(2, ((List<?>) field(reader, "_navigationStack")).size());
        // The pushed level holds only its one page.
        assertEquals(1, pages(reader).numberOfPages());
        assertTrue(pages(reader).dataSource().urlForPageNumber(0).toString().endsWith("festival.html"));

        app.host.back();

        assertSame(reader, app.host.top());
        assertEquals(1, ((List<?>) field(reader, "_navigationStack")).size());
        assertEquals(2, pages(reader).numberOfPages());
        // Back pops the level within the same reader and returns to the bridge page.
        assertEquals(bridge, pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()));
    }

    @Test
    public void iconsTintedAlikeDifferInShapeAndThumbnailPlaceholdersShowOnWhite() {
        for (int[] icons : new int[][] {{R.drawable.share, R.drawable.audio}, {R.drawable.account, R.drawable.settings},
                {R.drawable.save, R.drawable.saved}, {R.drawable.audio, R.drawable.audioavailable, R.drawable.audioplaying}}) {
            Set<String> outlines = new HashSet<>();
            for (int id : icons) {
                Drawable icon = reader.getDrawable(id);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                Outline outline = new Outline();
                icon.getOutline(outline);
                // Each key combines bounds and outline radius; a set smaller than the group means
                // two icons match on both.
                outlines.add(icon.getBounds() + " " + outline.getRadius());
            }
            assertEquals(outlines.toString(), icons.length, outlines.size());
        }
        app.tapIcon(toolbar(reader), "Thumbnails");
        List<Integer> fills = new ArrayList<>();
        ((View) call(reader, "thumbnailControl")).draw(new Canvas() {
            @Override
            public void drawRect(RectF r, Paint paint) {
                fills.add(paint.getColor());
            }
        });
        assertNotEquals(Color.WHITE, (int) fills.get(0));
    }

    @Test
    public void backFromSettingsAndAccountLandsOnTheReader() {
        // Opens the contents drawer, whose toolbar holds the Settings and Account icons.
        app.tapNavigation(toolbar(reader));
        for (String icon : new String[] {"Settings", "Account"}) {
            app.tapIcon((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar), icon);
            assertNotSame(reader, app.host.top());
            app.host.back();
            // Back must return to this same reader instance.
            assertSame(icon, reader, app.host.top());
        }
    }

    @Test
    public void buyingOnThePaywallOfALevelsFirstPageKeepsThatPage() throws Exception {
        // The publisher updates the edition: level 1 now holds the protected rovers page and the
        // festival page, and the bridge page moves to level 2.
        app.stop();
        File content = StandinApp.contentCopy(tmp.newFolder());
        // Changes the hour of the edition's updated time from 05 to 09; $1 puts the captured
        // prefix back in front.
        StandinApp.edit(new File(content, "feed.xml"), "(2015-06-07</id>\\s*<updated>2015-06-07T)05", "$109");
        File edition = new File(content, "editions/atom/feed.xml");
        StandinApp.edit(edition, "level\" term=\"2\"", "level\" term=\"1\"");
        StandinApp.edit(edition, "level\" term=\"1\"", "level\" term=\"2\"");
        app = new StandinApp(StandinApp::continuous, content);
        reader = app.reader();
        // The reader opens on the rovers page.
        assertTrue(pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()).toString().endsWith("/rovers.html"));

        // Read by reflection; the paywall shows because rovers is protected and nothing has been
        // bought.
        View paywall = (View) field(reader, "_paywall");
        assertEquals(View.VISIBLE, paywall.getVisibility());
        StandinApp.withText(paywall, Button.class, "Buy").performClick();
        // Runs three seconds so the store's answer and any reload finish before the check.
        app.host.run(3);
        String shown = pages(reader).dataSource().urlForPageNumber(pages(reader).pageNumber()).toString();
        // After the purchase the reader must still show the rovers page.
        assertTrue(shown, shown.endsWith("/rovers.html"));
    }
}
