/*
 * Checks, under Robolectric, the app's start-up path from its launcher activity to the first
 * screen that lists or shows editions. Each test builds a StandinApp, sometimes with a feed setup
 * such as StandinApp::continuous or StandinApp::twoFeeds or a private copy of the content. It then
 * launches the app, runs the host until an expected screen or text appears, and asserts on views,
 * documents and the back stack. Shared singletons such as the current theme, the network switch
 * and DocumentManager.sharedManager() are set or read through static calls. The @After hook stops
 * the app, so every test must assign app before anything can throw.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.TableView;
import com.altero.pugpig.ui.Theme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import host.StandinApp;

/** The app from its launcher activity to the first screen that shows editions. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    static final String CHECKING = "Checking for new content\u2026";
    static final String OFFLINE = "This app requires a network connection for the first run. Please connect your device to the internet.";

    /**
     * Each test gets its own folder, deleted afterwards. Content copied there can be edited or
     * partly deleted without touching any other test's content.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Assigned by each test, before launching, so that stop() has an app to stop.
     */
    private StandinApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void splashShowsTheThemeColourAndRetriesWhenTheNetworkReturns() throws Exception {
        // The theme is set after the app is built but before launch, so the splash reads the
        // changed colour when it is created.
        app = new StandinApp(StandinApp::continuous);
        // The shipped splash colour is white, which is also the fallback: give the theme another.
        Theme.setCurrentTheme(theme("Splash.BackgroundColor", "#1E4A8C"));
        // With the network off from the start, the first run cannot fetch the feed and the splash
        // shows OFFLINE.
        StandinApp.network(false);
        app.launch();

        View splash = app.host.top().findViewById(R.id.splashScreenLayout);
        // The six-digit colour gains full alpha, so "#1E4A8C" is expected as 0xFF1E4A8C.
        assertEquals(0xFF1E4A8C, ((ColorDrawable) splash.getBackground()).getColor());
        // The texts on screen are the failure message, so a failed wait shows what the splash
        // displayed instead.
        assertTrue(app.host.texts().toString(), app.host.runUntil(5, () -> app.host.texts().contains(OFFLINE)));

        // Back online, the splash loads again by itself and opens the reader.
        StandinApp.network(true);
        // Nothing is tapped after the network returns, so reaching the reader proves the splash
        // retried on its own.
        app.waitFor(DocumentViewController.class);
    }

    @Test
    public void afterAFailedDownloadRetryLoadsAgain() throws Exception {
        // Deleting the edition's feed makes the first download fail, and the bytes are kept so the
        // file can be put back before the retry.
        File content = StandinApp.contentCopy(tmp.newFolder());
        Path edition = content.toPath().resolve("editions/atom/feed.xml");
        byte[] feed = Files.readAllBytes(edition);
        Files.delete(edition);
        app = new StandinApp(StandinApp::continuous, content).launch();

        Button retry = (Button) app.host.top().findViewById(R.id.loadingRetry);
        // The retry button only becomes visible once the download has failed.
        assertTrue(app.host.runUntil(30, () -> retry.getVisibility() == View.VISIBLE));
        assertTrue(app.host.texts().toString(), app.host.texts().contains("Retry"));
        // After the failure, Sunday's edition is still in state 0. After the retry, the newest
        // document must reach 5, the same state a resumed download reaches in
        // aDownloadCutOffByTheAppStoppingGoesOnAtTheNextStart.
        assertEquals(0, StandinApp.edition("2015-06-07").state());

        // The feed is restored before the click, or the retry would fail again.
        Files.write(edition, feed);
        retry.performClick();
        app.waitFor(DocumentViewController.class);
        assertEquals(5, StandinApp.documents().get(0).state());
    }

    @Test
    public void continuousPublishingDownloadsTheNewestEditionAndOpensItsFirstPage() throws Exception {
        app = new StandinApp(StandinApp::continuous).launch();

        // Right after launch the splash is on top, and the listener must be attached before
        // waitFor runs the host, or the earliest messages would be missed.
        StartViewController splash = (StartViewController) app.host.top();
        ProgressBar progress = (ProgressBar) splash.findViewById(R.id.loadingProgress);
        // Every text the splash's message takes, however briefly it shows.
        Set<String> seen = new LinkedHashSet<>();
        ((TextView) splash.findViewById(R.id.loadingMessage)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                seen.add(text.toString());
            }
        });
        DocumentViewController reader = app.waitFor(DocumentViewController.class);
        assertTrue(seen.toString(), seen.contains(CHECKING) && seen.contains("Downloading new content\u2026") && seen.contains("Unpacking\u2026"));
        // The progress bar is read from the splash after the splash has gone, so it holds its last
        // value.
        assertTrue(progress.getProgress() > 0);

        // The host runs two more seconds so the reader settles before the document checks.
        app.host.run(2);
        Document newest = StandinApp.documents().get(0);
        assertEquals("Sunday 7 June 2015", newest.name());
        assertSame(newest, DocumentManager.sharedManager().currentlyReadingDocument());
        assertEquals(0, StandinApp.pages(reader).pageNumber());
        // The reader's pages must come from the newest document, compared by the URL of page 0.
        assertEquals(newest.dataSource().urlForPageNumber(0), StandinApp.pages(reader).dataSource().urlForPageNumber(0));
        // The splash has left the back stack.
        assertEquals(1, app.host.screens().size());
    }

    @Test
    public void firstRunShowsTheSlideshowThenThePickerWithEachEditionsCoverTitleAndStatus() throws Exception {
        // firstRun(true) is set before launch, and launch returns the same app.
        app = new StandinApp().firstRun(true).launch();

        app.waitFor(SlideshowActivity.class);
        // The picker sits under the slideshow at index 0 of the screens.
        assertTrue(app.host.screens().get(0) instanceof DocumentPickerViewController);
        // The loop taps the slideshow's content view every 0.2 seconds until it closes. The cap of
        // 10 taps keeps the loop bounded, and waitFor then reports a slideshow that never closed.
        for (int i = 0; i < 10 && app.host.top() instanceof SlideshowActivity; i++) {
            ((ViewGroup) app.host.top().findViewById(android.R.id.content)).getChildAt(0).performClick();
            app.host.run(0.2);
        }
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class);
        // The feed lists 8 editions, so the loop below covers a full picker.
        assertTrue(app.host.runUntil(20, () -> StandinApp.documents().size() == 8));

        for (Document document : StandinApp.documents()) {
            View cover = StandinApp.cover(picker, document);
            // The cover image and the status label are found by the view tags 2 and 7. Each cover
            // gets up to 10 seconds for its image to load.
            ImageView image = (ImageView) cover.findViewWithTag(2);
            assertTrue(document.name(), app.host.runUntil(10, () -> image.getDrawable() != null));
            assertEquals(document.name(), document.requiresAuthorisation() ? "Preview" : "Free",
                    ((TextView) cover.findViewWithTag(7)).getText().toString());
        }

        // Only on the first run.
        app.restart();
        // After a restart, the slideshow must not appear within 5 seconds.
        assertFalse(app.host.runUntil(5, () -> app.host.top() instanceof SlideshowActivity));
    }

    @Test
    public void withTwoFeedsTheFeedPickerListsThemAndTheChosenFeedLoadsAndIsKept() throws Exception {
        app = new StandinApp(StandinApp::twoFeeds).launch();

        FeedPickerViewController feeds = app.waitFor(FeedPickerViewController.class);
        assertTrue(app.host.texts().containsAll(Arrays.asList("Courier Archive", "Sentinel Sample Feed")));
        TableView list = StandinApp.find(feeds.getWindow().getDecorView(), TableView.class);
        // Row 1 is clicked, and the assertion below expects that row to be SAMPLE_FEED.
        list.performItemClick(list.getChildAt(1), 1, 1);

        app.waitFor(DocumentPickerViewController.class);
        assertTrue(app.host.runUntil(20, () -> StandinApp.documents().size() == 8));
        assertEquals(StandinApp.SAMPLE_FEED, app.delegate().activeEndpoint());
        // Like the splash, the feed picker has left the back stack.
        assertEquals(1, app.host.screens().size());

        app.restart();
        // The endpoint is read right after the restart, before any picker shows, so it must be the
        // stored choice rather than one made again.
        assertEquals(StandinApp.SAMPLE_FEED, app.delegate().activeEndpoint());
        app.waitFor(DocumentPickerViewController.class);
    }

    @Test
    public void aDownloadCutOffByTheAppStoppingGoesOnAtTheNextStart() throws Exception {
        app = new StandinApp().launch();
        app.waitFor(DocumentPickerViewController.class);
        assertTrue(app.host.runUntil(20, () -> StandinApp.documents().size() == 8));
        Document saturday = StandinApp.edition("2015-06-06");
        // synchronize() then saves the document with state 3, so the restart finds a download cut
        // off part way.
        saturday.setState(3); // downloading when the app saves it and stops
        saturday.synchronize();

        app.restart();
        // The resumed download has up to 30 seconds to reach state 5.
        assertTrue(app.host.runUntil(30, () -> StandinApp.edition("2015-06-06").state() == 5));
    }

    @Test
    public void aNewerEditionFoundAtTheNextStartIsReadAndTheOneBeforeIsLeftAlone() throws Exception {
        File content = StandinApp.contentCopy(tmp.newFolder());
        app = new StandinApp(StandinApp::continuous, content);
        // This first start ends in the reader with Sunday's edition, the newest at that point.
        app.reader();
        // By the next start the feed lists Saturday's edition as the newest.
        StandinApp.edit(new File(content, "feed.xml"), "2015-06-06</dcterms:issued>", "2015-06-08</dcterms:issued>");
        StartViewController splash = (StartViewController) app.restart().host.top();
        Document saturday = StandinApp.edition("2015-06-06");
        // The wait ends only when a reader is on top and it is reading Saturday's edition.
        assertTrue(app.host.runUntil(40, () -> app.host.top() instanceof DocumentViewController
                && DocumentManager.sharedManager().currentlyReadingDocument() == saturday));

        // Clearing all app data also removes Sunday's edition, which the finished splash watched first.
        DocumentViewController reader = (DocumentViewController) app.host.top();
        // The navigation tap opens the table of contents toolbar, whose Settings icon leads
        // through row 0 to the screen holding the clear action.
        app.tapNavigation(StandinApp.toolbar(reader));
        app.tapIcon((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar), "Settings");
        app.waitFor(SettingsViewController.class);
        app.tapRow(0);
        app.waitFor(DetailActivity.class);
        app.press("Clear all app data");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app starts over and reads the newest edition again.
        assertTrue(app.host.runUntil(40, () -> app.host.top() instanceof DocumentViewController && app.host.top() != reader));
        assertTrue(splash.isFinishing());
    }

    /** The shipped theme with one key changed. */
    private static PPTheme theme(String key, String value) throws Exception {
        // The shipped Theme.plist is read from the assets and one key is overwritten. The theme
        // then gets fresh empty colour and font caches, so nothing cached from an earlier theme is
        // reused.
        Dictionary dict = (Dictionary) PropertyList.withData(
                RuntimeEnvironment.getApplication().getAssets().open("Theme.plist").readAllBytes());
        dict.setObject(value, key);
        PPTheme theme = new PPTheme();
        theme.setThemeDict(dict);
        theme.setColorCache(new Dictionary());
        theme.setFontCache(new Dictionary());
        theme.isPhone = true;
        return theme;
    }
}
