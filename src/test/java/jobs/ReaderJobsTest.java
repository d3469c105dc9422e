/*
 * Exercises reader features on the sample edition from the user's side. These are search and its
 * result list, sharing through the system chooser, the scrapbook, and the paywall with sign-in.
 * They also cover searching a downloaded manifest edition, web settings for page scripts, and the
 * paywall title's layout. Each test starts with a fresh StandinApp and a reader already open on
 * the Atom edition, and stop ends the app. Tests act through taps, menu choices and simulated page
 * navigations, let the host run, then read state, often through the reflective helpers field and
 * call.
 */
package jobs;

import static host.StandinApp.call;
import static host.StandinApp.field;
import static host.StandinApp.pageView;
import static host.StandinApp.pages;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Point;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.RespondingWebView;
import host.StandinApp;

/** The reader's jobs on the Atom sample edition, opened from its cover in the picker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderJobsTest {

    /**
     * Titles of the first and third pages, matched against search rows and shared text.
     */
    private static final String BRIDGE = "Mill Lane bridge reopens after repairs";
    private static final String FESTIVAL = "Summer festival programme announced";

    private StandinApp app;
    private DocumentViewController reader;

    @Before
    public void start() throws Exception {
        app = new StandinApp();
        reader = app.open(StandinApp.ATOM_EDITION);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void searchListsThePagesWithTheTermAndGoesToTheChosenOne() {
        // The term occurs on two pages, listed as pages 0 and 2, so the row at position 1 leads to
        // page 2.
        ListView results = app.search(reader, "Ann Whitfield");

        assertEquals(2, results.getAdapter().getCount());
        assertTrue(row(results, 0).contains(BRIDGE));
        assertTrue(row(results, 1).contains(FESTIVAL));
        // Clicking the second row and running the host moves the reader to that row's page.
        results.performItemClick(null, 1, 1);
        app.host.run(1);
        assertEquals(2, pages(reader).pageNumber());

        // A term of only spaces yields a single placeholder row rather than an empty list, and
        // leaves the current page where it was.
        results = app.search(reader, "  ");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("No search results found", row(results, 0));
        assertEquals(2, pages(reader).pageNumber());
    }

    @Test
    public void shareOffersTheInstalledAppsWithThePagesTitleUrlAndSummaryOrItsText() {
        // Registers two fake apps with the shadow package manager, one taking mail and one plain
        // text, so the chooser has two targets.
        installApp("com.example.mail", "message/rfc822");
        installApp("com.twitter.android", "text/plain");

        List<Intent> offered = share();
        // One intent comes from EXTRA_INTENT and one from the initial intents, in the order share
        // collects them.
        assertEquals(2, offered.size());
        String url = "https://news.example.com/millbrook/mill-lane-bridge";
        Intent mail = offered.get(0);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals(BRIDGE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is the page summary, a blank line and a Read more line with the share URL;
        // the plain-text target gets only the title, a dash and the URL.
        assertEquals("The Mill Lane bridge over the River Brook reopened to traffic on Saturday after eleven weeks "
                + "of repairs to its stone arches.\n\nRead more: " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent tweet = offered.get(1);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(BRIDGE + " - " + url, tweet.getStringExtra(Intent.EXTRA_TEXT));

        // A page without a share URL: the mail carries the page's text, the tweet its title; one
        // shared as a screenshot attaches the page's snapshot. Robolectric's web views have no
        // size, so no snapshot is taken here: it is stored as the page control stores it.
        pages(reader).setPageNumber(2);
        app.host.run(1);
        pages(reader).paneManager().setSnapshotForPaneNumber(Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888), 2, 2);
        offered = share();
        // The attached stream shows the stored snapshot reached the mail intent.
        assertNotNull(offered.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        String body = offered.get(0).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Brass bands, a duck race and an open-air cinema headline"));
        assertTrue(body, body.contains("Tickets for the cinema evening go on sale"));
        assertFalse("markup is not sent", body.contains("<"));
        assertEquals(FESTIVAL, offered.get(1).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPageAddedToTheScrapbookIsFoundOpenedAndRemovedThere() {
        app.tapIcon(toolbar(reader), "Save to scrapbook");
        app.choose("Add to scrapbook");
        // Counted through the delegate's scrapbook data source, since no scrapbook screen is open
        // yet.
        assertEquals(1, app.delegate().scrapbook().dataSource().numberOfPages());

        app.tapIcon(toolbar(reader), "Save to scrapbook");
        app.choose("Go to scrapbook");
        assertTrue(app.host.top() instanceof ScrapbookingViewController);
        ScrapbookingViewController scrapbook = (ScrapbookingViewController) app.host.top();
        PPPagedDocControl saved = pages(scrapbook);
        assertEquals(1, saved.numberOfPages());
        // The scrapbook opens on its thumbnail view, not on a full page.
        assertFalse(saved.isFullPageMode());

        // thumbnailControl is reached through a reflective call, so a rename breaks this test only
        // at run time.
        PagedDocThumbnailControl thumbs = (PagedDocThumbnailControl) call(saved, "thumbnailControl");
        // Tapping the centre of thumb 0 once switches the scrapbook to full page mode on the saved
        // page.
        Point centre = thumbs.centerForThumbNumber(0, thumbs);
        app.tap(thumbs, centre.x, centre.y, 1);
        assertTrue(saved.isFullPageMode());
        assertTrue(saved.dataSource().urlForPageNumber(saved.pageNumber()).toString().endsWith("/bridge.html"));

        app.tapIcon(toolbar(scrapbook), "Save to scrapbook");
        app.choose("Remove from scrapbook");
        // Removing from the scrapbook screen empties both the stored data source and the open
        // paged control.
        assertEquals(0, app.delegate().scrapbook().dataSource().numberOfPages());
        assertEquals(0, saved.numberOfPages());
    }

    @Test
    public void aProtectedPageShowsThePaywallUntilAListedUserSignsInThroughLogin() {
        // A page navigation to this command URL makes the reader run the named callback with the
        // signed-in user, null when nobody is signed in.
        String getUserInfo = "pugpig://getUserInfo?callback=showUser&scheme=http://schema.pugpig.com/user";
        app.pageNavigates(reader, getUserInfo);
        assertEquals("showUser(null)", shadowOf(pageView(reader)).getLastEvaluatedJavascript());
        pages(reader).setPageNumber(1);
        // Two host runs let the page change and the paywall appear before _paywall is read.
        app.host.run(2);
        View paywall = (View) field(reader, "_paywall");
        assertEquals(View.VISIBLE, paywall.getVisibility());
        assertTrue(AppHost.texts(paywall).containsAll(List.of("Subscribe", "Login", "Buy")));

        // Tapping Login opens the detail screen with the sign-in form, and waitFor waits until it
        // is on top.
        StandinApp.withText(paywall, Button.class, "Login").performClick();
        app.waitFor(DetailActivity.class);
        View page = app.host.top().getWindow().getDecorView();
        ((EditText) page.findViewById(R.id.userID)).setText("alice");
        ((EditText) page.findViewById(R.id.password)).setText("wonderland");
        page.findViewById(R.id.loginButton).performClick();
        // Signed in, the app goes back to the picker, from where the edition is opened again.
        DocumentPickerViewController picker = app.waitFor(DocumentPickerViewController.class);
        reader = app.reopen(picker, StandinApp.edition("2015-06-07"));

        // The reopened reader lands on page 1 again, and for the signed-in user the paywall stays
        // hidden.
        assertEquals(1, pages(reader).pageNumber());
        assertEquals(View.GONE, ((View) field(reader, "_paywall")).getVisibility());
        app.pageNavigates(reader, getUserInfo);
        // The callback now gets the user name as a quoted JavaScript string.
        assertEquals("showUser(\"alice\")", shadowOf(pageView(reader)).getLastEvaluatedJavascript());
    }

    @Test
    public void aManifestEditionsPagesAreSearchedWithTheirTitles() {
        // Two backs leave the reader and show the picker, from which the downloaded edition is
        // reopened.
        app.host.back();
        app.host.back();
        Document friday = StandinApp.edition("2015-06-05");
        // The manifest edition is downloaded before it is opened; its search rows then start with
        // the page's title.
        app.download(friday);
        reader = app.reopen((DocumentPickerViewController) app.host.top(), friday);
        assertTrue(row(app.search(reader, "hosepipe"), 0).startsWith("Dry week ahead, says weather station"));
    }

    // ----- helpers -----

    private static String row(ListView list, int position) {
        // Builds the row view afresh from the adapter and joins every text it shows with spaces.
        return String.join(" ", AppHost.texts(list.getAdapter().getView(position, null, list)));
    }

    /** Taps Share; returns the intents the system's chooser offers, in order. */
    private List<Intent> share() {
        app.tapIcon(toolbar(reader), "Share");
        // The last intent the host saw leave the app is taken to be the chooser.
        Intent chooser = app.host.outside().get(app.host.outside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> offered = new ArrayList<>();
        // The main target comes first, then the initial intents in their array order.
        offered.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) p);
        }
        return offered;
    }

    private void installApp(String packageName, String type) {
        // Each fake app has one share activity named after its package.
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME types here are fixed literals, so a malformed one is a test error and
            // surfaces as an assertion failure.
            throw new AssertionError(e);
        }
        // The activity is added first so the filter that follows is attached to a known activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    @Test
    public void pageScriptsGetNoAccessToOtherFilesOrOrigins() {
        // Both settings must be off, so scripts in a local page can read neither other files nor
        // other origins.
        WebSettings settings = pageView(reader).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void aPaywallTitleSetAfterItsLayoutGetsAFrameForTheNewText() {
        // Page 1 is protected, so after three runs its paywall is shown and laid out.
        pages(reader).setPageNumber(1);
        app.host.run(3);
        PaywallView paywall = (PaywallView) field(reader, "_paywall");
        View title = (View) field(paywall, "_titleLabel");
        paywall.setTitle("Closed");
        app.host.run(1);
        int width = title.getWidth();

        // A further layout after the title change must leave the label at the width it took for
        // the new text.
        paywall.layoutSubviews();
        app.host.run(1);
        assertEquals(title.getWidth(), width);
    }
}
