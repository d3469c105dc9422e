/*
 * Drives the edition picker end to end through StandinApp: covers and their badges, the filter
 * bar, the synopsis a cover opens and its action buttons, the archive confirmation, store
 * purchases and the hero promo. Tests that change the feed first copy the content into the
 * TemporaryFolder and edit it there. The helpers find views by exact text, or by tag on a cover.
 * StateWatch observes an edition's state key, recording each reported state and whether its check
 * held at state 3. actionButton searches only the top screen.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import host.AppHost;
import host.StandinApp;
import standin.billing.StoreBilling;

/**
 * The edition picker's jobs through the running app: the filter bar, an edition's actions (its
 * cover's status and progress in the picker, the buttons of the synopsis its cover opens) and the
 * hero promo.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    /**
     * The category scheme shared by both filters built in the first test.
     */
    private static final String SUBTITLE = "http://schema.pugpig.com/subtitle";

    /**
     * A fresh folder for each test; contentCopy places an editable copy of the content in it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandinApp app;

    @After
    public void stop() {
        // Skips teardown when a test failed before assigning app.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void filterBarSwitchesEditionsAndSaysWhenAFilterHasNone() throws Exception {
        // Replaces the config's Filters with two named filters, which appear after the built-in
        // All and Downloaded tabs.
        app = new StandinApp(config -> config.setObject(new ArrayList<>(Arrays.asList(
                Dictionary.withObjectsAndKeys("Supplements", "Name", SUBTITLE, "Scheme", "Supplement", "Term"),
                Dictionary.withObjectsAndKeys("Sport", "Name", SUBTITLE, "Scheme", "Sport edition", "Term"))), "Filters"),
                new File("stubs/content"));
        DocumentPickerViewController picker = app.picker();
        ViewGroup bar = picker.filterManager();
        assertEquals(Arrays.asList("All", "Downloaded", "Supplements", "Sport"), AppHost.texts(bar));

        tab(bar, "Downloaded");
        // Nothing is downloaded yet, so the Downloaded tab is empty and shows its own message, not
        // the generic one.
        assertEquals(0, picker.docPicker().documents().size());
        assertShown(picker, "You have not downloaded any issues yet.");

        tab(bar, "Supplements");
        // Only one edition carries the Supplement term, so the filter lists just that edition.
        assertEquals(Arrays.asList(StandinApp.edition("2015-06-02")), picker.docPicker().documents());

        tab(bar, "Sport");
        assertEquals(0, picker.docPicker().documents().size());
        // No edition carries the Sport edition term, so the generic empty-filter message shows.
        assertShown(picker, "No issues match this filter.");

        // Downloaded while the Sport tab is shown; switching to Downloaded must then list it.
        app.download(StandinApp.edition("2015-06-06"));
        tab(bar, "Downloaded");
        assertEquals(Arrays.asList(StandinApp.edition("2015-06-06")), picker.docPicker().documents());

        tab(bar, "All");
        // All brings back every edition of the feed, eight here.
        assertEquals(8, picker.docPicker().documents().size());
    }

    @Test
    public void downloadShowsProgressOnTheCoverThenRead() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        Document saturday = StandinApp.edition("2015-06-06");
        View cover = StandinApp.cover(picker, saturday);
        assertEquals("Free", status(cover));
        // The cover view tagged 5 is checked each time the state changes, so the watch notes
        // whether it was visible at state 3.
        StateWatch watch = new StateWatch(saturday, () -> cover.findViewWithTag(5).getVisibility() == View.VISIBLE);

        open(picker, saturday);
        actionButton("Download").performClick();
        // Allows up to 30 s for the download to reach state 5.
        assertTrue(app.host.runUntil(30, () -> saturday.state() == 5));

        assertTrue("progress shown on the cover while downloading", watch.sawWhileDownloading);
        // Once the download ends, the same view is gone and the badge reads Read.
        assertEquals(View.GONE, cover.findViewWithTag(5).getVisibility());
        assertEquals("Read", status(cover));
        assertTrue(saturday.dataSource().numberOfPages() > 0);
    }

    @Test
    public void updateIsOfferedWhenTheFeedHasANewerVersion() throws Exception {
        // Works on a copy because the test rewrites the feed and an appcache file.
        File content = StandinApp.contentCopy(temp.newFolder());
        app = new StandinApp(null, content);
        app.picker();
        Document sunday = StandinApp.edition("2015-06-07");
        app.download(sunday);

        URL remote = new URL(new URL(StandinApp.SAMPLE_FEED), "editions/atom/images/bridge.png");
        // Maps the image's remote URL to its file in the edition's cache, so the file's removal
        // can be checked later.
        File image = new File(sunday.cache().cacheURLForURL(remote).toURI());
        assertTrue(image.isFile());

        // The publisher updates the edition, its bridge page no longer needing the image; the app
        // is started again and reads the feed.
        File feed = new File(content, "feed.xml");
        // Moves the edition's updated time later and keeps its issued date; the regex allows
        // whitespace between the two elements.
        StandinApp.edit(feed, "<updated>2015-06-07T05:00:00Z</updated>\\s*<dcterms:issued>2015-06-07",
                "<updated>2015-06-08T09:00:00Z</updated><dcterms:issued>2015-06-07");
        // Sets the edited feed's modification time a minute ahead of now.
        feed.setLastModified(System.currentTimeMillis() + 60000);
        // Removes the image from the edition's manifest, so the updated edition no longer
        // references it.
        StandinApp.edit(new File(content, "editions/atom/bridge.appcache"), "images/bridge.png\n", "");
        DocumentPickerViewController picker = app.restart().waitFor(DocumentPickerViewController.class);
        Document updated = StandinApp.edition("2015-06-07");
        // The restarted app must see the newer version, moving the edition to state 1 and its
        // badge to Updated.
        assertTrue(app.host.runUntil(10, () -> updated.state() == 1));
        assertEquals("Updated", status(StandinApp.cover(picker, updated)));

        open(picker, updated);
        // The check always holds, so the watch only records whether the update passed through
        // state 3.
        StateWatch watch = new StateWatch(updated, () -> true);
        actionButton("Update").performClick();
        assertTrue(app.host.runUntil(30, () -> updated.state() == 5));
        assertTrue("downloaded again", watch.sawWhileDownloading);
        assertNull(actionButton("Update"));
        // The image dropped from the manifest must be deleted from the cache after the update.
        assertTrue("the dropped image is collected", app.host.runUntil(10, () -> !image.exists()));
        app.host.run(1);
        // Picker and synopsis only; opening a screen a second time would make three.
        assertEquals("no screen opened twice", 2, app.host.screens().size());
    }

    @Test
    public void aDraftEditionIsMarkedDraft() throws Exception {
        File content = StandinApp.contentCopy(temp.newFolder());
        // Inserts an app:control draft flag right after one entry's id, leaving the other entries
        // as they were.
        StandinApp.edit(new File(content, "feed.xml"), "<id>urn:millbrook-courier:2015-06-06</id>",
                "<id>urn:millbrook-courier:2015-06-06</id><app:control xmlns:app=\"http://www.w3.org/2007/app\"><app:draft>yes</app:draft></app:control>");
        app = new StandinApp(null, content);
        DocumentPickerViewController picker = app.picker();
        assertEquals("Draft", status(StandinApp.cover(picker, StandinApp.edition("2015-06-06"))));
        // A neighbouring edition keeps its Free badge, so only the marked entry changed.
        assertEquals("Free", status(StandinApp.cover(picker, StandinApp.edition("2015-06-05"))));
    }

    @Test
    public void archiveClearsTheContentAfterItsConfirmation() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        Document saturday = StandinApp.edition("2015-06-06");
        app.download(saturday);
        // Taken before archiving so the same folder can be checked afterwards.
        File contentDir = new File(saturday.issue().contentURL().getPath());
        assertTrue(files(contentDir) > 0);

        open(picker, saturday);
        actionButton("Archive").performClick();
        app.host.run(0.5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Archive this issue?", shadowOf(confirm).getTitle().toString());
        // Nothing happens until the dialog is confirmed; the edition stays in state 5.
        assertEquals(5, saturday.state());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming returns the edition to state 0, deletes its files and clears its data source.
        assertTrue(app.host.runUntil(15, () -> saturday.state() == 0));
        assertEquals("content files left", 0, files(contentDir));
        assertNull(saturday.dataSource());
        app.host.run(0.5);
        // After a short run the synopsis offers Download again.
        assertNotNull(actionButton("Download"));
        app.host.back();
        assertEquals("Free", status(StandinApp.cover(picker, saturday)));
    }

    @Test
    public void previewDownloadsThePaidEditionsSample() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        Document monday = StandinApp.edition("2015-06-01");
        // The paid edition's badge reads Preview, not Free.
        assertEquals("Preview", status(StandinApp.cover(picker, monday)));

        open(picker, monday);
        actionButton("Preview").performClick();
        assertTrue(app.host.runUntil(30, () -> monday.state() == 5));
        // The preview holds only one page; the edition stays unpurchased and still requires
        // authorisation.
        assertEquals("the one-page sample", 1, monday.dataSource().numberOfPages());
        assertFalse(monday.isPurchased());
        assertTrue("still requires authorisation", monday.requiresAuthorisation());
    }

    @Test
    public void buyAndSubscribeAreAnsweredUnpaidByTheStore() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        Document monday = StandinApp.edition("2015-06-01");
        open(picker, monday);

        StateWatch watch = new StateWatch(monday, () -> true);
        actionButton("Buy").performClick();
        // The store answers unpaid: the edition passes through state 2 and settles back at 0, so
        // Buy remains.
        assertTrue(app.host.runUntil(10, () -> monday.state() == 0 && watch.states.contains(2)));
        assertFalse(monday.isPurchased());
        assertNotNull(actionButton("Buy"));

        // With no recorded purchase the subscription also fails and the button stays.
        actionButton("Subscribe").performClick();
        app.host.run(1);
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        assertNotNull(actionButton("Subscribe"));

        // Once the store completes the subscription, the button is gone.
        StoreBilling.recordPurchaseForTest("sentinel.subscription.monthly");
        // With the monthly product recorded as bought, the same press succeeds and the button
        // disappears.
        actionButton("Subscribe").performClick();
        app.host.run(1);
        assertNull(actionButton("Subscribe"));
    }

    @Test
    public void heroPromoShowsItsImageAndPressingItFollowsItsLink() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        PromoSlot hero = picker.docPicker().heroPromo();
        assertNotNull(hero);
        // Waits up to 10 s for the promo's image to arrive as a bitmap.
        assertTrue(app.host.runUntil(10, () -> StandinApp.find(hero, ImageView.class).getDrawable() instanceof BitmapDrawable));

        // Its link is pugpig://subscribe: the store's subscription flow, completed here.
        StoreBilling.recordPurchaseForTest("sentinel.subscription.monthly");
        hero.performClick();
        app.host.run(1);
        assertTrue(PPPurchasesManager.sharedManager().isSubscriber());
        // Once the user subscribes, the picker drops the hero promo.
        assertNull("a subscriber is not offered the subscription", picker.docPicker().heroPromo());
    }

    @Test
    public void aOnePageManifestEditionOpensInTheInAppBrowser() throws Exception {
        app = new StandinApp();
        DocumentPickerViewController picker = app.picker();
        Document notice = StandinApp.edition("2015-05-31");
        open(picker, notice);
        actionButton("Download").performClick();
        assertTrue(app.host.runUntil(30, () -> notice.state() == 5));
        app.host.run(2);
        // Picker, synopsis and one browser: once the download ends, the synopsis opens the browser
        // a single time.
        assertEquals("one browser", 3, app.host.screens().size());
        assertShowsPage(app.waitFor(BrowserViewController.class), notice);
        app.host.back();
        // Back from the browser returns to the synopsis, not the picker.
        assertTrue("back to the synopsis", app.host.top() instanceof DocumentViewController);

        app.host.back();
        StandinApp.cover(picker, notice).performClick();
        app.host.run(2);
        // For the downloaded edition, tapping its cover opens the browser straight from the
        // picker, so there are two screens.
        assertEquals("one browser again", 2, app.host.screens().size());
        assertShowsPage(app.waitFor(BrowserViewController.class), notice);
    }

    @Test
    public void aLoginPromoOpensItsProvidersSignInPage() throws Exception {
        File content = StandinApp.contentCopy(temp.newFolder());
        // Rewrites the promo link to a login link naming a provider, so pressing the promo opens
        // that provider's sign-in page.
        StandinApp.edit(new File(content, "promos.json"), "pugpig://subscribe", "pugpig://login?Sentinel%20Subscribers");
        app = new StandinApp(null, content);
        app.picker().docPicker().heroPromo().performClick();
        app.waitFor(DetailActivity.class);
    }

    // ----- helpers -----

    private void tab(ViewGroup bar, String name) {
        // Clicks the tab with this exact text, then runs the host a second so the picker's list
        // can update.
        StandinApp.withText(bar, TextView.class, name).performClick();
        app.host.run(1);
    }

    private void assertShown(DocumentPickerViewController picker, String message) {
        // Passes only if a TextView with exactly this text is under the picker's list.
        assertNotNull(message, StandinApp.withText(picker.docPicker(), TextView.class, message));
    }

    /** The browser shows the one-page edition's page. */
    private static void assertShowsPage(BrowserViewController browser, Document doc) {
        // Compares the edition's first page URL with the URL last loaded by the web view found in
        // the browser's decor view.
        assertEquals(doc.dataSource().urlForPageNumber(0).toString(),
                shadowOf(StandinApp.find(browser.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl());
    }

    /** The status badge on the cover. */
    private static String status(View cover) {
        // The cover's badge is the TextView tagged 7.
        return ((TextView) cover.findViewWithTag(7)).getText().toString();
    }

    /** Taps the edition's cover; the edition's synopsis opens. */
    private void open(DocumentPickerViewController picker, Document doc) {
        StandinApp.cover(picker, doc).performClick();
        // Waits for the synopsis so callers can look up its actions right away.
        app.waitFor(DocumentViewController.class);
    }

    /** The shown button with the title in the synopsis's actions, or null. */
    private Button actionButton(String title) {
        // Searches the top screen's whole window and uses the first actions view; returns null if
        // none is found or if it lacks the title.
        List<PPDocumentActionsView> actions = AppHost.all(app.host.top().getWindow().getDecorView(), PPDocumentActionsView.class);
        return actions.isEmpty() ? null : StandinApp.withText(actions.get(0), Button.class, title);
    }

    private static long files(File dir) throws Exception {
        // A folder that does not exist counts as zero rather than letting Files.walk throw.
        if (!dir.exists()) {
            return 0;
        }
        try (Stream<Path> all = Files.walk(dir.toPath())) {
            // Counts regular files at any depth and ignores directories.
            return all.filter(Files::isRegularFile).count();
        }
    }

    /** Watches an edition's states; notes whether the check held while it was downloading. */
    static final class StateWatch {
        /**
         * Every reported state in arrival order, repeats included.
         */
        final List<Integer> states = new ArrayList<>();
        boolean sawWhileDownloading;
        private final java.util.function.BooleanSupplier check;

        StateWatch(Document doc, java.util.function.BooleanSupplier check) {
            this.check = check;
            // Registers for the state key; each change is delivered to observeValueForKeyPath
            // below.
            doc.addObserver(this, "state", 0, null);
        }

        @SuppressWarnings("unused")
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            // Reads the state from the document itself rather than from the change dictionary.
            int state = ((Document) object).state();
            states.add(state);
            // The check runs only when state 3 is reported, so it sees the views at that moment.
            if (state == 3 && check.getAsBoolean()) {
                sawWhileDownloading = true;
            }
        }
    }
}
