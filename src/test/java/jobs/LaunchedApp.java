package jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarIcons;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import host.AppHost;
import host.FreshProcess;
import host.Singletons;
import standin.ContentServer;

/**
 * The app as a newly started process against the stand-in content server: Config.plist as shipped
 * or changed by the test, launched from the manifest's launcher activity by {@link #launch()}.
 */
final class LaunchedApp {

    static final String SAMPLE_FEED = "http://127.0.0.1:8765/feed.xml";

    AppHost host = new AppHost();
    private ContentServer server;

    /** A new process with the shipped config changed by change (null: as shipped). */
    LaunchedApp(Consumer<Dictionary> change) throws Exception {
        newProcess();
        Dictionary config = (Dictionary) PropertyList.withData(
                RuntimeEnvironment.getApplication().getAssets().open("Config.plist").readAllBytes());
        if (change != null) {
            change.accept(config);
        }
        PPConfig shared = new PPConfig();
        field(PPConfig.class, "_configDict").set(shared, config);
        PPConfig.setSharedConfig(shared);
    }

    /** Config change: continuous publishing (Features -> Mode). */
    static void continuous(Dictionary config) {
        ((Dictionary) config.objectForKey("Features")).setObject("continuous", "Mode");
    }

    /** Config change: a second feed, listed first, that the server does not have. */
    static void twoFeeds(Dictionary config) {
        ((ArrayList) config.objectForKey("OPDS Feeds")).add(0, Dictionary.withObjectsAndKeys(
                "Courier Archive", "Name", "http://127.0.0.1:8765/archive.xml", "URL"));
    }

    /** Not the first run: no onboarding slideshow over the picker. */
    LaunchedApp seenOnboarding() {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("is_first_time", false).commit();
        return this;
    }

    LaunchedApp serve() throws Exception {
        return serve(new File("stubs/content"));
    }

    LaunchedApp serve(File content) throws Exception {
        server = ContentServer.start(ContentServer.DEFAULT_PORT, content);
        return this;
    }

    LaunchedApp launch() {
        host.launch(StartViewController.class);
        return this;
    }

    /** Starts the app again as a new process would, with what the last one stored. */
    LaunchedApp restart() throws Exception {
        host.finishAll();
        newProcess();
        host = new AppHost();
        return launch();
    }

    private static void newProcess() throws ReflectiveOperationException {
        FreshProcess.start();
        // These keep the storage paths or documents of the app that made them.
        Singletons.forget(DocumentManager.class, Library.class, GarbageCollector.class, PromoSlotsManager.class);
        forgetNetworkObservers();
    }

    /** Ends the app's screens (so they stop observing), the server and the changed config. */
    void stop() {
        try {
            host.finishAll();
        } finally {
            if (server != null) {
                server.stop();
            }
            Singletons.forget(PPConfig.class);
        }
    }

    AppDelegate delegate() {
        return (AppDelegate) Application.delegate();
    }

    static List<Document> documents() {
        return DocumentManager.sharedManager().documents();
    }

    /** Runs until the top screen is of the class; fails with the back stack if it never is. */
    <T extends Activity> T waitFor(Class<T> screen, double seconds) {
        if (!host.runUntil(seconds, () -> screen.isInstance(host.top()))) {
            throw new AssertionError("no " + screen.getSimpleName() + ": " + host.screens() + " " + host.texts());
        }
        return screen.cast(host.top());
    }

    /** Turns the network on or off as Android reports it: active network and its broadcast. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Taps a menu icon of the toolbar (by its name in PPToolbarIcons). */
    static void tap(PPToolbar toolbar, String icon) throws Exception {
        String title = RuntimeEnvironment.getApplication().getString(PPToolbarIcons.textResourceID(icon));
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            MenuItem item = toolbar.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                item.getClass().getMethod("invoke").invoke(item); // as the menu does on a tap
                return;
            }
        }
        throw new AssertionError("no " + icon + " icon on the toolbar");
    }

    /** Taps the toolbar's navigation icon. */
    static void tapNavigation(PPToolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation icon");
    }

    static <T> T find(Activity screen, Class<T> type) {
        List<T> found = all(screen.getWindow().getDecorView(), type);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " on " + screen);
        }
        return found.get(0);
    }

    static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The view showing exactly this text, wherever it is in the tree (visible or not). */
    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : all(root, type)) {
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    /**
     * NetworkReachability registers its receiver once per process, on the context of its day; a
     * new test's app has a new context, so the old registration is dropped here.
     */
    private static void forgetNetworkObservers() throws ReflectiveOperationException {
        ((List) field(NetworkReachability.class, "observers").get(null)).clear();
        field(NetworkReachability.class, "receiver").set(null, null);
        field(NetworkReachability.class, "lastReachable").set(null, null);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
