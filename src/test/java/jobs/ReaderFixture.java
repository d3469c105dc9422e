package jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import host.AppHost;
import host.FreshProcess;
import host.Singletons;
import standin.ContentServer;
import standin.SignInServer;
import standin.billing.StoreBilling;

/**
 * The app as a newly started process against the stand-in servers, and an edition reached as a
 * user reaches it: start screen, edition picker, the edition downloaded, then opened through
 * AppDelegate.openDocument. Also the user's hands in the reader: toolbar icons, action sheets,
 * and the navigations a page's script makes.
 */
final class ReaderFixture {

    /** The Atom edition: bridge (free, audio, image, products), rovers (protected), festival (audio, level 2). */
    static final String ATOM_EDITION = "urn:millbrook-courier:2015-06-07";

    final AppHost host = new AppHost();
    private final ContentServer content;
    private final SignInServer signIn;

    ReaderFixture() throws Exception {
        FreshProcess.start();
        Singletons.forget(DocumentManager.class, PPPurchasesManager.class, PPAnalyticsManager.class,
                PromoSlotsManager.class, KGAnalyticsHelper.class, PPConfig.class);
        StoreBilling.resetForTest();
        // Not the first run: no onboarding slideshow over the picker.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("is_first_time", false).commit();
        content = ContentServer.start(ContentServer.DEFAULT_PORT);
        try {
            signIn = SignInServer.start(SignInServer.DEFAULT_PORT);
        } catch (Exception e) {
            content.stop();
            throw e;
        }
    }

    /**
     * Ends the app's screens and stops the servers; forgets a changed config, which later tests
     * of this JVM would see.
     */
    void stop() {
        try {
            host.finishAll();
        } finally {
            content.stop();
            signIn.stop();
            PPConfig.setSharedConfig(null);
        }
    }

    /** The shipped Config.plist with a "Features" entry changed, as the app will read it. */
    void feature(String key, Object value) throws Exception {
        byte[] data;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Config.plist")) {
            data = in.readAllBytes();
        }
        Dictionary config = (Dictionary) PropertyList.withData(data);
        ((Dictionary) config.objectForKey("Features")).setObject(value, key);
        PPConfig shared = new PPConfig();
        Field dict = PPConfig.class.getDeclaredField("_configDict");
        dict.setAccessible(true);
        dict.set(shared, config);
        PPConfig.setSharedConfig(shared);
    }

    AppDelegate delegate() {
        return (AppDelegate) Application.delegate();
    }

    /** Starts the app, downloads the edition from the picker and opens it; returns the reader. */
    DocumentViewController open(String uuid) {
        host.launch(StartViewController.class);
        if (!host.runUntil(30, () -> host.top() instanceof DocumentPickerViewController
                && DocumentManager.sharedManager().documentWithUuid(uuid) != null)) {
            throw new AssertionError("no picker: " + host.screens());
        }
        final Document doc = DocumentManager.sharedManager().documentWithUuid(uuid);
        if (doc.state() != 5) {
            doc.authoriseAndDownload();
            if (!host.runUntil(30, () -> doc.state() == 5)) {
                throw new AssertionError("not downloaded: state " + doc.state());
            }
        }
        return reopen(doc);
    }

    /** Opens a downloaded edition from the screen on top, as the picker does, and waits for its first page. */
    DocumentViewController reopen(Document doc) {
        delegate().openDocument(doc);
        if (!host.runUntil(10, () -> host.top() instanceof DocumentViewController
                && pages((DocumentViewController) host.top()).dataSource() != null)) {
            throw new AssertionError("no reader: " + host.screens());
        }
        host.run(2);
        return (DocumentViewController) host.top();
    }

    static PPPagedDocControl pages(DocumentViewController reader) {
        return (PPPagedDocControl) call(reader, "pageControl");
    }

    static PPToolbar toolbar(DocumentViewController reader) {
        return (PPToolbar) call(reader, "toolbar");
    }

    /** The web view of the page shown. */
    static WebView pageView(DocumentViewController reader) {
        return pages(reader).innerPagedDocControlEx().mainWebView;
    }

    /** The page's script navigates to the URL (a pugpig: command or a link), as its web view reports it. */
    void pageNavigates(DocumentViewController reader, String url) {
        WebView view = pageView(reader);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        host.run(1);
    }

    /** Taps the toolbar icon with the title, as a user taps a menu item. */
    void tapIcon(PPToolbar toolbar, String title) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                call(item, "invoke");
                host.run(0.5);
                return;
            }
        }
        throw new AssertionError("no icon " + title);
    }

    /** A finger's tap on the view at (x, y) in its coordinates. */
    void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.run(1);
    }

    /** Chooses the item with the text in the action sheet shown last. */
    void choose(String text) {
        AlertDialog sheet = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = sheet.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.contentEquals((CharSequence) items.getAdapter().getItem(i))) {
                items.performItemClick(null, i, i);
                host.run(1.5);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Calls a (maybe non-public) method by name with the arguments given. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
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
    static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + target.getClass());
    }
}
