/*
 * Tests calling methods by name. Dispatch runs a named method on a target after a delay on the
 * main looper, and pending calls can be cancelled per target, per method or per argument;
 * PPDispatchUtils replaces a pending call with a new one. NotificationCenter delivers posted
 * notifications to observer methods by name and sender. Observable.ObservationManager calls
 * observeValueForKeyPath with change dictionaries around a value change. Time moves only when a
 * test idles Robolectric's main looper, so the order of idle calls decides what has run at each
 * assertion.
 */
package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Calls by method name after a delay (Dispatch, PPDispatchUtils), NotificationCenter and
 * key-value observing.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchAndNotificationTest {

    /** The called methods are private to this superclass, as in the controllers' base classes. */
    static class Base {
        /**
         * A synchronized list, since the calls are recorded on whichever thread runs the method.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Private and declared on the superclass, so the lookup by name must search superclasses
         * and get past access checks; the int argument arrives boxed as Integer.
         */
        private void refresh(Integer n) {
            // Records whether the main looper ran it, to check that the call ends up there.
            calls.add("refresh " + n + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : " elsewhere"));
        }

        private void resize(float size) {
            // Called with the int 3, this records "resize 3.0", so the argument must reach a float
            // parameter.
            calls.add("resize " + size);
        }
    }

    /**
     * Empty, so the named methods exist only on Base.
     */
    static class Target extends Base {
    }

    private static void idle(long millis) {
        // Advances the main looper's paused clock and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void callsAPrivateSuperclassMethodByNameOnTheMainLooperAfterTheDelay() throws Exception {
        final Target t = new Target();
        // Scheduled from a new thread, which has no looper, yet the calls must still run on the
        // main looper.
        Thread worker = new Thread(new Runnable() {
            public void run() {
                Dispatch.performSelectorAfterDelay(t, "refresh", 5, 0.5);
                Dispatch.performSelectorAfterDelay(t, "resize", 3, 0.5);
            }
        });
        worker.start();
        // join ensures both requests are queued before the clock moves.
        worker.join();

        // 400 ms is under the 0.5 s delay, so nothing has run yet.
        idle(400);
        assertEquals(Collections.emptyList(), t.calls);
        // At 600 ms both have run, in the order they were scheduled.
        idle(200);
        assertEquals(Arrays.asList("refresh 5 on main", "resize 3.0"), t.calls);
    }

    @Test
    public void cancelledRequestsNeverRun() {
        Target t = new Target();
        Target other = new Target();
        // All requests are due at 0.2 s, and the two refresh requests on t differ only in their
        // argument.
        Dispatch.performSelectorAfterDelay(t, "refresh", 1, 0.2);
        Dispatch.performSelectorAfterDelay(t, "refresh", 2, 0.2);
        Dispatch.performSelectorAfterDelay(t, "resize", 3, 0.2);
        Dispatch.performSelectorAfterDelay(other, "refresh", 4, 0.2);

        // Cancels only t's refresh with argument 1; refresh 2, resize and other's refresh stay
        // pending.
        Dispatch.cancelPreviousPerformRequestsWithSelector(t, "refresh", 1);
        idle(300);
        assertEquals(Arrays.asList("refresh 2 on main", "resize 3.0"), t.calls);

        Dispatch.performSelectorAfterDelay(t, "refresh", 5, 0.2);
        Dispatch.performSelectorAfterDelay(t, "resize", 6, 0.2);
        // Cancels every pending request for t, whatever the method.
        Dispatch.cancelPreviousPerformRequest(t);
        idle(300);
        // Still just the two calls from the first round.
        assertEquals(2, t.calls.size());
        // The other target was never cancelled, so its request ran in the first round.
        assertEquals(Arrays.asList("refresh 4 on main"), other.calls);
    }

    @Test
    public void aNewDebouncedRequestReplacesThePendingOne() {
        Target t = new Target();
        // Due at 500 ms.
        PPDispatchUtils.performNewSelectorAfterDelay(t, "refresh", 1, 0.5);
        idle(300);
        // At 300 ms this drops the pending call and sets a new one due 0.5 s later, at 800 ms.
        PPDispatchUtils.performNewSelectorAfterDelay(t, "refresh", 2, 0.5);
        idle(300);
        // At 600 ms the first call's time has passed, but it was replaced.
        assertEquals(Collections.emptyList(), t.calls);
        idle(300);
        // At 900 ms only the replacement has run.
        assertEquals(Arrays.asList("refresh 2 on main"), t.calls);
    }

    static class Listener {
        final List<Notification> received = new ArrayList<Notification>();
        int pings;

        /**
         * This observer method takes the Notification, while ping takes nothing, so both
         * signatures must be accepted.
         */
        private void onNote(Notification n) {
            received.add(n);
        }

        private void ping() {
            pings++;
        }
    }

    @Test
    public void notificationsReachObserversByNameAndSenderUntilRemoved() {
        Object sender = new Object();
        Object otherSender = new Object();
        Listener any = new Listener();
        Listener fromSender = new Listener();
        // A null sender matches any sender, and any registers two methods under the same name;
        // fromSender listens only to posts from sender.
        NotificationCenter.addObserver(any, "onNote", "Changed", null);
        NotificationCenter.addObserver(any, "ping", "Changed", null);
        NotificationCenter.addObserver(fromSender, "onNote", "Changed", sender);
        Dictionary info = Dictionary.withObjectsAndKeys("v", "k");
        // Observers are removed in finally, since NotificationCenter is used through class-level
        // calls and would keep them past this test.
        try {
            NotificationCenter.postNotification("Changed", otherSender, info);
            NotificationCenter.postNotification("Changed", sender, info);
            NotificationCenter.postNotification("Unrelated", sender, info);

            // any gets both Changed posts, whatever the sender, and the Unrelated post reaches no
            // one.
            assertEquals(2, any.received.size());
            assertEquals(2, any.pings);
            // Only the post from sender reached fromSender.
            assertEquals(1, fromSender.received.size());
            Notification n = fromSender.received.get(0);
            assertEquals("Changed", n.name());
            assertSame(sender, n.object());
            assertSame(info, n.userInfo());

            // Removing with a sender it never registered for leaves fromSender's registration in
            // place.
            NotificationCenter.removeObserver(fromSender, "Changed", otherSender);
            // Removing without a name or sender drops both of any's methods.
            NotificationCenter.removeObserver(any);
            NotificationCenter.postNotification("Changed", sender);
            assertEquals(2, any.received.size());
            // fromSender is still registered, so it gets this post.
            assertEquals(2, fromSender.received.size());

            // The matching sender this time, so the registration goes.
            NotificationCenter.removeObserver(fromSender, "Changed", sender);
            NotificationCenter.postNotification("Changed", sender);
            assertEquals(2, fromSender.received.size());
        } finally {
            NotificationCenter.removeObserver(any);
            NotificationCenter.removeObserver(fromSender);
        }
    }

    static class Owner {
        /**
         * The manager is given its owner, and observers then receive that owner as the object.
         */
        final Observable.ObservationManager kvo = new Observable.ObservationManager(this);
        private String title = "old";

        String getTitle() {
            return title;
        }

        void setTitle(String title) {
            // Notified before and after the assignment, so the old and new values can both be
            // captured.
            kvo.willChangeValueForKey("title");
            this.title = title;
            kvo.didChangeValueForKey("title");
        }
    }

    static class WatcherBase {
        final List<Dictionary> changes = new ArrayList<Dictionary>();
        Object lastObject;
        Object lastContext;

        /**
         * Private on a superclass, so the manager must find it by name up the class chain; the
         * assertion fails if it is called for any key other than title.
         */
        private void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            changes.add(change);
            lastObject = object;
            lastContext = context;
            assertEquals("title", keyPath);
        }
    }

    static class Watcher extends WatcherBase {
    }

    @Test
    public void keyValueObserversGetNewOldAndPriorValuesUntilRemoved() {
        Owner owner = new Owner();
        Watcher all = new Watcher();
        Watcher newOnly = new Watcher();
        Watcher plain = new Watcher();
        // The option flags decide what each observer gets: with 1|2|8, a prior change holding old
        // and then one with new and old; with 1, only new; with 0, an empty change.
        owner.kvo.addObserver(all, "title", 1 | 2 | 8, "ctx");
        owner.kvo.addObserver(newOnly, "title", 1, null);
        owner.kvo.addObserver(plain, "title", 0, null);
        // plain also watches subtitle, which setTitle never changes.
        owner.kvo.addObserver(plain, "subtitle", 1, null);

        owner.setTitle("new");

        // The prior change comes first, marked notificationIsPrior and holding only the old value.
        assertEquals(Arrays.asList(
                Dictionary.withObjectsAndKeys(true, "notificationIsPrior", "old", "old"),
                Dictionary.withObjectsAndKeys("new", "new", "old", "old")), all.changes);
        assertSame(owner, all.lastObject);
        assertEquals("ctx", all.lastContext);
        assertEquals(Arrays.asList(Dictionary.withObjectsAndKeys("new", "new")), newOnly.changes);
        // Option 0 still notifies, once, with an empty change and no prior call.
        assertEquals(Arrays.asList(new Dictionary()), plain.changes);

        // Removes by observer and key, while plain stays registered.
        owner.kvo.removeObserver(all, "title");
        owner.kvo.removeObserver(newOnly, "title");
        owner.setTitle("newer");
        // Removed observers get nothing more, while plain's count rises to 2.
        assertEquals(2, all.changes.size());
        assertEquals(1, newOnly.changes.size());
        assertEquals(2, plain.changes.size());
    }
}
