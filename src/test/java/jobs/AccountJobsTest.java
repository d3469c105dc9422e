/*
 * Drives the account screen end to end. Each test builds a StandinApp and opens Account from the
 * picker's toolbar with account. It then uses signIn or fill to enter credentials on the
 * DetailActivity sign-in page and checks the purchases manager's shared state. signIn taps a row,
 * waits for the page, fills both fields, requires Login to be enabled, presses it and runs the
 * host briefly. fill only changes the fields, so a test can inspect the Login button without
 * pressing it.
 */
package jobs;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.EditText;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import host.StandinApp;

/**
 * The account screen through the running app, reached from the picker's toolbar, against the
 * sign-in stand-in (users of stubs/signin/users.properties) and the store stand-in (nothing paid).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Assigned first in each test and shared with the helpers and with stop.
     */
    private StandinApp app;

    @After
    public void stop() {
        app.stop();
    }

    /** Opens Account from the picker's toolbar. */
    private void account(DocumentPickerViewController picker) {
        // Waits for AccountViewController so that, once this returns, the account list is on top
        // and its rows can be tapped.
        app.tapIcon(StandinApp.toolbar(picker), "Account");
        app.waitFor(AccountViewController.class);
    }

    @Test
    public void onePageForEachSignInProviderEachSigningInToItsOwn() throws Exception {
        // Inserts a second sign-in provider at index 1 of the config's Authorisation list, with
        // its own parameter names, ahead of the purchases row.
        app = new StandinApp(config -> ((ArrayList) config.objectForKey("Authorisation")).add(1, Dictionary.withObjectsAndKeys(
                "Courier Readers", "Name", "http://127.0.0.1:8766/signin", "URL",
                "username", "User ID Parameter", "password", "Password Parameter")));
        account(app.picker());
        // Two sign-in rows, one per provider, then the purchases row; row 1 is the provider just
        // added.
        assertEquals(Arrays.asList("Existing subscriptions", "Existing subscriptions", "In-app purchases"), app.rows());

        // Signing in through row 1 must mark only the second pugpigAuths entry as subscribed, as
        // the checks below show.
        signIn(1, "bob", "builder");
        // Sign-in completes asynchronously, so the host runs for up to 10 s until a subscriber is
        // reported.
        assertTrue(app.host.runUntil(10, () -> PPPurchasesManager.sharedManager().isSubscriber()));
        assertFalse(PPPurchasesManager.sharedManager().pugpigAuths.get(0).hasPurchasedSubscription());
        assertTrue(PPPurchasesManager.sharedManager().pugpigAuths.get(1).hasPurchasedSubscription());
    }

    @Test
    public void signingInWithAListedUserThenSigningOut() throws Exception {
        app = new StandinApp();
        account(app.picker());
        signIn(0, "alice", "wonderland");
        assertTrue(app.host.runUntil(10, () -> PPPurchasesManager.sharedManager().isSubscriber()));
        assertEquals("alice", ((ArrayList<?>) PPPurchasesManager.sharedManager().userInfo()
                .objectForKey("http://schema.pugpig.com/user")).get(0));
        // The account screens close once signed in.
        account(app.waitFor(DocumentPickerViewController.class));
        // Once signed in, row 0 opens a detail page that offers Log out instead of the sign-in
        // form.
        app.tapRow(0);
        app.waitFor(DetailActivity.class);
        app.press("Log out");
        // Logging out takes effect without running the host, and the page then offers Login again.
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        assertNotNull(app.button("Login"));
    }

    @Test
    public void aWrongPasswordOrALapsedSubscriptionIsRefusedAndAnEmptyUserIdCannotSignIn() throws Exception {
        app = new StandinApp();
        account(app.picker());
        signIn(0, "alice", "looking-glass");
        // A refusal keeps the sign-in page on top and shows the error text.
        assertTrue(app.host.runUntil(10, () -> app.host.texts().contains("There is a problem with your credentials.")));
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        assertTrue(app.host.top() instanceof DetailActivity);

        fill("", "wonderland");
        // An empty user id disables Login, so signIn, which asserts Login is enabled, cannot be
        // used here.
        assertFalse(app.button("Login").isEnabled());

        fill("carol", "lantern");
        app.press("Login");
        assertTrue(app.host.runUntil(10, () -> app.host.texts().contains("Your subscription has expired.")));
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
    }

    /** Opens the sign-in page at the row, fills in the user and password and presses Login. */
    private void signIn(int row, String user, String password) {
        app.tapRow(row);
        app.waitFor(DetailActivity.class);
        fill(user, password);
        Button login = app.button("Login");
        // Fails the test if the filled values left Login disabled.
        assertTrue(login.isEnabled());
        login.performClick();
        // Runs the host half a second so the request starts; callers still wait for its outcome.
        app.host.run(0.5);
    }

    /**
     * Writes into whichever activity is on top, so the sign-in page must already be showing.
     */
    private void fill(String user, String password) {
        ((EditText) app.host.top().findViewById(R.id.userID)).setText(user);
        ((EditText) app.host.top().findViewById(R.id.password)).setText(password);
    }

}
