package jobs;

import static org.junit.Assert.*;

import android.widget.CompoundButton;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.parse.ParseInstallation;
import com.quantcast.measurement.service.QCNetworkMeasurement;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import host.StandinApp;

/**
 * The analytics services of Config.plist "Analytics" (KGParserAnalytics, KGQuantcastAnalytics) and
 * the push set-up, through the running app. The Quantcast stand-in records its sessions; the push
 * and analytics SDK talks to the app's parse_server_url, 127.0.0.1:1337, where this test listens
 * (from before the app starts) and answers as the service does.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    private static final String SATURDAY = "urn_millbrook-courier_2015-06-06";

    private static HttpServer service;
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private StandinApp app;

    @BeforeClass
    public static void listen() throws Exception {
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 1337), 0);
        service.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
            byte[] answer = "{\"objectId\":\"installation1\",\"createdAt\":\"2015-06-07T05:00:00.000Z\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        service.start();
    }

    @AfterClass
    public static void close() {
        service.stop(0);
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void pushStartsWithTheDefaultChannelOnThisMachine() throws Exception {
        // The application has started: the SDK is set up (it throws otherwise), the installation
        // subscribed to "default", and its service is on this machine. The SDK keeps its set-up and
        // installation for the whole JVM and sends a channel only once, so the requests that
        // reach the service are checked with the edition channels in the next test.
        URL server = new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url));
        assertEquals("127.0.0.1", server.getHost());
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("default"));
    }

    @Test
    public void theServicesGetTheScreensShownAndTheEditionsOpenedAndDownloaded() throws Exception {
        app = new StandinApp();
        readSaturdayThenSettings();

        assertTrue(await(() -> sent("/classes/_Installation", "DownloadCompleted-" + SATURDAY)
                && sent("/classes/_Installation", "EditionOpened-" + SATURDAY)));
        List<String> labels = new ArrayList<>();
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
        app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        app.tapRow(2); // Privacy
        ((CompoundButton) app.waitFor(DetailActivity.class).findViewById(R.id.analytics_toggle)).performClick();
        app.host.back();
        app.host.back();
        QCNetworkMeasurement.events.clear();
        requests.clear();

        readSaturdayThenSettings();
        app.host.run(5);
        assertFalse(sent("/classes/_Installation", SATURDAY));
        assertEquals(0, QCNetworkMeasurement.events.size());
    }

    /** Opens Saturday's edition from the picker, downloads it, returns, and shows the settings. */
    private void readSaturdayThenSettings() {
        DocumentPickerViewController picker = app.picker();
        Document saturday = StandinApp.edition("2015-06-06");
        picker.docPicker().setSelectedDocument(saturday);
        picker.documentSelectionChanged(picker.docPicker());
        app.waitFor(DocumentViewController.class);
        saturday.authoriseAndDownload();
        assertTrue(app.host.runUntil(30, () -> saturday.state() == 5));
        app.host.run(2);
        ((AppDelegate) Application.delegate()).returnToDocumentPicker(); // the toolbar's home icon
        app.waitFor(DocumentPickerViewController.class);
        ((AppDelegate) Application.delegate()).showSettings();
        app.waitFor(SettingsViewController.class);
        app.host.back();
        app.waitFor(DocumentPickerViewController.class);
    }

    /** Runs the app for up to 30 s of real time (the SDK retries on its own clock) until the condition holds. */
    private boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            app.host.run(0.1);
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }

    private static boolean sent(String path, String text) {
        synchronized (requests) {
            for (String request : requests) {
                if (request.contains(path) && request.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
