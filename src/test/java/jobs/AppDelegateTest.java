package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.ListView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarIcons;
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

/** The app delegate's rules for the chosen feed, refreshing and reset, through the running app. */
@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    static final String CLEARING = "Clearing content, please do not close the app\u2026";

    private LaunchedApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void settingsResetClearsTheDownloadedEditionsAndStartsAgainFromTheSplash() throws Exception {
        app = new LaunchedApp(null).seenOnboarding().serve().launch();
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        Document sunday = LaunchedApp.documents().get(0);
        sunday.authoriseAndDownload();
        assertTrue(app.host.runUntil(30, () -> sunday.state() == 5));
        assertTrue(downloadedFiles() > 0);

        LaunchedApp.tap((PPToolbar) picker.findViewById(R.id.documentPickerToolbar), PPToolbarIcons.ICON_SETTINGS);
        ListView menu = LaunchedApp.find(app.waitFor(SettingsViewController.class, 2), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0); // General
        DetailActivity general = app.waitFor(DetailActivity.class, 2);
        LaunchedApp.withText(general.getWindow().getDecorView(), Button.class, "Clear all app data").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor(StartViewController.class, 2);
        assertTrue(app.host.texts().toString(), app.host.texts().contains(CLEARING));
        assertTrue(app.host.runUntil(5, () -> LaunchedApp.documents().isEmpty()));
        assertEquals(0, downloadedFiles());

        app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        assertEquals(0, LaunchedApp.documents().get(0).state());
        assertEquals(1, app.host.screens().size());
    }

    @Test
    public void theChosenFeedIsKeptAcrossARestart() throws Exception {
        app = new LaunchedApp(LaunchedApp::twoFeeds).seenOnboarding().serve().launch();
        app.waitFor(FeedPickerViewController.class, 10);
        AppDelegate first = app.delegate();
        first.resetActiveEndpoint(LaunchedApp.SAMPLE_FEED);
        app.waitFor(DocumentPickerViewController.class, 10);

        app.restart();
        assertNotSame(first, app.delegate());
        assertEquals(LaunchedApp.SAMPLE_FEED, app.delegate().activeEndpoint());
        app.host.runUntil(10, () -> app.host.top() instanceof DocumentPickerViewController
                || app.host.top() instanceof FeedPickerViewController);
        assertTrue(app.host.top() instanceof DocumentPickerViewController);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
    }

    @Test
    public void aRefreshWhileOneIsLoadingStartsNoSecond() throws Exception {
        app = new LaunchedApp(null).seenOnboarding().serve().launch();
        app.waitFor(DocumentPickerViewController.class, 10);
        AppDelegate delegate = app.delegate();
        assertTrue(app.host.runUntil(20, () -> !delegate.isLoading() && LaunchedApp.documents().size() == 8));
        FeedLoads loads = new FeedLoads();
        NotificationCenter.addObserver(loads, "loaded", DocumentManager.OPDSChangedNotification, null);

        delegate.refreshDocuments();
        assertTrue(delegate.isLoading());
        delegate.refreshDocuments();
        assertTrue(app.host.runUntil(20, () -> !delegate.isLoading()));
        app.host.run(2);

        assertEquals(1, loads.count);
    }

    @Test
    public void resetAlsoForgetsTheChosenFeedAndTheReadingSettings() throws Exception {
        app = new LaunchedApp(LaunchedApp::twoFeeds).seenOnboarding().serve().launch();
        app.waitFor(FeedPickerViewController.class, 10);
        app.delegate().resetActiveEndpoint(LaunchedApp.SAMPLE_FEED);
        app.waitFor(DocumentPickerViewController.class, 10);
        new UserDefaults().setBool(true, "KGNightMode");
        new UserDefaults().setFloat(1.5f, "fontSize");

        // As Settings' confirmation does.
        PPDispatchUtils.performNewSelectorAfterDelay(app.delegate(), "reset", null, 0.1f);

        app.waitFor(FeedPickerViewController.class, 10);
        assertEquals(null, app.delegate().activeEndpoint());
        assertFalse(new UserDefaults().boolForKey("KGNightMode"));
        assertEquals(0f, new UserDefaults().floatForKey("fontSize"), 0f);
    }

    /** Counts the feed loads the document manager announces. */
    public static class FeedLoads {
        int count;

        public void loaded() {
            count++;
        }
    }

    /** The files in the editions' folders (under the cache's KGIssues). */
    private static long downloadedFiles() throws Exception {
        Path issues = new File(RuntimeEnvironment.getApplication().getCacheDir(), "KGIssues").toPath();
        try (Stream<Path> files = Files.walk(issues)) {
            return files.filter(p -> Files.isRegularFile(p) && !p.getParent().equals(issues)).count();
        }
    }

    @Test
    public void settingsResetConfirmedAMomentLaterStartsAgainFromTheSplash() throws Exception {
        app = new LaunchedApp(null).seenOnboarding().serve().launch();
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        LaunchedApp.tap((PPToolbar) picker.findViewById(R.id.documentPickerToolbar), PPToolbarIcons.ICON_SETTINGS);
        ListView menu = LaunchedApp.find(app.waitFor(SettingsViewController.class, 2), ListView.class);
        menu.performItemClick(menu.getChildAt(0), 0, 0); // General
        DetailActivity general = app.waitFor(DetailActivity.class, 2);
        LaunchedApp.withText(general.getWindow().getDecorView(), Button.class, "Clear all app data").performClick();
        app.host.run(0.3);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.waitFor(StartViewController.class, 2);
        assertTrue(app.host.texts().toString(), app.host.texts().contains(CLEARING));
        app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
    }
}
