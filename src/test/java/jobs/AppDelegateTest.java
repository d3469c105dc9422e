/*
 * Exercises the app delegate through a launched StandinApp: reset, started from Settings or by a
 * delayed selector, and refreshDocuments while a feed load is running. Reset must remove the
 * edition files under the cache's KGIssues folder, empty the document list and show the clearing
 * text on the start screen. It must then reload the feed to eight documents. With two feeds, reset
 * must also drop the active endpoint and the stored reading settings. FeedLoads counts
 * OPDS-changed notifications to show that a second refresh is ignored while one is in flight.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.UserDefaults;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import host.StandinApp;

/** The app delegate's rules for the chosen feed, refreshing and reset, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    /**
     * Must match the start screen's text exactly; the ellipsis is a single Unicode character, not
     * three dots.
     */
    static final String CLEARING = "Clearing content, please do not close the app\u2026";

    private StandinApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void settingsResetClearsTheDownloadedEditionsAndStartsAgainFromTheSplash() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        // Downloading one edition first gives reset files to remove.
        app.download(StandinApp.edition("2015-06-07"));
        assertTrue(downloadedFiles() > 0);

        app.tapIcon(StandinApp.toolbar(picker), "Settings");
        app.waitFor(SettingsViewController.class);
        app.tapRow(0); // General
        app.waitFor(DetailActivity.class);
        // Pressing this shows a confirmation dialog, and its positive button, clicked next, starts
        // the reset.
        app.press("Clear all app data");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor(StartViewController.class);
        assertTrue(app.host.texts().toString(), app.host.texts().contains(CLEARING));
        assertTrue(app.host.runUntil(5, () -> StandinApp.documents().isEmpty()));
        assertEquals(0, downloadedFiles());

        app.waitFor(DocumentPickerViewController.class);
        // After reset the feed is fetched again and must yield all eight editions, the first back
        // in state 0.
        assertTrue(app.host.runUntil(20, () -> StandinApp.documents().size() == 8));
        assertEquals(0, StandinApp.documents().get(0).state());
        // A single screen shows that reset replaced the stack rather than pushing a picker onto
        // it.
        assertEquals(1, app.host.screens().size());
    }

    @Test
    public void aRefreshWhileOneIsLoadingStartsNoSecond() throws Exception {
        app = new StandinApp().launch();
        app.waitFor(DocumentPickerViewController.class);
        AppDelegate delegate = app.delegate();
        // Waits for the launch load to end, so the refresh below starts a load of its own.
        assertTrue(app.host.runUntil(20, () -> !delegate.isLoading() && StandinApp.documents().size() == 8));
        FeedLoads loads = new FeedLoads();
        // Registered after the launch load so that load is not counted; the method name loaded
        // must match FeedLoads.
        NotificationCenter.addObserver(loads, "loaded", DocumentManager.OPDSChangedNotification, null);

        delegate.refreshDocuments();
        // The first call must set loading at once, so the second call lands while that load is in
        // flight.
        assertTrue(delegate.isLoading());
        delegate.refreshDocuments();
        assertTrue(app.host.runUntil(20, () -> !delegate.isLoading()));
        // The extra two seconds give a second load, had one started, time to announce itself
        // before the count.
        app.host.run(2);

        assertEquals(1, loads.count);
    }

    @Test
    public void resetAlsoForgetsTheChosenFeedAndTheReadingSettings() throws Exception {
        // twoFeeds makes the app open the feed picker; choosing SAMPLE_FEED sets the endpoint that
        // reset must clear.
        app = new StandinApp(StandinApp::twoFeeds).launch();
        app.waitFor(FeedPickerViewController.class);
        app.delegate().resetActiveEndpoint(StandinApp.SAMPLE_FEED);
        app.waitFor(DocumentPickerViewController.class);
        // Stored after launch, so only reset can be what clears them.
        new UserDefaults().setBool(true, "KGNightMode");
        new UserDefaults().setFloat(1.5f, "fontSize");

        // As Settings' confirmation does.
        PPDispatchUtils.performNewSelectorAfterDelay(app.delegate(), "reset", null, 0.1f);

        // Reset lands back on the feed picker because no endpoint remains.
        app.waitFor(FeedPickerViewController.class);
        assertEquals(null, app.delegate().activeEndpoint());
        assertFalse(new UserDefaults().boolForKey("KGNightMode"));
        assertEquals(0f, new UserDefaults().floatForKey("fontSize"), 0f);
    }

    /** Counts the feed loads the document manager announces. */
    public static class FeedLoads {
        int count;

        /**
         * Called by name through the observer registration, so renaming it breaks the count.
         */
        public void loaded() {
            count++;
        }
    }

    /** The files in the editions' folders (under the cache's KGIssues). */
    private static long downloadedFiles() throws Exception {
        Path issues = new File(RuntimeEnvironment.getApplication().getCacheDir(), "KGIssues").toPath();
        try (Stream<Path> files = Files.walk(issues)) {
            // Counts files in edition subfolders at any depth, skipping files directly in
            // KGIssues; Files.walk throws if the folder is missing.
            return files.filter(p -> Files.isRegularFile(p) && !p.getParent().equals(issues)).count();
        }
    }
}
