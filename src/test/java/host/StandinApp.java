package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.Theme;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PropertyList;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import standin.ContentServer;
import standin.SignInServer;
import standin.billing.StoreBilling;

/**
 * The app as a newly started process against the stand-in servers (content on 8765, sign-in on
 * 8766, the store stand-in unpaid), with the shipped Config.plist or a change of it, reached as a
 * user reaches it from the launcher activity; and the user's hands on its screens.
 * <p>
 * Robolectric reuses one set of static fields for all test classes of a JVM, yet gives every test
 * a new android.app.Application: {@link #newProcess()} forgets what an earlier test left there
 * (Application's one-time set-up, the URL handler factory the JVM accepts only once, the app-wide
 * singletons, notification observers), as a newly started process would have none of it. Needs
 * {@code --add-opens java.base/java.net=ALL-UNNAMED} (pom.xml sets it for the tests).
 */
public final class StandinApp {

    public static final String SAMPLE_FEED = "http://127.0.0.1:8765/feed.xml";
    /** The Atom edition: bridge (free, audio, image, products), rovers (protected), festival (audio, level 2). */
    public static final String ATOM_EDITION = "urn:millbrook-courier:2015-06-07";

    /**
     * restart replaces the host, so read this field each time rather than keeping the old host.
     */
    public AppHost host = new AppHost();
    private final PPConfig config;
    private final ContentServer content;
    private final SignInServer signIn;

    /** Serves stubs/content with the shipped config; not the first run (no onboarding slideshow). */
    public StandinApp() throws Exception {
        this(null, new File("stubs/content"));
    }

    /** Serves stubs/content with the shipped config changed by change. */
    public StandinApp(Consumer<Dictionary> change) throws Exception {
        this(change, new File("stubs/content"));
    }

    /** The shipped config changed by change (null: as shipped), the folder served as content. */
    public StandinApp(Consumer<Dictionary> change, File contentFolder) throws Exception {
        // Must come before setSharedConfig, because newProcess forgets PPConfig's static instance.
        newProcess();
        // Read anew from the assets for every app, so one test's change never reaches another's
        // dictionary.
        Dictionary dict = (Dictionary) PropertyList.withData(
                RuntimeEnvironment.getApplication().getAssets().open("Config.plist").readAllBytes());
        if (change != null) {
            change.accept(dict);
        }
        config = new PPConfig();
        declared(PPConfig.class, "_configDict").set(config, dict);
        PPConfig.setSharedConfig(config);
        // Stored before any launch reads it.
        firstRun(false);
        content = ContentServer.start(ContentServer.DEFAULT_PORT, contentFolder);
        // If the sign-in server cannot start, the content server is stopped so its port is free
        // for the next test.
        try {
            signIn = SignInServer.start(SignInServer.DEFAULT_PORT);
        } catch (Exception e) {
            content.stop();
            throw e;
        }
    }

    /** Config change: continuous publishing (Features -> Mode). */
    public static void continuous(Dictionary config) {
        ((Dictionary) config.objectForKey("Features")).setObject("continuous", "Mode");
    }

    /** Config change: a second feed, listed first, that the server does not have. */
    public static void twoFeeds(Dictionary config) {
        ((ArrayList<Object>) config.objectForKey("OPDS Feeds")).add(0, Dictionary.withObjectsAndKeys(
                "Courier Archive", "Name", "http://127.0.0.1:8765/archive.xml", "URL"));
    }

    /** Whether this is the app's first run (onboarding slideshow over the picker). */
    public StandinApp firstRun(boolean first) {
        // commit rather than apply, so the flag is written before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("is_first_time", first).commit();
        return this;
    }

