package jobs;

import static jobs.ReaderFixture.call;
import static jobs.ReaderFixture.field;
import static jobs.ReaderFixture.pageView;
import static jobs.ReaderFixture.pages;
import static jobs.ReaderFixture.toolbar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.ScrapbookingViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.SearchControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.RespondingWebView;

/** The reader's jobs on the Atom sample edition, from the picker through AppDelegate.openDocument. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderJobsTest {

    private static final String BRIDGE = "Mill Lane bridge reopens after repairs";
    private static final String FESTIVAL = "Summer festival programme announced";

    private ReaderFixture app;
    private DocumentViewController reader;

    @Before
    public void start() throws Exception {
        app = new ReaderFixture();
        reader = app.open(ReaderFixture.ATOM_EDITION);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void searchListsThePagesWithTheTermAndGoesToTheChosenOne() {
        app.tapIcon(toolbar(reader), "Search");
        SearchControl search = (SearchControl) call(reader, "searchControl");
        ListView results = search("Ann Whitfield", search);

        assertEquals(2, results.getAdapter().getCount());
        assertTrue(row(results, 0).contains(BRIDGE));
        assertTrue(row(results, 1).contains(FESTIVAL));
        results.performItemClick(null, 1, 1);
        app.host.run(1);
        assertEquals(2, pages(reader).pageNumber());

        app.tapIcon(toolbar(reader), "Search");
        results = search("  ", search);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("No search results found", row(results, 0));
        assertEquals(2, pages(reader).pageNumber());
    }

    @Test
    public void pageCommandsReachTheBridgeAndAnalyticsAndGetUserInfoAnswersTheSignedInUser() throws Exception {
        List<String> bridged = new ArrayList<>();
        java.lang.reflect.Field shared = JavascriptBridge.class.getDeclaredField("sharedBridge");
        shared.setAccessible(true);
        shared.set(null, new JavascriptBridge() {
            @Override
            public void didExecuteCommand(PagedDocControl docControl, URL url) {
                bridged.add(url.toString());
            }
        });
        List<String> tracked = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<KGAnalytics> services = (List<KGAnalytics>) field(PPAnalyticsManager.sharedInstance(), "_services");
        services.add((KGAnalytics) Proxy.newProxyInstance(KGAnalytics.class.getClassLoader(), new Class<?>[] {KGAnalytics.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("trackCustomHTMLInteraction")) {
                        tracked.add((String) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));

        try {
            app.pageNavigates(reader, "pugpig://trackAnalyticsEvent?category=video&action=play");
            app.pageNavigates(reader, "pugpig://gallery/next");
        } finally {
            shared.set(null, null);
        }
        app.pageNavigates(reader, "pugpig://getUserInfo?callback=showUser&scheme=http://schema.pugpig.com/user");
        assertEquals("showUser(null)", shadowOf(pageView(reader)).getLastEvaluatedJavascript());

        app.delegate().showAccount(0);
        assertTrue(app.host.runUntil(5, () -> app.host.top() instanceof DetailActivity));
        signIn("alice", "wonderland");
        app.pageNavigates(reader, "pugpig://getUserInfo?callback=showUser&scheme=http://schema.pugpig.com/user");

        assertEquals("showUser(\"alice\")", shadowOf(pageView(reader)).getLastEvaluatedJavascript());
        assertEquals(List.of("category=video&action=play"), tracked);
        assertEquals(List.of("pugpig://gallery/next"), bridged);
    }

    @Test
    public void shareOffersTheInstalledAppsWithThePagesTitleUrlAndSummary() {
        installApp("com.example.mail", "message/rfc822");
        installApp("com.twitter.android", "text/plain");

        app.tapIcon(toolbar(reader), "Share");

        Intent chooser = app.host.outside().get(app.host.outside().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> offered = new ArrayList<>();
        offered.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            offered.add((Intent) p);
        }
        assertEquals(2, offered.size());
        String url = "https://news.example.com/millbrook/mill-lane-bridge";
        Intent mail = offered.get(0);
        assertEquals("com.example.mail", mail.getPackage());
        assertEquals(BRIDGE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The Mill Lane bridge over the River Brook reopened to traffic on Saturday after eleven weeks "
                + "of repairs to its stone arches.\n\nRead more: " + url, mail.getStringExtra(Intent.EXTRA_TEXT));
        Intent tweet = offered.get(1);
        assertEquals("com.twitter.android", tweet.getPackage());
        assertEquals(BRIDGE + " - " + url, tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPageAddedToTheScrapbookIsFoundOpenedAndRemovedThere() {
        app.tapIcon(toolbar(reader), "Save to scrapbook");
        app.choose("Add to scrapbook");
        assertEquals(1, app.delegate().scrapbook().dataSource().numberOfPages());

        app.tapIcon(toolbar(reader), "Save to scrapbook");
        app.choose("Go to scrapbook");
        assertTrue(app.host.top() instanceof ScrapbookingViewController);
        ScrapbookingViewController scrapbook = (ScrapbookingViewController) app.host.top();
        PPPagedDocControl saved = (PPPagedDocControl) call(scrapbook, "pageControl");
        assertEquals(1, saved.numberOfPages());
        assertFalse(saved.isFullPageMode());

        PagedDocThumbnailControl thumbs = (PagedDocThumbnailControl) call(saved, "thumbnailControl");
        Point centre = thumbs.centerForThumbNumber(0, thumbs);
        app.tap(thumbs, centre.x, centre.y);
        assertTrue(saved.isFullPageMode());
        assertTrue(saved.dataSource().urlForPageNumber(saved.pageNumber()).toString().endsWith("/bridge.html"));

        app.tapIcon((com.altero.pugpig.ui.PPToolbar) call(scrapbook, "toolbar"), "Save to scrapbook");
        app.choose("Remove from scrapbook");
        assertEquals(0, app.delegate().scrapbook().dataSource().numberOfPages());
        assertEquals(0, saved.numberOfPages());
    }

    @Test
    public void aProtectedPageShowsThePaywallUntilAListedUserSignsInThroughLogin() {
        pages(reader).setPageNumber(1);
        app.host.run(2);
        View paywall = (View) field(reader, "_paywall");
        assertEquals(View.VISIBLE, paywall.getVisibility());
        assertTrue(AppHost.texts(paywall).containsAll(List.of("Subscribe", "Login", "Buy")));

        for (View button : paywall.getTouchables()) {
            if (button instanceof Button && "Login".contentEquals(((Button) button).getText())) {
                button.performClick();
            }
        }
        assertTrue(app.host.runUntil(5, () -> app.host.top() instanceof DetailActivity));
        signIn("alice", "wonderland");

        assertEquals(1, pages(reader).pageNumber());
        assertEquals(View.GONE, ((View) field(reader, "_paywall")).getVisibility());
    }

    // ----- helpers -----

    private ListView search(String term, SearchControl search) {
        EditText bar = (EditText) field(search, "searchBar");
        bar.setText(term);
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.host.run(0.5);
        return (ListView) field(search, "resultView");
    }

    private static String row(ListView list, int position) {
        return String.join(" ", AppHost.texts(list.getAdapter().getView(position, null, list)));
    }

    private void installApp(String packageName, String type) {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /**
     * Signs in on the account page shown; the app then goes back to the picker, from where the
     * edition is opened again.
     */
    private void signIn(String user, String password) {
        View page = app.host.top().getWindow().getDecorView();
        ((EditText) page.findViewById(R.id.userID)).setText(user);
        ((EditText) page.findViewById(R.id.password)).setText(password);
        page.findViewById(R.id.loginButton).performClick();
        assertTrue(app.host.runUntil(10, () -> app.host.top() instanceof DocumentPickerViewController));
        reader = app.reopen(DocumentManager.sharedManager().documentWithUuid(ReaderFixture.ATOM_EDITION));
    }

    @Test
    public void aManifestEditionsPagesAreSearchedWithTheirTitles() {
        Document friday = DocumentManager.sharedManager().documentWithUuid("urn:millbrook-courier:2015-06-05");
        friday.authoriseAndDownload();
        assertTrue(app.host.runUntil(30, () -> friday.state() == 5));
        reader = app.reopen(friday);
        app.tapIcon(toolbar(reader), "Search");
        assertTrue(row(search("hosepipe", (SearchControl) call(reader, "searchControl")), 0).startsWith("Dry week ahead, says weather station"));
    }

    @Test
    public void aPageSharedAsAScreenshotAttachesItsSnapshot() {
        installApp("com.example.mail", "message/rfc822");
        pages(reader).setPageNumber(2);
        app.host.run(1);
        // Robolectric's web views have no size, so no snapshot is taken here: it is stored as the page control stores it.
        pages(reader).paneManager().setSnapshotForPaneNumber(Bitmap.createBitmap(32, 47, Bitmap.Config.ARGB_8888), 2, 2);
        app.tapIcon(toolbar(reader), "Share");
        Intent mail = app.host.outside().get(app.host.outside().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
