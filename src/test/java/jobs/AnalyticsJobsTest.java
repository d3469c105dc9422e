package jobs;

import static org.junit.Assert.*;

import android.widget.CompoundButton;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.PPToolbar;
import com.parse.ParseInstallation;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ParseServer;

import host.StandinApp;

/**
 * The analytics services of Config.plist "Analytics" (KGParserAnalytics, KGQuantcastAnalytics) and
 * the push set-up, through the running app. The Quantcast stand-in records its sessions; the push
 * and analytics SDK talks to the app's parse_server_url, 127.0.0.1:1337, where the Parse service
 * runs for this class; what it stored for the app's installation is read back with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    /**
     * Matches the names the service stores, e.g.
     * "DownloadCompleted-urn_millbrook-courier_2015-06-06".
     */
    private static final String SATURDAY = "urn_millbrook-courier_2015-06-06";

    /**
     * Started once for the class, before the first test and stopped after the last.
     */
    private static ParseServer service;

    private StandinApp app;

    @BeforeClass
    public static void listen() throws Exception {
        service = ParseServer.start();
    }

    @AfterClass
    public static void close() throws Exception {
        service.stop();
    }

    @After
    public void stop() {
        // Stays null if building the app threw.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void pushStartsWithTheDefaultChannelOnThisMachine() throws Exception {
        app = new StandinApp();
        // The SDK saves on its own schedule, so the check polls instead of asserting once.
        assertTrue(await(() -> stored().equals("[\"default\"]")));
    }

    @Test
    public void theServicesGetTheScreensShownAndTheEditionsOpenedAndDownloaded() throws Exception {
        app = new StandinApp();
        readSaturdayThenSettings();

        // Opened and downloaded events show up among the installation's channels, so both are
        // looked for in stored().
        assertTrue(await(() -> stored().contains("DownloadCompleted-" + SATURDAY) && stored().contains("EditionOpened-" + SATURDAY)));
        List<String> labels = new ArrayList<>();
        // Labels are gathered from every recorded event, but only "start" events carry the API
        // key.
        for (QCNetworkMeasurement.Event event : QCNetworkMeasurement.events) {
            labels.addAll(event.appLabels);
            if (event.type.equals("start")) {
                assertEquals("test-key", event.apiKey);
            }
        }
        assertTrue(labels.toString(), labels.contains("/Storefront"));
        assertTrue(labels.toString(), labels.contains("/Edition/Synopsis.urn:millbrook-courier:2015-06-06"));
    }

    @Test
    public void nothingIsTrackedOnceTheUserHasOptedOut() throws Exception {
        app = new StandinApp();
        app.tapIcon(StandinApp.toolbar(app.picker()), "Settings");
        app.waitFor(SettingsViewController.class);
        app.tapRow(2); // Privacy
        ((CompoundButton) app.waitFor(DetailActivity.class).findViewById(R.id.analytics_toggle)).performClick();
        // The first back leaves the Privacy page and the second leaves Settings, returning to the
        // picker.
        app.host.back();
        app.host.back();

        readSaturdayThenSettings();
        // Gives the SDK five seconds to send anything it would have tracked.
        app.host.run(5);
        // Once the service holds every channel the app subscribed, that is still "default" alone.
        assertTrue(await(() -> stored().equals(new JSONArray(ParseInstallation.getCurrentInstallation().getList("channels")).toString())));
        // Matching the app's own list alone would pass for any list; this pins it to "default"
        // with no event channels added.
        assertEquals("[\"default\"]", stored());
    }

    /** Opens Saturday's edition from its cover in the picker, downloads it, goes home, and shows the settings. */
    private void readSaturdayThenSettings() {
        DocumentPickerViewController picker = app.picker();
        Document saturday = StandinApp.edition("2015-06-06");
        StandinApp.cover(picker, saturday).performClick();
        DocumentViewController reader = app.waitFor(DocumentViewController.class);
        // The download starts only after the edition is open, so the opened event comes first.
        app.download(saturday);
        app.host.run(2);
        app.tapNavigation(StandinApp.toolbar(reader)); // the contents drawer
        app.tapNavigation((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar)); // home
        app.tapIcon(StandinApp.toolbar(app.waitFor(DocumentPickerViewController.class)), "Settings");
        app.waitFor(SettingsViewController.class);
        // Settings is shown only so its screen view could be tracked; back returns to the picker.
        app.host.back();
        app.waitFor(DocumentPickerViewController.class);
    }

    /** Runs the app for up to 30 s of real time (the SDK retries on its own clock) until the condition holds. */
    private boolean await(Callable<Boolean> condition) throws Exception {
        // 150 rounds of 200 ms sleep come to about 30 s of real time; the final call below still
        // counts a hit on the last round.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            app.host.run(0.1);
            Thread.sleep(200);
        }
        return condition.call();
    }

    /** The channels the service holds for the app's installation, as JSON, read with the master key. */
    private static String stored() throws Exception {
        // Filtering by installationId restricts the query to this app's installation.
        String where = "{\"installationId\":\"" + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}";
        URLConnection c = new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url)
                + "classes/_Installation?where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        // Parse allows queries on _Installation only with the master key.
        c.setRequestProperty("X-Parse-Master-Key", ParseServer.MASTER_KEY);
        try (InputStream in = c.getInputStream()) {
            // When the SDK has not saved the installation yet, this gives "[]" instead of failing,
            // so await keeps polling.
            JSONObject found = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results").optJSONObject(0);
            return found == null ? "[]" : found.getJSONArray("channels").toString();
        }
    }
}
