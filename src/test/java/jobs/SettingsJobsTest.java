package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.quantcast.measurement.service.QCNetworkMeasurement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/**
 * Settings through the running app: the list and its pages, General and Privacy. The way to
 * Settings (the picker's toolbar) and General's Reset are covered with the app's start and
 * navigation (AppDelegateTest); here the settings screen is launched as the toolbar launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private StandinApp app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void theListOffersGeneralEachSettingsPageAndPrivacyAndAnItemOpensItsPage() throws Exception {
        app = new StandinApp();
        app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        assertEquals(Arrays.asList("General", "About", "Privacy"), app.rows());

        app.tapRow(1);
        DetailActivity about = app.await(DetailActivity.class);
        assertTrue(app.host.texts().contains("About"));
        WebView page = about.findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("android_asset/settings_1.html"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("About this app"));
    }

    @Test
    public void withoutAnalyticsThereIsNoPrivacyPage() throws Exception {
        PPConfig config = new PPConfig() {
            @Override
            public Dictionary analyticsDictionary() {
                return new Dictionary();
            }
        };
        config.init();
        app = new StandinApp(false, new File("stubs/content"), config);
        app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        assertEquals(Arrays.asList("General", "About"), app.rows());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void onATabletAnItemOpensBesideTheList() throws Exception {
        app = new StandinApp();
        SettingsViewController settings = app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        View detail = settings.findViewById(R.id.settings_detail_container);
        assertTrue("General opens first", StandinApp.find(detail, TextView.class, "Night mode") != null);

        app.tapRow(2);
        assertSame(settings, app.host.top());
        assertNotNull(StandinApp.find(detail, TextView.class, "The app stores your downloaded issues and settings on this device only."));
    }

    @Test
    public void generalSetsTextSizeAndNightModeKeepsThemAndShowsHelpAndVersion() throws Exception {
        app = new StandinApp();
        app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        app.tapRow(0);
        DetailActivity general = app.await(DetailActivity.class);
        assertTrue(app.host.texts().toString(), app.host.texts().stream().anyMatch(t -> t.startsWith("Version 1.0.4")));

        PPSegmentedControl textSize = general.findViewById(R.id.text_resize);
        tap(textSize, textSize.getWidth() * 5 / 6f, textSize.getHeight() / 2f); // the large size
        assertEquals(2.0f, new UserDefaults().floatForKey("fontSize"), 0f);
        CompoundButton nightMode = general.findViewById(R.id.nightmodeSwitch);
        assertFalse(nightMode.isChecked());
        nightMode.performClick();
        assertTrue(new UserDefaults().boolForKey("KGNightMode"));

        app.host.back();
        app.tapRow(0);
        general = app.await(DetailActivity.class);
        assertEquals(2, ((PPSegmentedControl) general.findViewById(R.id.text_resize)).selectedItem());
        assertTrue(((CompoundButton) general.findViewById(R.id.nightmodeSwitch)).isChecked());

        app.press("More Help");
        app.await(SlideshowActivity.class);
    }

    @Test
    public void privacyShowsThePolicyAndTheOptOutStopsTrackingAndIsKept() throws Exception {
        app = new StandinApp();
        app.host.launch(SettingsViewController.class);
        app.host.run(0.5);
        app.tapRow(2);
        DetailActivity privacy = app.await(DetailActivity.class);
        assertTrue(app.host.texts().contains("The app stores your downloaded issues and settings on this device only."));
        CompoundButton optOut = privacy.findViewById(R.id.analytics_toggle);
        assertFalse(optOut.isChecked());
        assertTrue(KGAnalyticsManager.sharedInstance().isEnabled());

        optOut.performClick();
        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        int sessions = QCNetworkMeasurement.events.size();
        app.host.back(); // the settings list shows again: no session is measured
        assertEquals(sessions, QCNetworkMeasurement.events.size());

        app.tapRow(2);
        privacy = app.await(DetailActivity.class);
        assertTrue(((CompoundButton) privacy.findViewById(R.id.analytics_toggle)).isChecked());
    }

    /** A finger down and up at the point. */
    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        app.host.run(0.2);
    }
}
