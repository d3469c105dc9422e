package jobs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.StartViewController;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.Theme;
import com.altero.pugpig.util.NotificationCenter;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.AppHost;
import host.FreshProcess;
import host.Singletons;
import standin.ContentServer;
import standin.SignInServer;
import standin.billing.StoreBilling;

/**
 * The app as a newly started process against the stand-in servers (content on 8765, sign-in on
 * 8766, the store stand-in unpaid): what an earlier test of the same JVM left in the app-wide
 * singletons is forgotten, and {@link #picker()} goes from the start screen to the edition picker.
 */
final class StandinApp {

    final AppHost host = new AppHost();
    private final ContentServer content;
    private final SignInServer signIn;

    /** Serves stubs/content; not the first run (no onboarding slideshow). */
    StandinApp() throws Exception {
        this(false, new File("stubs/content"), null);
    }

    /** Serves the folder; config, when given, stands for Config.plist. */
    StandinApp(boolean firstRun, File contentFolder, PPConfig config) throws Exception {
        FreshProcess.start();
        Singletons.forget(DocumentManager.class, Library.class, PPPurchasesManager.class, PPAnalyticsManager.class,
                KGAnalyticsHelper.class, PromoSlotsManager.class, PPConfig.class, Theme.class);
        // Screens of earlier tests are still registered for notifications: a new process has none.
        Field registrations = NotificationCenter.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        synchronized (registrations.get(null)) {
            ((List<?>) registrations.get(null)).clear();
        }
        PPConfig.setSharedConfig(config);
        StoreBilling.resetForTest();
        QCNetworkMeasurement.events.clear();
        if (!firstRun) {
            RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE)
                    .edit().putBoolean("is_first_time", false).commit();
        }
        content = ContentServer.start(ContentServer.DEFAULT_PORT, contentFolder);
        try {
            signIn = SignInServer.start(SignInServer.DEFAULT_PORT);
        } catch (Exception e) {
            content.stop();
            throw e;
        }
    }

    void stop() {
        content.stop();
        signIn.stop();
    }

    /**
     * Starts the app and waits for the edition picker to list the feed's editions with none of
     * them busy. The start screen downloads the newest edition itself when the feed answers before
     * the picker shows; on a first start that download is undone, so that tests start with
     * nothing downloaded.
     */
    DocumentPickerViewController picker() {
        boolean firstStart = host.screens().isEmpty();
        host.launch(StartViewController.class);
        if (!host.runUntil(30, () -> host.top() instanceof DocumentPickerViewController
                && ((DocumentPickerViewController) host.top()).docPicker().documents() != null
                && ((DocumentPickerViewController) host.top()).docPicker().documents().size() > 0
                && !anyBusy())) {
            throw new AssertionError("no picker with editions: " + host.screens());
        }
        for (Object o : firstStart ? DocumentManager.sharedManager().documents() : new ArrayList<>()) {
            Document doc = (Document) o;
            if (doc.state() == 5) {
                doc.clearContent();
                host.runUntil(10, () -> doc.state() == 0);
            }
        }
        host.run(0.5);
        return (DocumentPickerViewController) host.top();
    }

    private static boolean anyBusy() {
        for (Object o : DocumentManager.sharedManager().documents()) {
            int state = ((Document) o).state();
            if (state == 2 || state == 3 || state == 4 || state == 6) {
                return true;
            }
        }
        return false;
    }

    static Document edition(String uuid) {
        return DocumentManager.sharedManager().documentWithUuid("urn:millbrook-courier:" + uuid);
    }

    /** Downloads the edition as setup, without the screens. */
    void download(Document doc) {
        doc.authoriseAndDownload();
        if (!host.runUntil(30, () -> doc.state() == 5)) {
            throw new AssertionError("not downloaded: state " + doc.state());
        }
    }

    /** Waits until the top screen is of the class. */
    <T extends Activity> T await(Class<T> cls) {
        if (!host.runUntil(15, () -> cls.isInstance(host.top()))) {
            throw new AssertionError("no " + cls.getSimpleName() + ": " + host.screens());
        }
        host.run(0.5);
        return cls.cast(host.top());
    }

    /** The shown view of the class with the text, under root, or null. */
    static <T extends TextView> T find(View root, Class<T> cls, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (cls.isInstance(root) && text.contentEquals(((TextView) root).getText())) {
            return cls.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown button with the text on the top screen, or null. */
    Button button(String text) {
        return find(host.top().getWindow().getDecorView(), Button.class, text);
    }

    /** The titles of the settings or account list on the top screen. */
    List<String> rows() {
        ListView list = listView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return rows;
    }

    /** Taps the row of the settings or account list at the index and lets the app answer. */
    void tapRow(int index) {
        ListView list = listView();
        list.performItemClick(list.getChildAt(index), index, index);
        host.run(1);
    }

    private ListView listView() {
        ListView list = host.top().findViewById(android.R.id.list);
        if (list == null) {
            throw new AssertionError("no list on " + host.top());
        }
        return list;
    }

    /** Presses the shown button with the text on the top screen and lets the app answer. */
    void press(String text) {
        Button button = button(text);
        if (button == null) {
            throw new AssertionError("no button " + text + " in " + host.texts());
        }
        button.performClick();
        host.run(0.5);
    }
}
