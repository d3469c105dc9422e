/*
 * Checks Settings as reached in the running app: the list of pages, the Privacy page shown only
 * with analytics configured, the tablet layout with details beside the list, and how General's
 * text size and night mode change the reader underneath. Each test builds its own StandinApp, some
 * with a changed configuration, so no Before method is used; stop then ends it. The settings
 * helper opens the screen from the picker's toolbar and waits for it.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.DetailActivity;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPToolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import host.RespondingWebView;
import host.StandinApp;

/** Settings through the running app, reached from the picker's toolbar: the list and its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class SettingsJobsTest {

    private StandinApp app;

    @After
    public void stop() {
        app.stop();
    }

    /** Opens Settings from the picker's toolbar. */
    private SettingsViewController settings() {
        // waitFor returns the settings screen once it is on top.
        app.tapIcon(StandinApp.toolbar(app.picker()), "Settings");
        return app.waitFor(SettingsViewController.class);
    }

    @Test
    public void theListOffersGeneralEachSettingsPageAndPrivacyAndAnItemOpensItsPage() throws Exception {
        app = new StandinApp();
        settings();
        // With analytics configured, the list is General, each settings page, then Privacy.
        assertEquals(Arrays.asList("General", "About", "Privacy"), app.rows());

        app.tapRow(1);
        // Row 1 opens the first settings page as a web page based on the asset settings_1.html.
        WebView page = app.waitFor(DetailActivity.class).findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().baseUrl.endsWith("android_asset/settings_1.html"));
    }

    @Test
    public void withoutAnalyticsThereIsNoPrivacyPage() throws Exception {
        // Removing the Analytics key from the config drops the Privacy row.
        app = new StandinApp(config -> config.removeObjectForKey("Analytics"));
        settings();
        assertEquals(Arrays.asList("General", "About"), app.rows());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void onATabletAnItemOpensBesideTheList() throws Exception {
        app = new StandinApp();
        SettingsViewController settings = settings();
        View detail = settings.findViewById(R.id.settings_detail_container);
        assertNotNull("General opens first", StandinApp.withText(detail, TextView.class, "Night mode"));

        app.tapRow(2);
        // On a tablet the row opens no new screen: settings stay on top and the detail changes in
        // place.
        assertSame(settings, app.host.top());
        assertNotNull(StandinApp.withText(detail, TextView.class, "The app stores your downloaded issues and settings on this device only."));
    }

    @Test
    public void generalsTextSizeAndNightModeChangeTheReadersPageAndMoreHelpShowsTheSlideshow() throws Exception {
        // In continuous publishing the contents drawer reaches Settings over the reader.
        app = new StandinApp(StandinApp::continuous);
        DocumentViewController reader = app.reader();
        app.tapNavigation(StandinApp.toolbar(reader));
        app.tapIcon((PPToolbar) reader.findViewById(R.id.tableOfContentsToolbar), "Settings");
        app.waitFor(SettingsViewController.class);
        app.tapRow(0);
        DetailActivity general = app.waitFor(DetailActivity.class);
        // The version text is matched by prefix, and the message lists all texts on failure.
        assertTrue(app.host.texts().toString(), app.host.texts().stream().anyMatch(t -> t.startsWith("Version 1.0.4")));

        PPSegmentedControl textSize = general.findViewById(R.id.text_resize);
        app.tap(textSize, textSize.getWidth() * 5 / 6f, textSize.getHeight() / 2f, 1); // the large size
        ((CompoundButton) general.findViewById(R.id.nightmodeSwitch)).performClick();

        // The reader under the settings screens has had its pages changed.
        com.altero.pugpig.ui.WebView page = StandinApp.pageView(reader);
        // Night mode reaches the reader's page as a script that adds the night-mode class to the
        // body.
        assertTrue(RespondingWebView.scripts(page).stream()
                .anyMatch(s -> s.startsWith("document.body.classList.add(") && s.contains("pp-is-nightmode")));
        // The large size sets the paged control's font size to 2.0 and the web view's text zoom to
        // 200 percent.
        assertEquals(2.0f, StandinApp.pages(reader).fontSize(), 0);
        assertEquals(200, page.getSettings().getTextZoom());

        // Pressing More Help opens the slideshow screen.
        app.press("More Help");
        app.waitFor(SlideshowActivity.class);
    }
}
