package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;
import com.quantcast.measurement.service.QCNetworkMeasurement;
import com.quantcast.measurement.service.QuantcastClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import host.AppHost;
import host.FreshProcess;
import host.Singletons;
import standin.ContentServer;

/**
 * The app's analytics as PPAnalyticsManager starts them from Config.plist "Analytics": the shipped
 * services (the Quantcast one records into its stand-in) plus a recording service registered
 * there by name, the way the app names its services.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private static final String SUNDAY = "urn:millbrook-courier:2015-06-07";

    /** An analytics service named in the config; records the download events it is given. */
    public static class Recording extends KGAnalyticsContext {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void trackDownloadStart(Document doc) {
            calls.add("start " + doc.uuid());
        }

        @Override
        public void trackDownloadEnd(Document doc) {
            calls.add("end " + doc.uuid());
        }
    }

    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        FreshProcess.start();
        forgetSingletons();
        Application.initialise(RuntimeEnvironment.getApplication());
        // Named without its package: customAnalyticsClass looks in the analytics package as well.
        PPConfig.sharedConfig().analyticsDictionary().setObject(new Dictionary(), "AnalyticsTest$Recording");
        Recording.calls.clear();
        QCNetworkMeasurement.events.clear();
        QuantcastClient.setCollectionEnabled(true);
    }

    /** The config with the recording service, and the services made from it, are this test's only. */
    @After
    public void forgetSingletons() {
        Singletons.forget(DocumentManager.class, Library.class, PPAnalyticsManager.class, KGAnalyticsHelper.class, PPConfig.class);
    }

    private List<String> quantcastSessions() {
        List<String> sessions = new ArrayList<String>();
        for (QCNetworkMeasurement.Event e : QCNetworkMeasurement.events) {
            sessions.add(e.type + (e.apiKey != null ? " " + e.apiKey : ""));
        }
        return sessions;
    }

    /** A screen appearing and going, as the view controllers report it. */
    private void showAndLeaveScreen() {
        ViewController screen = null;
        KGAnalyticsManager.sharedInstance().trackViewWillAppear(screen);
        PPAnalyticsManager.sharedInstance().setScreenStorefront();
        KGAnalyticsManager.sharedInstance().trackViewWillDisappear(screen);
    }

    @Test
    public void anEditionDownloadedAfterAFeedRefreshIsTrackedAsStartThenEnd() throws Exception {
        ContentServer server = ContentServer.start(0);
        try {
            PPAnalyticsManager.sharedInstance(); // as the app delegate starts it
            final boolean[] fetched = {false};
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(
                    new URL("http://127.0.0.1:" + server.port() + "/feed.xml"), false, new RunnableWith<Integer>() {
                        public void run(Integer added) {
                            fetched[0] = true;
                        }
                    });
            assertTrue("feed fetched", host.runUntil(20, () -> fetched[0]));
            final Document sunday = DocumentManager.sharedManager().documentWithUuid(SUNDAY);

            sunday.download();
            assertTrue("edition downloaded", host.runUntil(30, () -> sunday.state() == 5));

            assertEquals(Arrays.asList("start " + SUNDAY, "end " + SUNDAY), Recording.calls);
        } finally {
            server.stop();
        }
    }

    @Test
    public void nothingIsTrackedOnceTheUserOptsOut() {
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid("urn:test:optout", new Date());
        PPAnalyticsManager manager = PPAnalyticsManager.sharedInstance();
        showAndLeaveScreen();
        assertEquals("the Quantcast service named in the config, with its key",
                Arrays.asList("start test-key", "stop"), quantcastSessions());
        assertTrue(QCNetworkMeasurement.events.get(1).appLabels.contains("/Storefront"));

        manager.setEnabled(false);
        QCNetworkMeasurement.events.clear();
        doc.setState(3);
        doc.setState(5);
        showAndLeaveScreen();

        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        assertEquals(Collections.emptyList(), Recording.calls);
        assertEquals(Collections.emptyList(), quantcastSessions());
    }

    @Test
    public void anOptOutStoredEarlierHoldsAtTheNextStartUntilTheUserOptsBackIn() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, "KGAnalyticsManagerDisabled");
        defaults.synchronize();
        Document doc = DocumentManager.sharedManager().addDocumentWithUuid("urn:test:optout", new Date());
        PPAnalyticsManager manager = PPAnalyticsManager.sharedInstance();

        doc.setState(3);
        showAndLeaveScreen();
        assertFalse(manager.isEnabled());
        assertEquals(Collections.emptyList(), Recording.calls);
        assertEquals(Collections.emptyList(), quantcastSessions());

        manager.setEnabled(true);
        doc.setState(5);
        showAndLeaveScreen();
        assertEquals(Arrays.asList("end urn:test:optout"), Recording.calls);
        assertEquals(Arrays.asList("start test-key", "stop"), quantcastSessions());
    }
}
