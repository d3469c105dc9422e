/*
 * Tests buying an edition and subscribing through the store billing class, where the test decides
 * what is owned. Each test starts a new process and fetches the feed without downloading. It takes
 * the paid edition and registers for KGAuthChangeNotification so that each change's type is logged
 * in order. StoreBilling.recordPurchaseForTest and resetForTest set what the store reports as
 * owned before buyDocument or buySubscription is called. The tests then check state, page count,
 * isPurchased and the logged change types.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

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
import java.util.List;

import host.AppHost;
import host.StandinApp;
import standin.ContentServer;
import standin.billing.StoreBilling;

/**
 * Buy and Subscribe through the store stand-in, which owns nothing and completes no purchase
 * until the test itself records one, on the paid edition of the stand-in content server's feed.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private static final String PAID_UUID = "urn:millbrook-courier:2015-06-01";
    /**
     * The product id the store must report as owned for this edition: the fixed prefix followed by
     * the edition's uuid.
     */
    private static final String EDITION_PRODUCT = "sentinel.edition." + PAID_UUID;
    private static final String SUBSCRIPTION_PRODUCT = "sentinel.subscription.monthly";

    private final AppHost host = new AppHost();
    /** The KGAuthChangeNotification types posted during the test, in order. */
    private final List<Object> changeTypes = new ArrayList<>();
    private PPPurchasesManager purchases;
    private Document paid;
    private ContentServer contentServer;

    @Before
    public void startAppAndContent() throws Exception {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        purchases = PPPurchasesManager.sharedManager();
        // The feed's links are relative, so any port serves.
        contentServer = ContentServer.start(0);
        // Fetched with download false, so the paid edition starts at state 0 and the test decides
        // when it downloads.
        StandinApp.fetchFeed(host, new URL("http://127.0.0.1:" + contentServer.port() + "/feed.xml"), false);
        paid = DocumentManager.sharedManager().documentWithUuid(PAID_UUID);
        // The observer is registered by the method name "authChanged"; removeObserver in
        // stopContent keeps later tests from calling this instance.
        NotificationCenter.addObserver(this, "authChanged", "KGAuthChangeNotification", null);
    }

    @After
    public void stopContent() {
        NotificationCenter.removeObserver(this);
        contentServer.stop();
    }

    private void authChanged(Notification notification) {
        // Logs only the "type" entry of each notification's userInfo, in the order the
        // notifications are posted.
        changeTypes.add(notification.userInfo().objectForKey("type"));
    }

    /** Runs authoriseAndDownload's outcome to its end: ready (5), an update (1) or not downloaded (0). */
    private void waitUntilSettled() {
        // Waits up to 20 for one of the three states this test treats as settled.
        assertTrue(host.runUntil(20, () -> paid.state() == 0 || paid.state() == 5 || paid.state() == 1));
    }

    @Test
    public void buyOnAPreviewedEditionOnlyAuthorisesAndMakesTheFullEditionAnUpdate() {
        // Preview, as the edition's Preview button does it: the sample is downloaded.
        PPDocumentUtils.setRequiresAuthorisation(paid, false);
        paid.download();
        PPDocumentUtils.setRequiresAuthorisation(paid, true);
        waitUntilSettled();
        assertEquals(5, paid.state());
        assertEquals(1, paid.dataSource().numberOfPages());

        // The store has nothing on record yet, so Buy leaves the sample ready and unpaid and posts
        // no change.
        PPDocumentUtils.buyDocument(paid);
        host.run(0.5);
        assertEquals(5, paid.state());
        assertEquals(1, paid.dataSource().numberOfPages());
        assertFalse(paid.isPurchased());

        StoreBilling.recordPurchaseForTest(EDITION_PRODUCT);
        PPDocumentUtils.buyDocument(paid);
        host.run(0.5);
        // With the purchase on record, Buy moves the edition to state 1 and does not download it.
        assertEquals(1, paid.state());
        paid.authoriseAndDownload();
        waitUntilSettled();
        assertEquals(5, paid.state());
        assertEquals(3, paid.dataSource().numberOfPages());
        // Exactly one change was posted, and it was a purchase; the failed buy earlier posted
        // nothing.
        assertEquals(Collections.singletonList(Authorisation.ChangeType.purchase), changeTypes);
    }

    @Test
    public void aSubscriptionThatLapsedAndIsRenewedIsAnnouncedAgain() {
        StoreBilling.recordPurchaseForTest(SUBSCRIPTION_PRODUCT);
        purchases.buySubscription();

        // After the reset the store reports nothing owned, so the next buySubscription finds no
        // subscription.
        StoreBilling.resetForTest(); // the store no longer has it on record
        purchases.buySubscription();
        assertFalse(purchases.isSubscriber());
        assertFalse(paid.isPurchased());

        StoreBilling.recordPurchaseForTest(SUBSCRIPTION_PRODUCT);
        purchases.buySubscription();
        assertTrue(paid.isPurchased());
        // Two subscribe changes: the first purchase and the renewal after the lapse. The lapsed
        // check posted nothing.
        assertEquals(Arrays.asList(Authorisation.ChangeType.subscribe, Authorisation.ChangeType.subscribe), changeTypes);
    }
}
