package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import host.StandinApp;

/** Config.plist settings and their defaults (PPConfig); theme colours and fonts by key (PPTheme). */
@RunWith(RobolectricTestRunner.class)
public class ThemeAndConfigTest {

    /**
     * Per these assertions, colorForKey gives back this value when no key in its chain holds a
     * readable colour and no default is passed.
     */
    private static final int NO_COLOR = 65793;

    @Before
    public void setUp() {
        StandinApp.newProcess();
        Application.initialise(RuntimeEnvironment.getApplication());
    }

    /** A PPConfig holding the given Config.plist contents, as if read from the assets. */
    private static PPConfig config(Dictionary contents) throws Exception {
        PPConfig config = new PPConfig();
        // Reflection skips reading the assets: the dictionary goes straight into the private
        // field, so the getters below see exactly the test's contents.
        Field f = PPConfig.class.getDeclaredField("_configDict");
        f.setAccessible(true);
        f.set(config, contents);
        return config;
    }

    private static PPTheme theme(Dictionary contents) {
        // The cast is needed because init's declared return type is not PPTheme.
        PPTheme theme = (PPTheme) new PPTheme().init();
        theme.setThemeDict(contents);
        return theme;
    }

    @Test
    public void featureValuesOverrideDefaultsInTheirIntegerAndStringForms() throws Exception {
        // Features mixes forms: booleans, the integer 2 for toolbar visibility, an integer timeout
        // and the string "Continuous" for Mode, while the tracking id sits at the root rather than
        // under Features.
        Dictionary features = Dictionary.withObjectsAndKeys(false, "Enable Scrapbooking", true, "Prompt For Rating",
                2, "Toolbar Visibility", 30, "Return to front page timeout", "Continuous", "Mode");
        PPConfig config = config(Dictionary.withObjectsAndKeys(features, "Features", "UA-1", "Google Analytics Tracking ID"));

        assertFalse(config.enableScrapbooking());
        // Enable Synopsis is absent from Features, so this true is its default.
        assertTrue(config.enableSynopsis());
        assertTrue(config.promptForRating());
        // The integer 2 maps to Always.
        assertEquals(PPToolbarVisibility.Always, config.toolbarVisibility());
        assertEquals(30, config.returnToFrontPageTimeoutInSeconds());
        assertTrue(config.continuousPublishing());
        // The old root-level tracking id still reaches the analytics settings.
        assertEquals("UA-1", ((Dictionary) config.analyticsDictionary().objectForKey("KGGoogleAnalytics"))
                .objectForKey("Google Analytics Tracking ID"));

        // Each pair is a string setting and the enum constant it must map to, so "ALWAYS" and
        // "autotop" map regardless of case and "sometimes" maps to Auto.
        String[][] visibility = {{"autotop", "AutoTop"}, {"ALWAYS", "Always"}, {"sometimes", "Auto"}};
        for (String[] v : visibility) {
            // The config is not rebuilt, so toolbarVisibility must read the shared features
            // dictionary on each call for this loop to pass.
            features.setObject(v[0], "Toolbar Visibility");
            assertEquals(v[0], PPToolbarVisibility.valueOf(v[1]), config.toolbarVisibility());
        }
    }

    @Test
    public void themeColoursResolveByKeyThroughFallbacks() {
        // currentTheme is used as it is, so the expected values are those of the theme loaded once
        // Application is initialised.
        PPTheme theme = PPTheme.currentTheme();

        assertEquals(0xFF1E4A8C, theme.colorForKey("PrimaryColor"));
        assertEquals(0xFFF5F5F5, theme.colorForKey("Toolbar.BackgroundColor"));
        // Settings.Toolbar.BackgroundColor has its own value, distinct from the shared toolbar
        // colour.
        assertEquals(0xFFF2F2F2, theme.colorForKey("Settings.Toolbar.BackgroundColor"));
        // A key that neither the theme nor its fallbacks set gives NO_COLOR.
        assertEquals(NO_COLOR, theme.colorForKey("Feeds.List.BackgroundColor"));
        assertEquals(NO_COLOR, theme.colorForKey("No.Such.Color"));
        // A passed default is used only when nothing is found; the next assertion shows that a
        // found colour beats it.
        assertEquals(Color.RED, theme.colorForKey("No.Such.Color", Color.RED));
        assertEquals(0xFF1E4A8C, theme.colorForKey("PrimaryColor", Color.RED));
    }