    /**
     * Forgets what earlier tests of the JVM left in the app's process-wide state, so that the next
     * Application.initialise or view controller onCreate runs in full for this test's Application.
     */
    public static void newProcess() {
        // The JVM accepts a URL stream handler factory only once. Clearing the field lets this
        // Application's initialise install its own again, which is why the java.net add-opens is
        // needed.
        try {
            set(URL.class, "factory", null);
            set(Application.class, "initialised", false);
            set(Application.class, "context", null);
            set(Application.class, "delegate", null);
            set(Application.class, "topViewController", null);
            set(Application.class, "topActivity", null);
            // With these fields null, sharedManager and the like build new instances for this
            // test's Application.
            forget(DocumentManager.class, Library.class, GarbageCollector.class, PromoSlotsManager.class,
                    PPPurchasesManager.class, PPAnalyticsManager.class, KGAnalyticsHelper.class, PPConfig.class, Theme.class);
            // A new process has no notification observers: earlier tests' screens stop listening.
            List<?> registrations = (List<?>) declared(NotificationCenter.class, "registrations").get(null);
            synchronized (registrations) {
                registrations.clear();
            }
            // NetworkReachability registers its receiver once per process, on the context of its day.
            ((List<?>) declared(NetworkReachability.class, "observers").get(null)).clear();
            set(NetworkReachability.class, "receiver", null);
            set(NetworkReachability.class, "lastReachable", null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test here, not later with stale state.
            throw new IllegalStateException(e);
        }
        // Store purchases and recorded measurement events also outlive a test unless reset.
        StoreBilling.resetForTest();
        QCNetworkMeasurement.events.clear();
    }

    /** Clears each class's static fields of its own type and unregisters the old instances. */
    private static void forget(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> cls : classes) {
            for (Field f : cls.getDeclaredFields()) {
                // Only the static fields of the class's own type count as its instances. Other
                // statics are left as they are.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                    f.setAccessible(true);
                    // The old instance is removed as an observer so it no longer answers
                    // notifications. A null field skips this step.
                    if (f.get(null) != null) {
                        NotificationCenter.removeObserver(f.get(null));
                    }
                    f.set(null, null);
                }
            }
        }
    }

    /** Launches the start screen as the launcher does. */
    public StandinApp launch() {
        host.launch(StartViewController.class);
        return this;
    }

    /** Starts the app again as a new process would, with what the last one stored. */
    public StandinApp restart() {
        // Screens are finished while the old process state still exists, so they stop observing
        // before it is forgotten.
        host.finishAll();
        // Shared preferences and files are kept: only static state is reset, as for a new process.
        newProcess();
        // newProcess cleared the shared config, so this app's config is set again.
        PPConfig.setSharedConfig(config);
        host = new AppHost();
        return launch();
    }

    /** Ends the app's screens (so they stop observing), the servers and the changed config. */
    public void stop() {
        try {
            // In finally, so the servers stop and free their ports even if finishing a screen
            // throws.
            host.finishAll();
        } finally {
            content.stop();
            signIn.stop();
            try {
                // Keeps this test's changed config and theme from reaching later tests.
                forget(PPConfig.class, Theme.class);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public AppDelegate delegate() {
        return (AppDelegate) Application.delegate();
    }

    public static List<Document> documents() {
        return DocumentManager.sharedManager().documents();
    }

    /** The sample feed's edition of the day ("2015-06-07"). */
    public static Document edition(String day) {
        return DocumentManager.sharedManager().documentWithUuid("urn:millbrook-courier:" + day);
    }

    /**
     * Starts the app and waits for the edition picker to list the feed's editions with none of
     * them busy. The start screen downloads the newest edition itself when the feed answers before
     * the picker shows; on a first start that download is undone, so that tests start with
     * nothing downloaded.
     */
    public DocumentPickerViewController picker() {
        // No screens on this host yet means this is the first start.
        boolean firstStart = host.screens().isEmpty();
        launch();
        // A picker with a non-empty list is not enough: downloads the start screen began must have
        // settled too.
        if (!host.runUntil(30, () -> host.top() instanceof DocumentPickerViewController
                && ((DocumentPickerViewController) host.top()).docPicker().documents() != null
                && ((DocumentPickerViewController) host.top()).docPicker().documents().size() > 0
                && !anyBusy())) {
            throw new AssertionError("no picker with editions: " + host.screens());
        }
        // On a restart, the downloads are those the test made, so they are kept.
        for (Document doc : firstStart ? documents() : new ArrayList<Document>()) {
            // State 5 is the state download() waits for. Clearing the content should bring the
            // edition back to state 0.
            if (doc.state() == 5) {
                doc.clearContent();
                host.runUntil(10, () -> doc.state() == 0);
            }
        }
        // Gives the picker time to show the cleared editions.
        host.run(0.5);
        return (DocumentPickerViewController) host.top();
    }

    private static boolean anyBusy() {
        for (Document doc : documents()) {
            int state = doc.state();
            // The states counted as busy. States 0 and 5 are not among them.
            if (state == 2 || state == 3 || state == 4 || state == 6) {
                return true;
            }
        }
        return false;
    }

    /** Starts the app, downloads the edition and opens it from its cover in the picker; returns the reader. */
    public DocumentViewController open(String uuid) {
        DocumentPickerViewController picker = picker();
        Document doc = DocumentManager.sharedManager().documentWithUuid(uuid);
        download(doc);
        return reopen(picker, doc);
    }

    /** Taps the downloaded edition's cover in the picker and waits for its first page. */
    public DocumentViewController reopen(DocumentPickerViewController picker, Document doc) {
        cover(picker, doc).performClick();
        if (!host.runUntil(10, () -> host.top() instanceof DocumentViewController
                && pages((DocumentViewController) host.top()).dataSource() != null)) {
            throw new AssertionError("no reader: " + host.screens());
        }
        host.run(2);
        return (DocumentViewController) host.top();
    }

    /** Starts the app in continuous publishing, where the start screen opens the newest edition; returns the reader. */
    public DocumentViewController reader() {
        launch();
        if (!host.runUntil(40, () -> host.top() instanceof DocumentViewController
                && pages((DocumentViewController) host.top()).dataSource() != null)) {
            throw new AssertionError("no reader: " + host.screens());
        }
        host.run(2);
        return (DocumentViewController) host.top();
    }

    /** Fetches the feed as the app delegate does; returns the completion's count of new editions. */
    public static int fetchFeed(AppHost host, URL feed, boolean download) {
        // A one-element array, because the lambda may only capture effectively final locals. It
        // stays null until the completion answers.
        Integer[] added = {null};
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(feed, download, n -> added[0] = n);
        if (!host.runUntil(20, () -> added[0] != null)) {
            throw new AssertionError("no answer from " + feed);
        }
        // Not null here, since runUntil returned only after the completion set it.
        return added[0];
    }

    /** Downloads the edition as setup, without the screens. */
    public void download(Document doc) {
        // Already-downloaded editions are not fetched again, but the wait below still applies.
        if (doc.state() != 5) {
            doc.authoriseAndDownload();
        }
        // Fails the test if the edition is not in state 5 within 30 seconds.
        if (!host.runUntil(30, () -> doc.state() == 5)) {
            throw new AssertionError("not downloaded: state " + doc.state());
        }
    }

    /** The cover item (tag 1) of the edition in the picker. */
    public static View cover(DocumentPickerViewController picker, Document doc) {
        for (View cover : AppHost.all(picker.docPicker(), View.class)) {
            // Integer.valueOf(1).equals never matches a null or non-Integer tag. The document must
            // be the same instance, not just an equal one.
            if (Integer.valueOf(1).equals(cover.getTag()) && picker.docPicker().documentForView(cover) == doc) {
                return cover;
            }
        }
        throw new AssertionError("no cover for " + doc.name());
    }

    /** Runs until the top screen is of the class; fails with the back stack if it never is. */
    public <T extends Activity> T waitFor(Class<T> screen) {
        if (!host.runUntil(15, () -> screen.isInstance(host.top()))) {
            throw new AssertionError("no " + screen.getSimpleName() + ": " + host.screens() + " " + host.texts());
        }
        return screen.cast(host.top());
    }

    /** Turns the network on or off as Android reports it: active network and its broadcast. */
    public static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network with subtype 0, marked available, connected or not.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the active network notifies no one. The broadcast is what receivers such as
        // NetworkReachability's hear.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // ----- the reader -----

    public static PPPagedDocControl pages(Activity reader) {
        return (PPPagedDocControl) call(reader, "pageControl");
    }

    public static PPToolbar toolbar(Activity screen) {
        return (PPToolbar) call(screen, "toolbar");
    }

    /** The web view of the page shown. */
    public static WebView pageView(Activity reader) {
        return pages(reader).innerPagedDocControlEx().mainWebView;
    }

    /** The page's script navigates to the URL (a pugpig: command or a link), as its web view reports it. */
    public void pageNavigates(Activity reader, String url) {
        WebView view = pageView(reader);
        // Calls the client as the web view would. The answer of whether the URL was handled is not
        // checked.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        host.run(1);
    }

    /** Taps the reader's Search icon and searches for the term; returns the list of results. */
    public ListView search(Activity reader, String term) {
        tapIcon(toolbar(reader), "Search");
        Object search = call(reader, "searchControl");
        EditText bar = (EditText) field(search, "searchBar");
        bar.setText(term);
        // The keyboard's Search key, which is what starts the search.
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.run(0.5);
        return (ListView) field(search, "resultView");
    }

    // ----- the user's hands -----

    /** Taps the toolbar icon with the title, as a user taps a menu item. */
    public void tapIcon(PPToolbar toolbar, String title) {
        // Called by reflection, since invoke is not on the MenuItem interface.
        call(icon(toolbar, title), "invoke");
        host.run(1);
    }

    /** The toolbar's icon with this title. */
    public static MenuItem icon(PPToolbar toolbar, String title) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no icon " + title);
    }

    /** Taps the toolbar's navigation icon. */
    public void tapNavigation(PPToolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton child is taken as the navigation icon.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
                host.run(1);
                return;
            }
        }
        throw new AssertionError("no navigation icon");
    }

    /** Taps the view at (x, y) in its coordinates, count times in quick succession (2: a double tap). */
    public void tap(View view, float x, float y, int count) {
        long t = SystemClock.uptimeMillis();
        // Taps are 150 ms apart and each is held for 50 ms. With count 2, the downs come at t and
        // t+150 and the ups at t+50 and t+200.
        for (int i = 0; i < count; i++, t += 150) {
            touch(view, MotionEvent.ACTION_DOWN, t, x, y);
            touch(view, MotionEvent.ACTION_UP, t + 50, x, y);
        }
        host.run(1);
    }

    /** A horizontal swipe across the view's middle, from and to fractions of its width. */
    public void swipe(View view, float from, float to) {
        float w = view.getWidth(), y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, from * w, y);
        for (int i = 1; i <= 5; i++) {
            // Five moves, 40 ms apart. From 0.8 to 0.2 on a 1000 px wide view, the moves go to x =
            // 680, 560, 440, 320 and 200, after a down at 800.
            touch(view, MotionEvent.ACTION_MOVE, t + i * 40, (from + (to - from) * i / 5) * w, y);
        }
        // The up comes 40 ms after the last move, at the end point.
        touch(view, MotionEvent.ACTION_UP, t + 240, to * w, y);
        host.run(1);
    }

    private static void touch(View view, int action, long time, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch, so views must not keep it.
        e.recycle();
    }

    /** Chooses the item with the text in the action sheet shown last. */
    public void choose(String text) {
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
                // No item view is passed, only the position and id.
                items.performItemClick(null, i, i);
                host.run(1.5);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** The titles of the list (settings, account) on the top screen. */
    public List<String> rows() {
        ListView list = find(host.top().getWindow().getDecorView(), ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Taps the row of the list (settings, account) on the top screen and lets the app answer. */
    public void tapRow(int index) {
        ListView list = find(host.top().getWindow().getDecorView(), ListView.class);
        // getChildAt counts only laid-out rows, so an index past them passes a null view.
        list.performItemClick(list.getChildAt(index), index, index);
        host.run(1);
    }

    /** The shown button with the text on the top screen, or null. */
    public Button button(String text) {
        return withText(host.top().getWindow().getDecorView(), Button.class, text);
    }

    /** Presses the shown button with the text on the top screen and lets the app answer. */
    public void press(String text) {
        Button button = button(text);
        if (button == null) {
            throw new AssertionError("no button " + text + " in " + host.texts());
        }
        button.performClick();
        host.run(0.5);
    }

    // ----- views -----

    /** The first view of the type under root; fails if there is none. */
    public static <T> T find(View root, Class<T> type) {
        List<T> found = AppHost.all(root, type);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found.get(0);
    }

    /** The shown view of the type with exactly this text under root, or null. */
    public static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : AppHost.all(root, type)) {
            // The text must match exactly, and the view must be shown within root.
            if (text.contentEquals(view.getText()) && AppHost.visibleIn(view, root)) {
                return view;
            }
        }
        return null;
    }

    // ----- content -----

    /** A copy of stubs/content in the folder, for a test that changes what the server serves. */
    public static File contentCopy(File to) throws Exception {
        Path from = new File("stubs/content").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Relativized as a string so the path resolves against the target folder. The root
                // itself maps to the target.
                Path target = to.toPath().resolve(from.relativize(p).toString());
                // Files.walk lists a folder before its contents, and copying a folder makes an
                // empty one. Each file's folder therefore exists when the file is copied. An
                // existing file at the target makes Files.copy throw.
                if (!Files.isDirectory(target)) {
                    Files.copy(p, target);
                }
            }
        }
        return to;
    }

    /** Replaces the first match of the regular expression in the served file. */
    public static void edit(File file, String regex, String replacement) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The replacement follows regular-expression rules, so $ and \ are special in it. With no
        // match, the file is written back unchanged.
        Files.write(file.toPath(), text.replaceFirst(regex, replacement).getBytes(StandardCharsets.UTF_8));
    }

    /** A document of the named HTML pages under base (name.html), listed in order in a cache manifest. */
    public static DocumentDataSource manifestPages(URL base, String... names) {
        HTMLManifest manifest = new HTMLManifest();
        // For the names "a" and "b", the manifest is "CACHE MANIFEST\na.html\nb.html\n", listed in
        // the order given.
        manifest.initWithData(("CACHE MANIFEST\n" + String.join(".html\n", names) + ".html\n").getBytes(StandardCharsets.UTF_8));
        manifest.setBaseURL(base);
        return new HTMLManifestDataSource(manifest);
    }

    // ----- reflection -----

    /** Calls a (maybe non-public) method by name with the arguments given. */
    public static Object call(Object target, String name, Object... args) {
        // From the class up through its superclasses, the first method with the name and argument
        // count that accepts the arguments wins.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwrapped, so the test sees the app's own exception.
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException | IllegalArgumentException e) {
                        // another overload
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " on " + target.getClass());
    }

    /** Reads a (maybe non-public) field by name. */
    public static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // The nearest class declaring the name wins, even over a superclass's field of the
                // same name.
                return declared(c, name).get(target);
            } catch (NoSuchFieldException e) {
                // superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + target.getClass());
    }

    private static Field declared(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        declared(cls, name).set(null, value);
    }
}
