package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPTheme;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import host.Singletons;

/** The app from its launcher activity to the first screen that shows editions. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    static final String CHECKING = "Checking for new content\u2026";
    static final String OFFLINE = "This app requires a network connection for the first run. Please connect your device to the internet.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LaunchedApp app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
        Singletons.forget(Theme.class);
    }

    @Test
    public void splashShowsTheThemeColourAndRetriesWhenTheNetworkReturns() throws Exception {
        app = new LaunchedApp(LaunchedApp::continuous).seenOnboarding().serve();
        // The shipped splash colour is white, which is also the fallback: give the theme another.
        Theme.setCurrentTheme(theme("Splash.BackgroundColor", "#1E4A8C"));
        LaunchedApp.network(false);
        app.launch();

        View splash = app.host.top().findViewById(R.id.splashScreenLayout);
        assertEquals(0xFF1E4A8C, ((ColorDrawable) splash.getBackground()).getColor());
        assertTrue(app.host.texts().toString(), app.host.runUntil(5, () -> app.host.texts().contains(OFFLINE)));

        // Back online, the splash loads again by itself and opens the reader.
        LaunchedApp.network(true);
        app.waitFor(DocumentViewController.class, 30);
    }

    @Test
    public void afterAFailedDownloadRetryLoadsAgain() throws Exception {
        File content = copyOfContent();
        Path edition = content.toPath().resolve("editions/atom/feed.xml");
        byte[] feed = Files.readAllBytes(edition);
        Files.delete(edition);
        app = new LaunchedApp(LaunchedApp::continuous).seenOnboarding().serve(content).launch();

        Button retry = (Button) app.host.top().findViewById(R.id.loadingRetry);
        assertTrue(app.host.runUntil(30, () -> retry.getVisibility() == View.VISIBLE));
        assertTrue(app.host.texts().toString(), app.host.texts().contains("Retry"));
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid("urn:millbrook-courier:2015-06-07").state());

        Files.write(edition, feed);
        retry.performClick();
        app.waitFor(DocumentViewController.class, 30);
        assertEquals(5, LaunchedApp.documents().get(0).state());
    }

    @Test
    public void continuousPublishingDownloadsTheNewestEditionAndOpensItsFirstPage() throws Exception {
        app = new LaunchedApp(LaunchedApp::continuous).seenOnboarding().serve().launch();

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
        app.waitFor(DocumentViewController.class, 30);
        assertTrue(seen.toString(), seen.contains(CHECKING) && seen.contains("Downloading new content\u2026") && seen.contains("Unpacking\u2026"));
        assertTrue(progress.getProgress() > 0);

        DocumentViewController reader = app.waitFor(DocumentViewController.class, 1);
        app.host.run(2);
        Document newest = LaunchedApp.documents().get(0);
        assertEquals("Sunday 7 June 2015", newest.name());
        assertSame(newest, DocumentManager.sharedManager().currentlyReadingDocument());
        PPPagedDocControl pages = LaunchedApp.find(reader, PPPagedDocControl.class);
        assertEquals(0, pages.pageNumber());
        assertEquals(newest.dataSource().urlForPageNumber(0), pages.dataSource().urlForPageNumber(0));
        // The splash has left the back stack.
        assertEquals(1, app.host.screens().size());
    }

    @Test
    public void firstRunShowsTheSlideshowThenThePickerWithEachEditionsCoverTitleAndStatus() throws Exception {
        app = new LaunchedApp(null).serve().launch();

        app.waitFor(SlideshowActivity.class, 10);
        for (int i = 0; i < 10 && app.host.top() instanceof SlideshowActivity; i++) {
            ((ViewGroup) app.host.top().findViewById(android.R.id.content)).getChildAt(0).performClick();
            app.host.run(0.2);
        }
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class, 1);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        app.host.run(1);

        View root = picker.getWindow().getDecorView();
        for (Document document : LaunchedApp.documents()) {
            View cell = (View) LaunchedApp.withText(root, TextView.class, document.name()).getParent();
            ImageView cover = (ImageView) cell.findViewWithTag(2);
            assertTrue(document.name(), app.host.runUntil(10, () -> cover.getDrawable() != null));
            TextView status = (TextView) cell.findViewWithTag(7);
            assertEquals(document.name(), document.requiresAuthorisation() ? "Preview" : "Free", status.getText().toString());
        }
    }

    @Test
    public void withTwoFeedsTheFeedPickerListsThemAndTheChosenFeedLoads() throws Exception {
        app = new LaunchedApp(LaunchedApp::twoFeeds).seenOnboarding().serve().launch();

        FeedPickerViewController feeds = app.waitFor(FeedPickerViewController.class, 10);
        assertTrue(app.host.texts().containsAll(Arrays.asList("Choose your content", "Courier Archive", "Sentinel Sample Feed")));
        TableView list = LaunchedApp.find(feeds, TableView.class);
        list.performItemClick(list.getChildAt(1), 1, 1);

        app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        assertEquals(LaunchedApp.SAMPLE_FEED, app.delegate().activeEndpoint());
        // Like the splash, the feed picker has left the back stack.
        assertEquals(1, app.host.screens().size());
    }

    /** The shipped theme with one key changed. */
    private static PPTheme theme(String key, String value) throws Exception {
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

    private File copyOfContent() throws Exception {
        Path from = new File("stubs/content").toPath();
        Path to = tmp.newFolder("content").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    @Test
    public void aDownloadCutOffByTheAppStoppingGoesOnAtTheNextStart() throws Exception {
        app = new LaunchedApp(null).seenOnboarding().serve().launch();
        app.waitFor(DocumentPickerViewController.class, 10);
        assertTrue(app.host.runUntil(20, () -> LaunchedApp.documents().size() == 8));
        Document saturday = LaunchedApp.documents().get(1);
        saturday.setState(3); // downloading when the app saves it and stops
        saturday.synchronize();

        app.restart();
        assertTrue(app.host.runUntil(30, () -> LaunchedApp.documents().get(1).state() == 5));
    }
}