    @Test
    public void colourValuesAndPlatformKeysOnAPhone() {
        // On a phone only the plain key and the ~phone key apply, and the ~tablet variant is
        // ignored; the values cover a hex string, a colour name, an integer and unparseable text.
        PPTheme theme = theme(Dictionary.withObjectsAndKeys(
                "#111111", "Bar.BackgroundColor", "#222222", "Bar.BackgroundColor~tablet",
                "redColor", "Bar.TextColor~phone", 7, "Bar.TintColor", "not a colour", "Bar.LineColor"));

        assertTrue(theme.isPhone);
        // The six-digit hex #111111 gains full alpha, giving 0xFF111111.
        assertEquals(0xFF111111, theme.colorForKey("Bar.BackgroundColor"));
        // redColor is read as Color.RED, reached through the ~phone suffix.
        assertEquals(Color.RED, theme.colorForKey("Bar.TextColor"));
        // Neither a number nor free text is accepted as a colour; both give NO_COLOR.
        assertEquals(NO_COLOR, theme.colorForKey("Bar.TintColor"));
        assertEquals(NO_COLOR, theme.colorForKey("Bar.LineColor"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletKeysWinOnATablet() {
        // The sw600dp qualifier above makes Robolectric report a 600dp smallest width, which
        // PPTheme treats as a tablet.
        PPTheme theme = theme(Dictionary.withObjectsAndKeys(
                "#111111", "Bar.BackgroundColor", "#222222", "Bar.BackgroundColor~tablet",
                "redColor", "Bar.TextColor~phone", "#333333", "ToolbarColor~tablet"));

        assertFalse(theme.isPhone);
        // The ~tablet key beats the plain key.
        assertEquals(0xFF222222, theme.colorForKey("Bar.BackgroundColor"));
        // The ~phone key is skipped on a tablet, and there is no plain key to fall back to.
        assertEquals(NO_COLOR, theme.colorForKey("Bar.TextColor"));
        // Toolbar.BackgroundColor falls back to ToolbarColor, found here under its ~tablet form.
        assertEquals(0xFF333333, theme.colorForKey("Toolbar.BackgroundColor"));
        // An unset font gets size 16 scaled by scaleToDisplayDensity here, whereas the phone-sized
        // test below expects scaleToDisplaySize for the same case.
        assertEquals(theme.scaleToDisplayDensity(16f), theme.fontForKey("Any.Font").size, 0.01f);
    }

    @Test
    public void fontsByKeyWithSizeScaleAndFallbackName() {
        // NoSuchFont-Bold names no installed font, FontScale 1.5 multiplies the sizes, and a
        // PrimaryButton.FontSize of 0 counts as unset.
        PPTheme theme = theme(Dictionary.withObjectsAndKeys(
                "NoSuchFont-Bold", "Title.Font", 20f, "Title.FontSize", 1.5f, "FontScale",
                "Plain", "BoldFontName", 0f, "PrimaryButton.FontSize"));

        Font missing = theme.fontForKey("Body.Font");
        // With no Body.Font entry, the default typeface and the default size 16, scaled, are used.
        assertSame(Typeface.DEFAULT, missing.typeface);
        assertEquals(theme.scaleToDisplaySize(16f), missing.size, 0.01f);
        // fontForKeyIfItExists returns null where fontForKey would give the default font.
        assertNull(theme.fontForKeyIfItExists("Body.Font", 16f));

        Font title = theme.fontForKey("Title.Font");
        // The unknown font's -Bold suffix still yields a bold style.
        assertEquals(Typeface.BOLD, title.typeface.getStyle());
        // 20 comes from Title.FontSize, is scaled for the display and then multiplied by 1.5.
        assertEquals(theme.scaleToDisplaySize(20f) * 1.5f, title.size, 0.01f);

        // PrimaryButton.Font falls back to BoldFontName; a size below 1 counts as unset.
        Font button = theme.fontForKey("PrimaryButton.Font", 14f);
        // BoldFontName "Plain" gives a normal style.
        assertEquals(Typeface.NORMAL, button.typeface.getStyle());
        // The 0 size is ignored, so the passed 14 is scaled and multiplied by 1.5.
        assertEquals(theme.scaleToDisplaySize(14f) * 1.5f, button.size, 0.01f);
    }

    @Test
    public void screenKeysInheritTheSharedKeysTheyFallBackTo() {
        // Only shared keys are set; the lookups below ask for screen-specific keys that must fall
        // back to them.
        PPTheme theme = theme(Dictionary.withObjectsAndKeys(false, "SearchControl.ShowTitle",
                "#123456", "Settings.Toolbar.TintColor", "#654321", "Document.Products.NavigationTintColor"));

        // The passed default true loses to the shared false.
        assertFalse(theme.booleanForKey("Scrapbook.SearchControl.ShowTitle", true));
        // Settings.Details.Toolbar.TintColor reaches Settings.Toolbar.TintColor.
        assertEquals(0xFF123456, theme.colorForKey("Settings.Details.Toolbar.TintColor"));
        // Wishlist.Products.List.Toolbar.TintColor reaches Document.Products.NavigationTintColor.
        assertEquals(0xFF654321, theme.colorForKey("Wishlist.Products.List.Toolbar.TintColor"));
    }

    @Test
    public void theProductsPageGetsAStylesFontNameAndSizeUnderTheirOwnKeys() {
        ShoppingViewController shopping = new ShoppingViewController();
        // The theme field is replaced directly on a new controller that is never started.
        shopping.theme = theme(Dictionary.withObjectsAndKeys(
                "Georgia", "Document.Products.Title.Font", "18px", "Document.Products.Title.FontSize"));
        StringBuilder json = new StringBuilder();
        // Dots in the style key become underscores, and the font name and the size are appended as
        // separate entries.
        shopping.addFontToThemeJSON(json, "Document.Products.Title");

        // Values pass through exactly as set: the font name, and "18px" as a string.
        assertTrue(json.toString(), json.toString().startsWith("'Document_Products_Title' : 'Georgia' ,"));
        assertTrue(json.toString(), json.toString().endsWith("'Document_Products_Title_FontSize' : '18px', "));
    }
}
