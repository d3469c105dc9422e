package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import standin.SignInServer;

/**
 * A publisher's sign-in (the first Config.plist "Authorisation" entry) against the stand-in
 * sign-in service: it grants the paid edition of the feed, refuses bad credentials and reports
 * network trouble with the codes the login page maps to its messages, and signing out withdraws
 * the grant.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AccountsTestBase {

    private SignInServer signInServer;

    /** On the port Config.plist names. */
    @Before
    public void startSignInServer() throws Exception {
        signInServer = SignInServer.start(SignInServer.DEFAULT_PORT);
    }

    @After
    public void stopSignInServer() {
        if (signInServer != null) {
            signInServer.stop();
        }
    }

    /** Signs in as the login page does and returns the error handed to the page (null = granted). */
    private AuthError login(String user, String password) {
        Dictionary form = new Dictionary();
        form.setObject(user, signIn.userIDParameter);
        form.setObject(password, signIn.passwordParameter);
        final Object[] result = {null, false};
        signIn.loginWithSubscriberData(form, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
            @Override
            public void run(AuthError error) {
                result[0] = error;
                result[1] = true;
            }
        });
        waitFor(20, () -> (Boolean) result[1]);
        return (AuthError) result[0];
    }

    @Test
    public void signingInWithAListedUserGrantsThePaidEditionWhichThenDownloadsInFull() {
        assertTrue(paid.requiresAuthorisation());
        assertFalse(paid.isPurchased());

        assertNull(login("alice", "wonderland"));

        assertTrue(signIn.hasPurchasedSubscription());
        assertTrue(purchases.isSubscriber());
        assertTrue(paid.isPurchased());
        assertEquals(Arrays.asList("alice"), purchases.userInfo().objectForKey("http://schema.pugpig.com/user"));
        paid.authoriseAndDownload();
        waitUntilSettled();
        assertEquals(5, paid.state());
        assertEquals("the full edition, not the one-page sample", 3, pages());
        assertEquals(Collections.singletonList(Authorisation.ChangeType.login), changeTypes());
    }

    @Test
    public void badCredentialsAreRefusedWithTheSignInCodeAndNoServiceMessage() {
        String[][] refused = {{"alice", "looking-glass"}, {"mallory", "wonderland"}, {"", "wonderland"}};
        for (String[] credentials : refused) {
            AuthError error = login(credentials[0], credentials[1]);

            String who = credentials[0] + "/" + credentials[1];
            assertEquals(who, -7, error.code());
            // The login page shows the service's message instead of the code's when there is one.
            assertNull(who, signIn.subscriptionMessage());
            assertFalse(who, signIn.hasPurchasedSubscription());
            assertFalse(who, paid.isPurchased());
        }
        assertEquals(Collections.emptyList(), changeTypes());
    }

    @Test
    public void anUnreachableServiceOrNoConnectionGiveTheNetworkCodes() {
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        signInServer.stop();
        signInServer = null;

        assertEquals(-2, login("alice", "wonderland").code());
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            assertEquals(-9, login("alice", "wonderland").code());
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
        assertFalse(signIn.hasPurchasedSubscription());
        assertEquals(Collections.emptyList(), changeTypes());
    }

    @Test
    public void signingOutWithdrawsTheGrant() {
        assertNull(login("bob", "builder"));
        assertTrue(paid.isPurchased());

        signIn.logout();

        assertFalse(signIn.hasPurchasedSubscription());
        assertFalse(purchases.isSubscriber());
        assertNull(purchases.userInfo());
        assertFalse(paid.isPurchased());
        paid.authoriseAndDownload();
        waitUntilSettled();
        assertEquals(0, paid.state());
        assertNull(paid.dataSource());
        assertEquals(Arrays.asList(Authorisation.ChangeType.login, Authorisation.ChangeType.logout), changeTypes());
    }
}
