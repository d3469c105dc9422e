package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.net.PPDocumentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.billing.StoreBilling;

/**
 * Buy and Subscribe through the store stand-in, which owns nothing and completes no purchase:
 * nothing is granted until the test itself records a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AccountsTestBase {

    private static final String EDITION_PRODUCT = "sentinel.edition." + PAID_UUID;
    private static final String SUBSCRIPTION_PRODUCT = "sentinel.subscription.monthly";

    @Test
    public void buyGrantsNothingUntilAPurchaseIsRecordedThenDownloadsTheFullEdition() {
        PPDocumentUtils.buyDocument(paid);
        waitUntilSettled();
        assertEquals(0, paid.state());
        assertFalse(paid.isPurchased());
        assertEquals(Collections.emptyList(), changeTypes());

        StoreBilling.recordPurchaseForTest(EDITION_PRODUCT);
        PPDocumentUtils.buyDocument(paid);
        waitUntilSettled();

        assertTrue(paid.isPurchased());
        assertEquals(5, paid.state());
        assertEquals(3, pages());
        assertEquals(Collections.singletonList(Authorisation.ChangeType.purchase), changeTypes());
        assertEquals(EDITION_PRODUCT, authChanges.get(0).userInfo().objectForKey("identifier"));
    }

    @Test
    public void buyOnAPreviewedEditionOnlyAuthorisesAndMakesTheFullEditionAnUpdate() {
        // Preview, as the edition's Preview button does it: the sample is downloaded.
        PPDocumentUtils.setRequiresAuthorisation(paid, false);
        paid.download();
        PPDocumentUtils.setRequiresAuthorisation(paid, true);
        waitUntilSettled();
        assertEquals(5, paid.state());
        assertEquals(1, pages());

        PPDocumentUtils.buyDocument(paid);
        host.run(0.5);
        assertEquals(5, paid.state());
        assertEquals(1, pages());
        assertFalse(paid.isPurchased());

        StoreBilling.recordPurchaseForTest(EDITION_PRODUCT);
        PPDocumentUtils.buyDocument(paid);
        host.run(0.5);
        assertEquals(1, paid.state());
        paid.authoriseAndDownload();
        waitUntilSettled();
        assertEquals(5, paid.state());
        assertEquals(3, pages());
        assertEquals(Collections.singletonList(Authorisation.ChangeType.purchase), changeTypes());
    }

    @Test
    public void subscribeGrantsNothingUntilASubscriptionIsRecordedThenGrantsEveryEdition() {
        assertTrue(purchases.canBuySubscription());

        purchases.buySubscription();
        assertFalse(purchases.isSubscriber());
        assertTrue(purchases.canBuySubscription());
        assertFalse(paid.isPurchased());
        assertEquals(Collections.emptyList(), changeTypes());

        StoreBilling.recordPurchaseForTest(SUBSCRIPTION_PRODUCT);
        purchases.buySubscription();

        assertTrue(purchases.isSubscriber());
        assertFalse(purchases.canBuySubscription());
        assertTrue(paid.isPurchased());
        assertEquals(Collections.singletonList(Authorisation.ChangeType.subscribe), changeTypes());
        assertEquals(SUBSCRIPTION_PRODUCT, authChanges.get(0).userInfo().objectForKey("identifier"));
    }

    @Test
    public void aSubscriptionThatLapsedAndIsRenewedIsAnnouncedAgain() {
        StoreBilling.recordPurchaseForTest(SUBSCRIPTION_PRODUCT);
        purchases.buySubscription();

        StoreBilling.resetForTest(); // the store no longer has it on record
        purchases.buySubscription();
        assertFalse(purchases.isSubscriber());
        assertFalse(paid.isPurchased());

        StoreBilling.recordPurchaseForTest(SUBSCRIPTION_PRODUCT);
        purchases.buySubscription();
        assertTrue(paid.isPurchased());
        assertEquals(Arrays.asList(Authorisation.ChangeType.subscribe, Authorisation.ChangeType.subscribe), changeTypes());
    }
}
