package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppHost;
import host.FreshProcess;
import host.Singletons;
import standin.ContentServer;
import standin.billing.StoreBilling;

/**
 * What the account tests share: a newly started app with the shipped Config.plist providers;
 * the stand-in content server and its feed loaded (the paid edition not downloaded); nobody
 * signed in, nothing owned; and the KGAuthChangeNotifications posted during the test.
 */
abstract class AccountsTestBase {

    static final String PAID_UUID = "urn:millbrook-courier:2015-06-01";

    final AppHost host = new AppHost();
    final List<Notification> authChanges = new ArrayList<Notification>();
    PPPurchasesManager purchases;
    PPPugpigAuthorisation signIn;
    Document paid;

    private ContentServer contentServer;

    @Before
    public void startAppAndContent() throws Exception {
        // A newly started app with the shipped Config.plist: no documents, providers or grants
        // left by an earlier test.
        FreshProcess.start();
        Singletons.forget(DocumentManager.class, Library.class, GarbageCollector.class, PPPurchasesManager.class);
        PPConfig.setSharedConfig(null);
        StoreBilling.resetForTest();
        Application.initialise(RuntimeEnvironment.getApplication());
        purchases = PPPurchasesManager.sharedManager();
        signIn = purchases.pugpigAuths.get(0);
        signIn.logout();
        // The feed's links are relative, so any port serves (the fixed ports are shared with
        // other runs on this machine).
        contentServer = ContentServer.start(0);

        final boolean[] loaded = {false};
        String feed = "http://127.0.0.1:" + contentServer.port() + "/feed.xml";
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(URLUtils.URLWithString(feed), false,
                new RunnableWith<Integer>() {
                    public void run(Integer added) {
                        loaded[0] = true;
                    }
                });
        waitFor(10, () -> loaded[0]);
        paid = DocumentManager.sharedManager().documentWithUuid(PAID_UUID);
        assertNotNull(paid);
        assertEquals(0, paid.state());
        NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
    }

    @After
    public void stopContent() {
        NotificationCenter.removeObserver(this);
        signIn.logout();
        StoreBilling.resetForTest();
        contentServer.stop();
    }

    private void authChanged(Notification notification) {
        authChanges.add(notification);
    }

    /** The change types posted so far, in order. */
    List<Object> changeTypes() {
        List<Object> types = new ArrayList<Object>();
        for (Notification n : authChanges) {
            types.add(n.userInfo().objectForKey("type"));
        }
        return types;
    }

    void waitFor(double seconds, BooleanSupplier condition) {
        assertTrue("timed out", host.runUntil(seconds, condition));
    }

    /** Runs authoriseAndDownload's outcome to its end: ready (5), an update (1) or not downloaded (0). */
    void waitUntilSettled() {
        waitFor(20, () -> paid.state() == 0 || paid.state() == 5 || paid.state() == 1);
    }

    int pages() {
        return paid.dataSource().numberOfPages();
    }
}
