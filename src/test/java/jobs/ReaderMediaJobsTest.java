/*
 * Checks the reader's media features: the audio popover and its track list with play, pause, next
 * and previous, the full-screen image viewer opened by a page command, and the shopping page
 * opened by the products command. Each test starts from a fresh StandinApp with the reader open on
 * the Atom edition, uses the RespondingWebView shadow for web views, and stops the app afterwards.
 * Private fields of the reader and player are read by reflection through field.
 */
package jobs;

import static host.StandinApp.field;
import static host.StandinApp.toolbar;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.URL;
import java.util.List;

import host.AppHost;
import host.RespondingWebView;
import host.StandinApp;

/** The reader's audio player, full-screen image viewer and shopping page on the Atom sample edition. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RespondingWebView.class)
public class ReaderMediaJobsTest {

    private StandinApp app;
    private DocumentViewController reader;

    @Before
    public void start() throws Exception {
        app = new StandinApp();
        reader = app.open(StandinApp.ATOM_EDITION);
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void theEditionsTracksListInThePlayerAndPlayPauseNextAndPreviousWork() {
        SoundPlayerControl player = (SoundPlayerControl) field(reader, "_audioControl");
        @SuppressWarnings("unchecked")
        List<Dictionary> tracks = (List<Dictionary>) field(player, "tracklist");
        for (Dictionary track : tracks) {
            // The platform's player knows the enclosure: a one-minute sound, ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(track.objectForKey("href").toString())), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        // Tapping Audio shows the popover that holds the player.
        app.tapIcon(toolbar(reader), "Audio");
        assertEquals(View.VISIBLE, ((View) field(reader, "_audioPopoverView")).getVisibility());
        ListView list = (ListView) field(player, "trackListView");
        assertEquals(2, list.getAdapter().getCount());
        // Each row reads as its two texts in order, the track's title first.
        assertEquals(List.of("Bridge reopening report", "Ann Whitfield"), AppHost.texts(list.getAdapter().getView(0, null, list)));
        assertEquals(List.of("Festival brass band", "Millbrook Silver Band"), AppHost.texts(list.getAdapter().getView(1, null, list)));

        View previous = player.findViewWithTag(SoundPlayerControl.prevButtonTag);
        View play = player.findViewWithTag(SoundPlayerControl.playButtonTag);
        View next = player.findViewWithTag(SoundPlayerControl.nextButtonTag);
        // click runs the host half a unit after each press, so the player's state has changed
        // before the asserts.
        click(play);
        assertTrue(player.playing());
        assertEquals(0, player.trackNumber());
        click(play);
        assertFalse(player.playing());
        // Next moves to track 1 and starts playing even from pause; previous then returns to track
        // 0 and keeps playing.
        click(next);
        assertEquals(1, player.trackNumber());
        assertTrue(player.playing());
        click(previous);
        assertEquals(0, player.trackNumber());
        assertTrue(player.playing());
    }

    @Test
    public void aPagesImageCommandOpensTheImageFullScreenWithItsCaption() {
        // A page navigation to the image command with an image id opens the image screen.
        app.pageNavigates(reader, "pugpig://onImageClick/bridge-photo");

        assertTrue(app.host.top() instanceof ImageViewController);
        assertTrue(app.host.texts().contains("The repaired stone arches of the Mill Lane bridge"));
        // Back closes the image screen and returns to the same reader instance.
        app.host.back();
        assertSame(reader, app.host.top());
    }

    @Test
    public void theProductsCommandOpensTheShoppingPageWithTheEditionsProductsUrl() throws Exception {
        app.pageNavigates(reader, "pugpig://browseproductlist");

        assertTrue(app.host.top() instanceof ShoppingViewController);
        // The shopping screen's page is loaded as data with an asset base URL, so the test
        // inspects the last such load.
        android.webkit.WebView page = (android.webkit.WebView) field(app.host.top(), "webView");
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/shopping/index.html", shown.baseUrl);
        URL products = ShoppingViewController.productURLFromDocument(StandinApp.edition("2015-06-07"));
        assertTrue(products.toString().endsWith("/products.json"));
        // The loaded data embeds the products URL derived from the edition and the command URL
        // that launched the screen.
        assertTrue(shown.data.contains("var productsURL = '" + products + "';"));
        assertTrue(shown.data.contains("var launchURL = 'pugpig://browseproductlist';"));
    }

    private void click(View button) {
        button.performClick();
        app.host.run(0.5);
    }

    @Test
    public void aPlayerGivenItsPermissionsBeforeItsPagesListsTheTracksOnceAttached() {
        // Builds a second player and gives it permissions before its page control; attaching the
        // reader's own control afterwards must still fill the two-track list.
        SoundPlayerControl player = new SoundPlayerControl(reader);
        player.setPermissionsProvider(reader);
        player.initWithPageControl((com.altero.pugpig.ui.PagedDocControl) field(field(reader, "_audioControl"), "attachedControl"));

        assertEquals(2, ((ListView) field(player, "trackListView")).getAdapter().getCount());
    }
}
