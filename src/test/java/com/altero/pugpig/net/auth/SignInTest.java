package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import host.StandinApp;

/**
 * A publisher's sign-in (the first Config.plist "Authorisation" entry) reports network trouble
 * with the codes the login page maps to its messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final AppHost host = new AppHost();
    private PPPugpigAuthorisation signIn;

    /** Signs in as the login page does and returns the error handed to the page (null = granted). */
    private AuthError login(String user, String password) {
        Dictionary form = new Dictionary();
        form.setObject(user, signIn.userIDParameter);
        form.setObject(password, signIn.passwordParameter);
        // result[1] flags that the handler ran, because a null error means granted.
        final Object[] result = {null, false};
        signIn.loginWithSubscriberData(form, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
            @Override
            public void run(AuthError error) {
                result[0] = error;
                result[1] = true;
            }
        });
        // Waits on the flag, not on result[0], which stays null when sign-in is granted.
        assertTrue(host.runUntil(20, () -> (Boolean) result[1]));
        return (AuthError) result[0];
    }

    @Test
    public void anUnreachableServiceOrNoConnectionGiveTheNetworkCodes() {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
        // The first configured Authorisation entry.
        signIn = PPPurchasesManager.sharedManager().pugpigAuths.get(0);
        ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);

        // No sign-in service listens on the port Config.plist names.
        assertEquals(-2, login("alice", "wonderland").code());
        // With no active network, the code is -9 instead.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(-9, login("alice", "wonderland").code());
        assertFalse(signIn.hasPurchasedSubscription());
    }
}
