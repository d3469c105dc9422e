/*
 * Tests promo loading end to end. Each test writes a feed and a promos file into a temporary
 * folder and serves them from a local ContentServer. It then fetches the feed through StandinApp
 * and polls the shared PromoSlotsManager until the links for a placement match. Every test starts
 * and ends with a fresh process, and the manager is loaded in setUp, so no promos carry over
 * between tests. Robolectric qualifiers set the device class, and the device class decides which
 * platforms' promos are kept.
 */
package com.altero.pugpig.promoslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.app.Application;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;
import host.StandinApp;
import standin.ContentServer;

/**
 * Promo slots as the app loads them: PromoSlotsManager started with the app, then every feed
 * fetch (OPDSChangedNotification) follows the feed's promos link to the content server.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoSlotsManagerTest {

    /**
     * Four promos: three on the hero placement with one platform each, and one banner with no
     * platforms. Each device class therefore keeps a different hero promo, while the banner shows
     * everywhere.
     */
    private static final String PROMOS = "{"
            + promo("phone", "[\"ios-phone\"]", "hero", "subscription", "pugpig://subscribe")
            + "," + promo("tablet", "[\"ios-tablet\"]", "hero", "freeissue", "pugpig://download")
            + "," + promo("anywhere", null, "banner", "other", "http://127.0.0.1:8765/offers.html")
            + "," + promo("other", "[\"android\"]", "hero", "other", "pugpig://login")
            + "}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the app's pending work; fetchFeedAndWait advances it with runUntil and the tap test
     * with run.
     */
    private final AppHost host = new AppHost();
    /**
     * Set by serve and stopped in tearDown; it stays null in a test that never serves.
     */
    private ContentServer server;

    /** A promo of the promos file; a null platforms, type or link is left out. */
    private static String promo(String name, String platforms, String placement, String type, String link) {
        // Each optional field carries its own trailing comma, and placement is always written
        // after the optional fields, so the object stays valid JSON whichever fields are left out.
        // For example, promo("plain", null, "hero", null, null) yields only placement, spacing,
        // layout and images.
        return "\"" + name + "\": {" + (platforms == null ? "" : "\"platforms\": " + platforms + ",")
                + (type == null ? "" : "\"promo_type\": \"" + type + "\",") + (link == null ? "" : "\"link\": \"" + link + "\",")
                + "\"placement\": \"" + placement + "\", \"spacing\": \"2\", \"layout\": \"600x200\","
                + "\"images\": [{\"url\": \"http://127.0.0.1:8765/promos/hero.png\", \"dimensions\": \"600x200\"}]}";
    }

    /**
     * The dcterms namespace is declared here so that promosLink can add a modified attribute.
     * Passing an empty string instead of a link gives a feed with no promos link.
     */
    private static String feed(String promosLink) {
        return "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
                + "<id>urn:test</id><title>Test</title><updated>2015-06-07T05:00:00Z</updated>" + promosLink + "</feed>";
    }

    /**
     * The relative href resolves against the served feed URL, so the manager fetches promos.json
     * from the same folder. A null date leaves the modified attribute out.
     */
    private static String promosLink(String modified) {
        return "<link rel=\"http://type.pugpig.com/things/promos\" type=\"application/json\" href=\"promos.json\""
                + (modified == null ? "" : " dcterms:modified=\"" + modified + "\"") + "/>";
    }

    @Before
    public void setUp() {
        // Starts from a fresh process so that the manager and app state from an earlier test are
        // gone before the app is initialised.
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        PromoSlotsManager.load(); // as the app delegate does before its first feed fetch
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Resets again so that a loaded manager does not leak into the next test class.
        StandinApp.newProcess();
    }

    private URL serve(File folder) throws Exception {
        // Asks for port 0 and builds the feed URL from the port the server reports, so no fixed
        // port is needed.
        server = ContentServer.start(0, folder);
        return new URL("http://127.0.0.1:" + server.port() + "/feed.xml");
    }

    /** A folder for the content server with the given feed and promos file. */
    private File content(String feed, String promos) throws Exception {
        File folder = tmp.newFolder();
        write(new File(folder, "feed.xml"), feed);
        write(new File(folder, "promos.json"), promos);
        return folder;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Fetches the feed as the app does and runs until the promos for the placement are as expected. */
    private List<String> fetchFeedAndWait(URL feed, String placement, final List<String> expected) {
        StandinApp.fetchFeed(host, feed, false);
        // Compares string forms, so a null expectation matches a placement with no promos (both
        // print null). A list holding a null link also matches the list holding the string "null"
        // that links builds. If the condition never holds, the run stops at its limit and the
        // caller's assertion reports the actual links.
        host.runUntil(10, () -> String.valueOf(expected).equals(String.valueOf(links(placement))));
        return links(placement);
    }

    /**
     * Returns null when the manager has no promos for the placement at all. Otherwise it returns
     * the links in order, and String.valueOf turns a missing link into the string "null".
     */
    private static List<String> links(String placement) {
        ArrayList<PromoSlot> promos = PromoSlotsManager.sharedInstance().promosWithPlacement(placement);
        if (promos == null) {
            return null;
        }
        List<String> links = new ArrayList<String>();
        for (PromoSlot p : promos) {
            links.add(String.valueOf(p.link()));
        }
        return links;
    }

    @Test
    public void onAPhoneOnlyPhonePromosOfThePlacementAreShown() throws Exception {
        // On the default phone configuration, only the ios-phone hero promo passes the platform
        // filter.
        URL feed = serve(content(feed(promosLink("2015-06-01T00:00:00Z")), PROMOS));
        List<String> expected = Arrays.asList("pugpig://subscribe");

        assertEquals(expected, fetchFeedAndWait(feed, "hero", expected));
        assertEquals("no platforms: every device", Arrays.asList("http://127.0.0.1:8765/offers.html"), links("banner"));
        // A placement that no promo uses gives an empty list, not null; null comes only from a
        // feed with no promos link.
        assertEquals(Arrays.asList(), links("inline"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletOnlyTabletPromosOfThePlacementAreShown() throws Exception {
        // The sw600dp qualifier makes the device a tablet, so the ios-tablet promo becomes the
        // hero one, and its freeissue type maps to FreeIssue.
        URL feed = serve(content(feed(promosLink("2015-06-01T00:00:00Z")), PROMOS));
        List<String> expected = Arrays.asList("pugpig://download");

        assertEquals(expected, fetchFeedAndWait(feed, "hero", expected));
        assertEquals(PromoSlotTypes.FreeIssue, PromoSlotsManager.sharedInstance().promosWithPlacement("hero").get(0).type());
    }

    @Test
    public void promosAreFetchedAgainWhenTheFeedSaysTheyChangedAndClearedWhenItNoLongerLinksThem() throws Exception {
        File folder = content(feed(promosLink("2015-06-01T00:00:00Z")), PROMOS);
        URL feed = serve(folder);
        fetchFeedAndWait(feed, "hero", Arrays.asList("pugpig://subscribe"));

        // Changing only the file, while the feed's modified date stays the same, must not cause a
        // refetch. The wait below is given the new link so that it runs to its limit and gives a
        // refetch every chance before the assertion.
        String changed = PROMOS.replace("pugpig://subscribe", "pugpig://subscribe?offer=summer");
        write(new File(folder, "promos.json"), changed);
        assertEquals("same date: the cached promos stay", Arrays.asList("pugpig://subscribe"),
                fetchFeedAndWait(feed, "hero", Arrays.asList("pugpig://subscribe?offer=summer")));

        // A later modified date on the link makes the manager fetch the promos again.
        write(new File(folder, "feed.xml"), feed(promosLink("2015-06-20T00:00:00Z")));
        List<String> summer = Arrays.asList("pugpig://subscribe?offer=summer");
        assertEquals(summer, fetchFeedAndWait(feed, "hero", summer));

        // A feed that stops dating the promos link has them fetched again.
        write(new File(folder, "promos.json"), changed.replace("offer=summer", "offer=autumn"));
        write(new File(folder, "feed.xml"), feed(promosLink(null)));
        List<String> autumn = Arrays.asList("pugpig://subscribe?offer=autumn");
        assertEquals(autumn, fetchFeedAndWait(feed, "hero", autumn));

        // A feed without the promos link clears the placement, so promosWithPlacement returns
        // null.
        write(new File(folder, "feed.xml"), feed(""));
        assertNull(fetchFeedAndWait(feed, "hero", null));
    }

    @Test
    public void aPromoWithoutTypeOrLinkIsAGenericPromoThatATapLeavesAlone() throws Exception {
        // With no type and no link, the promo parses as Generic with a null link. The wait expects
        // a list holding one null, which matches the single "null" string that links returns.
        URL feed = serve(content(feed(promosLink("2015-06-01T00:00:00Z")),
                "{" + promo("plain", null, "hero", null, null) + "}"));
        fetchFeedAndWait(feed, "hero", Arrays.asList((String) null));

        PromoSlot plain = PromoSlotsManager.sharedInstance().promosWithPlacement("hero").get(0);
        assertEquals(PromoSlotTypes.Generic, plain.type());
        assertNull(plain.link());
        // Tapping the promo and running the host briefly must start no activity.
        plain.performClick();
        host.run(0.5);
        assertNull("nothing opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw600dp-large")
    public void aSpacingInColumnsCountsTwoCoversPerColumnOnALargeScreen() throws Exception {
        // A spacing of "3c" is given in columns; on a large screen each column counts two covers,
        // so 3 × 2 = 6.
        URL feed = serve(content(feed(promosLink("2015-06-01T00:00:00Z")), PROMOS.replace("\"spacing\": \"2\"", "\"spacing\": \"3c\"")));
        fetchFeedAndWait(feed, "hero", Arrays.asList("pugpig://download"));

        assertEquals("3 columns of 2 covers", 6, PromoSlotsManager.sharedInstance().promosWithPlacement("hero").get(0).spacing());
    }
}
