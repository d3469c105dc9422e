/*
 * Resolves UI styling values (colors, fonts, drawable ids and booleans) from a property list
 * loaded out of the app's assets, and keeps one shared instance reachable through currentTheme.
 * Each typed getter that takes a key goes through entryForKey. That method tries a key ending in
 * ~phone or ~tablet, then the plain key, then an ordered chain of fallback keys from a built-in
 * map, recursing through each one. Color and font results are memoized per key in two caches that
 * initWithListNamed creates, so that method (or init) has to run before any lookup. Font sizes are
 * multiplied by the screen density, a phone/tablet factor and an optional FontScale entry, each
 * read once and kept in a field.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the loaded theme dictionary plus lazily built lookup tables. An instance is not usable for
 * lookups until initWithListNamed or init has set the dictionary and both caches.
 */
public class Theme {

    /**
     * Backing field for currentTheme. It is package-private, so code in this package can assign it
     * directly, bypassing the type check in setCurrentTheme.
     */
    static Theme sharedInstance;
    /**
     * Theme entries as loaded from the plist. When loading yields null, setThemeDict stores the
     * four-color default dictionary instead.
     */
    private Dictionary _themeDict;
    /**
     * Selects the ~phone suffix in entryForKey. It is set once from isTablet during initialization
     * and is not updated afterwards. On an instance that was never initialized it stays false, so
     * lookups use the ~tablet variants.
     */
    public boolean isPhone = false;

    /**
     * Fallback chains keyed by theme key, each value an ArrayList of keys. The map is built on the
     * first call to keysMap and reused after that.
     */
    private Dictionary _keysMap;
    /**
     * Per-key color results, including the NO_COLOR marker for misses, so each key is resolved and
     * parsed only once while this cache is in place.
     */
    private Dictionary _colorCache;
    /**
     * Per-key Font objects. The theme key is the only cache key, so the size chosen by the first
     * call for a key also applies to every later call for it.
     */
    private Dictionary _fontCache;

    public Object initWithListNamed(String fileName) {
        if(this != null) {
            URL fileURL = URLUtils.URLWithString("file:///android_asset/" + fileName + ".plist");
            // If the property-list reader yields null here, setThemeDict substitutes the default
            // colors instead of storing null.
            setThemeDict((Dictionary) PropertyList.withContentsOfURL(fileURL));
            // Read here because entryForKey needs the device class on every lookup. This call goes
            // through the application context, so that context has to be available by the time the
            // theme is initialized.
            isPhone = !isTablet();
            // Fresh caches are required after a dictionary change. Without them, colorForKey and
            // fontForKey would dereference null on their first lookup.
            setColorCache(new Dictionary());
            setFontCache(new Dictionary());
        }

        return this;
    }

    /**
     * Uses the default asset name "Theme", which currentTheme relies on when it builds the shared
     * instance.
     */
    public Object init() {
        return initWithListNamed("Theme");
    }

    /**
     * Lazily creates the shared theme (a PPTheme, as PPTheme.currentTheme expects) from the
     * default asset on first use; later calls return the same instance until setCurrentTheme
     * replaces it.
     */
    public static Theme currentTheme() {
        if(sharedInstance == null) {
            // init runs on the new object before it is stored, so a theme created here already has
            // its dictionary and both caches.
            sharedInstance = (Theme)new PPTheme().init();
        }
        return sharedInstance;
    }

    /**
     * Replaces the shared theme only when the argument is a Theme or a subclass of it; any other
     * object is ignored and the previous instance stays. A null argument throws
     * NullPointerException from getClass. The object is stored as passed, so it needs to be
     * initialized beforehand for lookups to work.
     */
    public static void setCurrentTheme(Object theme) {
        if (Theme.class.isAssignableFrom(theme.getClass())) {
            sharedInstance = (Theme)theme;
        }
    }

    /**
     * Looks up a raw theme value, returning null when no candidate key has one. For
     * "Document.ActionButton.BackgroundColor" on a phone, it first tries
     * "Document.ActionButton.BackgroundColor~phone", then the plain key. It then recurses into
     * "PrimaryButton.BackgroundColor", which tries its own two forms and then "ButtonColor" and
     * "PrimaryColor". The first non-null value in that depth-first order wins. Nothing is cached
     * here; the typed getters do the caching.
     */
    public Object entryForKey(String key) {

        Object value = null;

        // A null key skips every lookup and yields null.
        if (key != null) {
            // String.format builds, for example, "Toolbar.Font~phone" or "Toolbar.Font~tablet"
            // from the key "Toolbar.Font".
            String platformKey;
            // platformKey is either <key>~phone or <key>~tablet
            if (isPhone) {
                platformKey = String.format("%s~phone", key);
            }
            else {
                platformKey = String.format("%s~tablet", key);
            }

            // The device-specific entry takes priority, so one plist can carry phone and tablet
            // variants of the same setting alongside a shared plain value.
            value = themeDict().objectForKey(platformKey);

            // If no value found, look for straight key
            if (value == null) {
                value = themeDict().objectForKey(key);
            }

            if (value == null) {
                // A key absent from the map and a key mapped to an empty list both end the search
                // with null. The cast assumes the map values were built by
                // DictionaryFromKeysAndObjects.
                ArrayList<String> fallbackKeys = (ArrayList<String>)keysMap().objectForKey(key);

                if (fallbackKeys != null) {
                    // Try to find value for any of the fallback keys.
                    for (int i = 0; i < fallbackKeys.size(); ++i) {
                        String fallbackKey = fallbackKeys.get(i);
                        // Recursion applies the full platform, plain and fallback sequence to each
                        // fallback key, so chains can be several levels deep. The map has to stay
                        // free of loops, because a key that leads back to itself would recurse
                        // until the stack overflows.
                        value = entryForKey(fallbackKey);
                        if (value != null) {
                            // List order is priority order. The first fallback that resolves stops
                            // the loop, and the later keys are never consulted.
                            break;
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * Returns a packed color int for the key. It returns NO_COLOR when no String entry resolves;
     * otherwise it returns whatever PPColorUtils.colorFromString produces for the name.
     */
    public int colorForKey(String key) {

        int result;
        // A cache hit returns immediately, including a cached NO_COLOR, so after the first call a
        // missing key costs only one dictionary lookup.
        Object color = colorCache().objectForKey(key);

        if(color != null) {
            // Values stored by this method are boxed ints, so this unboxing cast matches them.
            result = (Integer)color;
        }
        else {
            Object colorString = entryForKey(key);
            int value = PPColorUtils.NO_COLOR;

            // Non-string values, such as numbers or booleans, are treated like missing entries and
            // leave the result at NO_COLOR.
            if (colorString != null && String.class.isAssignableFrom(colorString.getClass())) {
                // Strip a trailing "Color" suffix from the color name.
                String colorName = (String)colorString;
                // For example, "redColor" becomes "red", while "#FF0000" has no such suffix and is
                // passed unchanged.
                if (colorName.endsWith("Color")) {
                    colorName = colorName.substring(0, colorName.length() - "Color".length());
                }
                value = PPColorUtils.colorFromString(colorName);
            }
            result = value;

            // The result is stored even when it is NO_COLOR, which is what makes later misses
            // cheap. Entries from a replaced dictionary only take effect once a new cache is in
            // place.
            colorCache().setObject(result, key);
        }

        return result;
    }

    /**
     * The default is applied on each call rather than cached, so different callers can pass
     * different defaults for the same missing key.
     */
    public int colorForKey(String key, int defaultColor) {
        // 0x010101 marks a missing color; fall back to defaultColor then.
        int result = colorForKey(key);
        return result != PPColorUtils.NO_COLOR? result : defaultColor;
    }

    /**
     * Uses 16 as the unscaled default size. On a phone with density 2.0 that becomes 16 × 2.0 ×
     * 0.75 = 24 before any FontScale is applied.
     */
    public Font fontForKey(String key) {
        return fontForKey(key, 16.0F);
    }

    /**
     * Returns null instead of a default-typeface font when the key resolves to nothing, so callers
     * can keep their own font. When a name exists it delegates to fontForKey, so the result is
     * cached under the same key.
     */
    public Font fontForKeyIfItExists(String key, float defaultSize) {
        Object fontName = entryForKey(key);
        return fontName == null? null : fontForKey(key, defaultSize);
    }

    /**
     * Builds and caches a Font whose size comes from the entry <key>Size and whose face comes from
     * the entry <key>, both resolved through entryForKey with fallbacks. Because the cache is
     * keyed only by the theme key, a later call with a different defaultSize returns the font
     * built by the first call.
     */
    public Font fontForKey(String key, float defaultSize) {
        Font font = (Font)fontCache().objectForKey(key);

        if(font == null) {
            // The size key gets its own fallback chain; for example, "Feeds.Title.Font" reads
            // "Feeds.Title.FontSize". The value has to be stored as a Float, since any other
            // number type would fail the cast below.
            Object fontSize = entryForKey(key + "Size");
            float size;

            // A size entry that resolves to nothing, even after all fallbacks, uses defaultSize.
            if (fontSize == null) {
                size = defaultSize;
            }
            else {
                size = (Float)fontSize;
            }

            // Sizes below 1, including 0 and negative values, count as unset and fall back to
            // defaultSize.
            if(size < 1.0F) {
                size = defaultSize;
            }

            // Density and device scale apply to every size. For example, size 20 on a tablet with
            // density 1.5 becomes 30.
            size = scaleToDisplaySize(size);

            // This default-typeface font is what gets cached and returned when the key has no font
            // name.
            font = new Font(Typeface.DEFAULT, size);

            Object fontName = entryForKey(key);
            // Only the named-font branch below applies FontScale. A key without a font name
            // therefore gets a density-scaled size without that extra factor.
            if(fontName != null) {

                // The font entry must be a String; any other value type would fail this cast.
                String name = (String)fontName;

                // FontScale is read once per instance and kept even if the dictionary is replaced
                // later. It resolves through entryForKey, so ~phone and ~tablet variants apply,
                // and it must be stored as a Float.
                if(_fontScale == null) {
                    _fontScale = (Float)entryForKey("FontScale");
                }
                if(_fontScale == null) {
                    // Without a FontScale entry the factor is 1, so sizes stay unchanged.
                    _fontScale = 1.0F;
                }

                // Applied after density and device scaling, so the three factors multiply. For
                // example, 16 × 2.0 × 0.75 × 1.25 gives 30.
                size *= _fontScale;

                Typeface typeFace = null;
                // The asset name is tried as given, then with .ttf appended, then with .otf
                // appended. So "Serif-Bold" can match Serif-Bold, Serif-Bold.ttf or Serif-Bold.otf
                // under assets. Each failure is caught, and only the third failure logs, leaving
                // typeFace null.
                try {
                    typeFace = Typeface.createFromAsset(Application.context().getAssets(), name);
                }
                catch (Exception e) {
                    try {
                        typeFace = Typeface.createFromAsset(Application.context().getAssets(), name + ".ttf");
                    }
                    catch (Exception e2) {
                        try {
                            typeFace = Typeface.createFromAsset(Application.context().getAssets(), name + ".otf");
                        }
                        catch (Exception e3) {
                            // Logged once per uncached key, because the fallback font built below
                            // is cached and later calls never reach this point.
                            Helper.Log("ERROR: Unable to open font file: assets/%s (also checked .ttf and otf extensions)", name);
                        }
                    }
                }

                if (typeFace == null) {
                    // When no file loads, the name still picks the style. A name containing "Bold"
                    // gets a bold sans-serif font and any other name gets a normal one, both at
                    // the FontScale-adjusted size.
                    font = new Font("Sans-Serif", name != null && name.contains("Bold")? Typeface.BOLD : Typeface.NORMAL, size);
                }
                else {
                    // The loaded face replaces the default-typeface font built earlier and uses
                    // the fully scaled size.
                    font = new Font(typeFace, size);
                }
            }

            // Cached whichever branch built it, so a failed font load is not retried for this key
            // while the cache lives.
            fontCache().setObject(font, key);
        }

        return font;
    }

    /**
     * Returns a drawable resource id for the resource name stored under the key, or 0 when the key
     * resolves to nothing. The entry must be a String.
     */
    public int imageForKey(String key) {

        String name = (String)entryForKey(key);

        if(name == null) {
            return 0;
        }

        return imageForResourceName(name);
    }

    /**
     * Resolves a drawable by name within the app's own package. getIdentifier returns 0 for names
     * it cannot find, and any exception also maps to 0, so callers check for 0 rather than catch.
     * Names are resource names without an extension, for example "background" for
     * res/drawable/background.png.
     */
    public int imageForResourceName(String imageName) {

        int imageID = 0;

        try {
            imageID = Application.context().getResources().getIdentifier(imageName, "drawable", Application.context().getPackageName());
        }
        catch(Exception e) {
            imageID = 0;
        }

        return imageID;
    }

    /**
     * Returns defaultValue only when nothing resolves. The entry has to be a Boolean; a string
     * such as "YES" would fail the cast.
     */
    public boolean booleanForKey(String key, boolean defaultValue) {

        Boolean value = (Boolean)entryForKey(key);

        if(value != null) {
            return value;
        }

        return defaultValue;
    }



    //  Fallback keys for theme entries, tried in order when a key has no value.
    private Dictionary keysMap() {

        // The fallback map is built on first use and reused for the life of the instance,
        // whichever dictionary is loaded.
        if(_keysMap == null) {
            // Entries alternate between a key and a String[] of fallbacks, the pairing that
            // DictionaryFromKeysAndObjects relies on. A key with an empty array behaves the same
            // as an unmapped key in entryForKey. Fallbacks are tried left to right and each is
            // resolved recursively, so a chain here only matters when the plist lacks a direct
            // value for the key.
            setKeysMap(DictionaryFromKeysAndObjects(new Object[] {
            //  Global theme settings.
                "FontScale", new String[] {},

            //  Controls.
                "PrimaryButton.BackgroundColor", new String[] { "ButtonColor", "PrimaryColor" },
                "PrimaryButton.Font", new String[] { "BoldFontName" },

                "SecondaryButton.OutlineColor", new String[] { "ButtonColor", "PrimaryColor" },
                "SecondaryButton.Font", new String[] { "BoldFontName" },

            //  Toolbar.
                "Toolbar.NavigationIcon", new String[] {},
                "Toolbar.Icons", new String[] {},
                "Toolbar.BackgroundColor", new String[] { "ToolbarColor" },
                "Toolbar.TintColor", new String[] { "SecondaryColor" },
                "Toolbar.TextColor", new String[] {},
                "Toolbar.Font", new String[] { "BoldFontName" },

            //  Scrapbook Overlay.
                "ScrapbookOverlay.TextColor", new String[] {},
                "ScrapbookOverlay.Font", new String[] { "FontName" },
                "ScrapbookOverlay.FontSize", new String[] {},

            //  Feeds.
                "Feeds.BackgroundImage.Landscape", new String[] { "Feeds.BackgroundImage", "BackgroundImage" },
                "Feeds.BackgroundImage.Portrait", new String[] { "Feeds.BackgroundImage", "BackgroundImage" },
                "Feeds.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
                "Feeds.Title.TextColor", new String[] { "Feeds.TextColor" },
                "Feeds.Title.Font", new String[] { "FontName" },
                "Feeds.Title.FontSize", new String[] {},
                "Feeds.List.TextColor", new String[] { "SecondaryColor" },
                "Feeds.List.BackgroundColor", new String[] {},
                "Feeds.List.SelectionTextColor", new String[] { "PrimaryColor" },
                "Feeds.List.SelectionBackgroundColor", new String[] {},
                "Feeds.List.Font", new String[] { "BoldFontName" },
                "Feeds.List.FontSize", new String[] {},

            //  Splash.
                "Splash.ProgressMessage.TextColor", new String[] { "PrimaryColor" },
                "Splash.ProgressMessage.Font", new String[] { "FontName" },
                "Splash.ProgressMessage.FontSize", new String[] {},
                "Splash.ProgressBarColor", new String[] { "PrimaryButton.BackgroundColor" },

            //  Picker.
                "Picker.BackgroundImage", new String[] { "BackgroundImage" },
                "Picker.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
                "Picker.IconColor", new String[] { "SecondaryColor" },

                "Picker.Description.TextColor", new String[] { "Picker.TextColor" },
                "Picker.Description.Font", new String[] { "FontName" },
                "Picker.Description.FontSize", new String[] {},

                "Picker.EditionLabel.TextColor", new String[] { "Picker.TextColor" },
                "Picker.EditionLabel.Font", new String[] { "FontName" },
                "Picker.EditionLabel.FontSize", new String[] {},

                "Picker.HeroStatusLabel.BackgroundColor", new String[] { "Picker.EditionStatusLabel.BackgroundColor" },
                "Picker.HeroStatusLabel.TextColor", new String[] { "Picker.EditionStatusLabel.TextColor" },

                "Picker.EditionStatusLabel.BackgroundColor", new String[] { "PrimaryColor" },
                "Picker.EditionStatusLabel.TextColor", new String[] {},
                "Picker.EditionStatusLabel.Font", new String[] { "BoldFontName" },
                "Picker.EditionStatusLabel.FontSize", new String[] {},

                "Picker.FilterTabs.TextColor", new String[] { "SecondaryColor" },
                "Picker.FilterTabs.BackgroundColor", new String[] {},
                "Picker.FilterTabs.SelectionTextColor", new String[] { "PrimaryColor" },
                "Picker.FilterTabs.SelectionBackgroundColor", new String[] {},
                "Picker.FilterTabs.Font", new String[] { "BoldFontName" },
                "Picker.FilterTabs.FontSize", new String[] {},

                "Picker.NoDocumentsLabel.Font", new String[] { "FontName" },
                "Picker.NoDocumentsLabel.FontSize", new String[] {},

                "Picker.Toolbar.NavigationIcon", new String[] {},
                "Picker.Toolbar.Icons", new String[] {},
                "Picker.Toolbar.BackgroundColor", new String[] { "Picker.BackgroundColor" },
                "Picker.Toolbar.TintColor", new String[] { "Picker.IconColor" },
                "Picker.Toolbar.TextColor", new String[] { "Picker.IconColor" },
                "Picker.Toolbar.Font", new String[] { "Toolbar.Font" },
                "Picker.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },

            //  Document.
                "Document.BackgroundImage", new String[] { "BackgroundImage" },
                "Document.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
                "Document.TextColor", new String[] {},

                "Document.Toolbar.NavigationIcon", new String[] {},
                "Document.Toolbar.Icons", new String[] {},
                "Document.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
                "Document.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
                "Document.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
                "Document.Toolbar.Font", new String[] { "Toolbar.Font" },
                "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },
                "Document.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },

                "Document.TitleLabel.TextColor", new String[] { "Document.TextColor" },
                "Document.TitleLabel.Font", new String[] { "BoldFontName" },
                "Document.TitleLabel.FontSize", new String[] {},
                "Document.DateLabel.TextColor", new String[] { "Document.TextColor" },
                "Document.DateLabel.Font", new String[] { "BoldFontName" },
                "Document.DateLabel.FontSize", new String[] {},

                "Document.PageTitleLabel.TextColor", new String[] { "Document.TextColor" },
                "Document.PageTitleLabel.Font", new String[] { "BoldFontName" },
                "Document.PageTitleLabel.FontSize", new String[] {},
                "Document.DescriptionLabel.TextColor", new String[] { "Document.TextColor" },
                "Document.DescriptionLabel.Font", new String[] { "FontName" },
                "Document.DescriptionLabel.FontSize", new String[] {},

                "Document.DownloadSizeLabel.TextColor", new String[] { "Document.TextColor", "PrimaryColor" },
                "Document.DownloadSizeLabel.Font", new String[] { "FontName" },
                "Document.DownloadSizeLabel.FontSize", new String[] {},

                "Document.ScrapbookOverlay.TextColor", new String[] { "ScrapbookOverlay.TextColor" },
                "Document.ScrapbookOverlay.Font", new String[] { "ScrapbookOverlay.Font" },
                "Document.ScrapbookOverlay.FontSize", new String[] { "ScrapbookOverlay.FontSize" },

                "Document.IconColor", new String[] { "SecondaryColor" },
                "Document.SearchControl.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
                "Document.SearchControl.SelectionBackgroundColor", new String[] { "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
                "Document.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },

                "Document.SearchControl.Title.TextColor", new String[] { "Document.SearchControl.TextColor" },
                "Document.SearchControl.Title.SelectionTextColor", new String[] { "Document.SearchControl.SelectionTextColor" },
                "Document.SearchControl.TextColor", new String[] { "Document.Popovers.TextColor" },
                "Document.SearchControl.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },

                "Document.SoundPlayer.BackgroundColor", new String[] { "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
                "Document.SoundPlayer.ActivePageBackgroundColor", new String[] { "SecondaryBackgroundColor" },
                "Document.SoundPlayer.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
                "Document.SoundPlayer.TextColor", new String[] { "Document.Popovers.TextColor" },
                "Document.SoundPlayer.ActivePageTextColor", new String[] {},

                "Document.SoundPlayer.TitleLabel.Font", new String[] { "FontName" },
                "Document.SoundPlayer.TitleLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
                "Document.SoundPlayer.TitleLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },

                "Document.SoundPlayer.ArtistLabel.Font", new String[] { "FontName" },
                "Document.SoundPlayer.ArtistLabel.TextColor", new String[] { "Document.SoundPlayer.TextColor" },
                "Document.SoundPlayer.ArtistLabel.SelectionTextColor", new String[] { "Document.Popovers.SelectionTextColor" },
                "Document.SoundPlayer.PlayingAnimationColor", new String[] {},

                "Document.ActionButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Document.ActionButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Document.ActionButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Document.ActionButton.Font", new String[] { "PrimaryButton.Font" },
                "Document.ActionButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Document.PreviewButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
                "Document.PreviewButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
                "Document.PreviewButton.TextColor", new String[] { "SecondaryButton.TextColor" },
                "Document.PreviewButton.Font", new String[] { "SecondaryButton.Font" },
                "Document.PreviewButton.FontSize", new String[] { "SecondaryButton.FontSize" },

                "Document.SubscribeButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
                "Document.SubscribeButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
                "Document.SubscribeButton.TextColor", new String[] { "SecondaryButton.TextColor" },
                "Document.SubscribeButton.Font", new String[] { "SecondaryButton.Font" },
                "Document.SubscribeButton.FontSize", new String[] { "SecondaryButton.FontSize" },

                "Document.ArchiveButton.BackgroundColor", new String[] { "SecondaryButton.BackgroundColor" },
                "Document.ArchiveButton.OutlineColor", new String[] { "SecondaryButton.OutlineColor" },
                "Document.ArchiveButton.TextColor", new String[] { "SecondaryButton.TextColor" },
                "Document.ArchiveButton.Font", new String[] { "SecondaryButton.Font" },
                "Document.ArchiveButton.FontSize", new String[] { "SecondaryButton.FontSize" },

            //  Scrapbook.
                "Scrapbook.BackgroundImage", new String[] { "Document.BackgroundImage" },
                "Scrapbook.BackgroundColor", new String[] { "Document.BackgroundColor" },
                "Scrapbook.TextColor", new String[] {},

                "Scrapbook.Toolbar.NavigationIcon", new String[] { "Document.Toolbar.NavigationIcon" },
                "Scrapbook.Toolbar.Icons", new String[] { "Document.Toolbar.Icons" },
                "Scrapbook.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
                "Scrapbook.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
                "Scrapbook.Toolbar.TextColor", new String[] { "Toolbar.TextColor" },
                "Scrapbook.Toolbar.Font", new String[] { "Toolbar.Font" },
                "Scrapbook.Toolbar.FontSize", new String[] { "Toolbar.FontSize" },

                "Scrapbook.TitleLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.TitleLabel.TextColor" },
                "Scrapbook.TitleLabel.Font", new String[] { "BoldFontName" },
                "Scrapbook.TitleLabel.FontSize", new String[] {},

                "Scrapbook.DateLabel.TextColor", new String[] { "Scrapbook.TextColor", "Document.DateLabel.TextColor" },
                "Scrapbook.DateLabel.Font", new String[] {"Document.DateLabel.Font"},
                "Scrapbook.DateLabel.FontSize", new String[] {"Document.DateLabel.FontSize"},
                "Scrapbook.PageTitleLabel.TextColor", new String[] {"Scrapbook.TextColor", "Document.PageTitleLabel.TextColor"},
                "Scrapbook.PageTitleLabel.Font", new String[] {"Document.PageTitleLabel.Font"},

                "Scrapbook.PageTitleLabel.FontSize", new String[] {"Document.PageTitleLabel.FontSize"},
                "Scrapbook.DescriptionLabel.TextColor", new String[] {"Scrapbook.TextColor", "Document.DescriptionLabel.TextColor"},

                "Scrapbook.DescriptionLabel.Font", new String[] {"Document.DescriptionLabel.Font"},
                "Scrapbook.DescriptionLabel.FontSize", new String[] {"Document.DescriptionLabel.FontSize"},

                "Scrapbook.IconColor", new String[] {"Document.IconColor"},
                "Scrapbook.SearchControl.BackgroundColor", new String[] { "Scrapbook.Popovers.BackgroundColor", "Document.Popovers.BackgroundColor", "PrimaryBackgroundColor" },
                "Scrapbook.SearchControl.SelectionBackgroundColor", new String[] { "Scrapbook.Popovers.SelectionBackgroundColor", "Document.Popovers.SelectionBackgroundColor", "SelectionBackgroundColor" },
                "Scrapbook.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },

                "Scrapbook.SearchControl.Title.TextColor", new String[] { "Scrapbook.SearchControl.TextColor" },
                "Scrapbook.SearchControl.Title.SelectionTextColor", new String[] { "Scrapbook.SearchControl.SelectionTextColor" },
                "Scrapbook.SearchControl.TextColor", new String[] { "Scrapbook.Popovers.TextColor", "Document.Popovers.TextColor" },
                "Scrapbook.SearchControl.SelectionTextColor", new String[] { "Scrapbook.Popovers.SelectionTextColor", "Document.Popovers.SelectionTextColor" },

                "Scrapbook.SearchControl.ShowTitle", new String[] { "SearchControl.ShowTitle" },

            //  Table of Contents.
                "TableOfContents.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
                "TableOfContents.Article.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
                "TableOfContents.Section.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },

                "TableOfContents.Article.TextColor", new String[] { "TableOfContents.TextColor" },
                "TableOfContents.Section.TextColor", new String[] { "TableOfContents.TextColor" },
                "TableOfContents.Article.Font", new String[] { "FontName" },
                "TableOfContents.Article.FontSize", new String[] {},
                "TableOfContents.Section.Font", new String[] { "BoldFontName" },
                "TableOfContents.Section.FontSize", new String[] {},

                "TableOfContents.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
                "TableOfContents.SelectionTextColor", new String[] { "SelectionTextColor" },

                "TableOfContents.Header.BackgroundColor", new String[] { "TableOfContents.BackgroundColor", "SecondaryBackgroundColor" },
                "TableOfContents.Header.TextColor", new String[] { "TableOfContents.TextColor" },
                "TableOfContents.Header.Font", new String[] { "BoldFontName" },
                "TableOfContents.Header.FontSize", new String[] {},

                "TableOfContents.Toolbar.NavigationIcon", new String[] {},
                "TableOfContents.Toolbar.Icons", new String[] {},
                "TableOfContents.Toolbar.BackgroundColor", new String[] { "Document.Toolbar.BackgroundColor" },
                "TableOfContents.Toolbar.TextColor", new String[] { "Document.Toolbar.TextColor" },
                "TableOfContents.Toolbar.TintColor", new String[] { "Document.Toolbar.TintColor" },
                "TableOfContents.Toolbar.Font", new String[] { "Document.Toolbar.Font" },
                "TableOfContents.Toolbar.FontSize", new String[] { "Document.Toolbar.FontSize" },
                "TableOfContents.Toolbar.RefreshedAgoLabel.Font", new String[] { "FontName" },

            //  Settings.
                "Settings.BackgroundColor", new String[] { "SecondaryBackgroundColor" },
                "Settings.TextColor", new String[] {},
                "Settings.Font", new String[] { "FontName" },
                "Settings.FontSize", new String[] {},

                "Settings.Menu.TextColor", new String[] {},
                "Settings.Menu.Font", new String[] { "BoldFontName" },
                "Settings.Menu.FontSize", new String[] {},

                "Settings.SelectionBackgroundColor", new String[] { "SelectionBackgroundColor" },
                "Settings.SelectionTextColor", new String[] { "SelectionTextColor" },

                "Settings.Title.TextColor", new String[] { "Settings.TextColor" },
                "Settings.Title.Font", new String[] { "BoldFontName" },
                "Settings.Title.FontSize", new String[] {},

                "Settings.Header.TextColor", new String[] { "Settings.TextColor" },
                "Settings.Header.Font", new String[] { "FontName" },
                "Settings.Header.FontSize", new String[] {},

                "Settings.LinkTextColor", new String[] { "Settings.Title.TextColor" },
                "Settings.SegmentedControl.NormalColor", new String[] { "Settings.TextColor" },
                "Settings.SegmentedControl.SelectionColor", new String[] { "PrimaryColor" },

                "Settings.TextField.Font", new String[] { "FontName" },
                "Settings.TextField.FontSize", new String[] {},

                "Settings.IconColor", new String[] { "SecondaryColor"},
                "Settings.Switch.TintColor", new String[] { "PrimaryColor" },
                "Settings.Switch.OnTintColor", new String[] { "PrimaryColor" },
                "Settings.Switch.ThumbTintColor", new String[] {},

                "Settings.Toolbar.NavigationIcon", new String[] {},
                "Settings.Toolbar.Icons", new String[] {},
                "Settings.Toolbar.BackgroundColor", new String[] { "Settings.BackgroundColor" },
                "Settings.Toolbar.TintColor", new String[] { "Settings.IconColor" },
                "Settings.Toolbar.TextColor", new String[] { "Settings.Title.TextColor" },
                "Settings.Toolbar.Font", new String[] { "Settings.Font" },
                "Settings.Toolbar.FontSize", new String[] { "Settings.FontSize" },

                "Settings.Details.Toolbar.NavigationIcon", new String[] { "Settings.Toolbar.NavigationIcon" },
                "Settings.Details.Toolbar.Icons", new String[] { "Settings.Toolbar.Icons" },
                "Settings.Details.Toolbar.BackgroundColor", new String[] { "Settings.Toolbar.BackgroundColor" },
                "Settings.Details.Toolbar.TintColor", new String[] { "Settings.Toolbar.TintColor" },
                "Settings.Details.Toolbar.TextColor", new String[] { "Settings.Toolbar.TextColor" },
                "Settings.Details.Toolbar.Font", new String[] { "Settings.Toolbar.Font" },
                "Settings.Details.Toolbar.FontSize", new String[] { "Settings.Toolbar.FontSize" },

                "Settings.RestoreButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.RestoreButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.RestoreButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.RestoreButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.RestoreButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Settings.SubscribeButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.SubscribeButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.SubscribeButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.SubscribeButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.SubscribeButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Settings.LoginButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.LoginButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.LoginButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.LoginButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.LoginButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Settings.ResetButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.ResetButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.ResetButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.ResetButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.ResetButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Settings.RateButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.RateButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.RateButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.RateButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.RateButton.FontSize", new String[] { "PrimaryButton.FontSize" },

                "Settings.SlideshowButton.BackgroundColor", new String[] { "PrimaryButton.BackgroundColor" },
                "Settings.SlideshowButton.OutlineColor", new String[] { "PrimaryButton.OutlineColor" },
                "Settings.SlideshowButton.TextColor", new String[] { "PrimaryButton.TextColor" },
                "Settings.SlideshowButton.Font", new String[] { "PrimaryButton.Font" },
                "Settings.SlideshowButton.FontSize", new String[] { "PrimaryButton.FontSize" },

            //  Paywall.
                "Paywall.BackgroundColor", new String[] { "PrimaryBackgroundColor" },
                "Paywall.Header.BackgroundColor", new String[] { "TableOfContents.Header.BackgroundColor" },
                "Paywall.Header.TextColor", new String[] { "TableOfContents.Header.TextColor" },
                "Paywall.Header.Font", new String[] { "TableOfContents.Header.Font" },

                "Paywall.Message.TextColor", new String[] { "TableOfContents.Header.TextColor" },
                "Paywall.Message.Font", new String[] { "TableOfContents.Header.Font" },

                "Paywall.Description.BackgroundColor", new String[] {},
                "Paywall.ArticleTitle.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
                "Paywall.ArticleTitle.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
                "Paywall.Authors.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
                "Paywall.Authors.Font", new String[] { "TableOfContents.ArticleTitle.Font" },
                "Paywall.Summary.TextColor", new String[] { "TableOfContents.ArticleTitle.TextColor" },
                "Paywall.Summary.Font", new String[] { "TableOfContents.ArticleTitle.Font" },

                "Paywall.ActionButton.BackgroundColor", new String[] { "Document.ActionButton.BackgroundColor" },
                "Paywall.ActionButton.OutlineColor", new String[] { "Document.ActionButton.OutlineColor" },
                "Paywall.ActionButton.TextColor", new String[] { "Document.ActionButton.TextColor" },
                "Paywall.ActionButton.Font", new String[] { "Document.ActionButton.Font" },
                "Paywall.ActionButton.FontSize", new String[] { "Document.ActionButton.FontSize" },

            //  Product Gallery.
                "Document.Products.Title.TextColor", new String[] {},
                "Document.Products.Title.Font", new String[] { "FontName" },
                "Document.Products.Title.FontSize", new String[] {},

                "Document.Products.Subtitle.TextColor", new String[] {},
                "Document.Products.Subtitle.Font", new String[] { "FontName" },
                "Document.Products.Subtitle.FontSize", new String[] {},

                "Document.Products.Price.TextColor", new String[] {},
                "Document.Products.Price.Font", new String[] { "BoldFontName" },
                "Document.Products.Price.FontSize", new String[] {},

                "Document.Products.Description.TextColor", new String[] {},
                "Document.Products.Description.Font", new String[] { "FontName" },
                "Document.Products.Description.FontSize", new String[] {},

                "Document.Products.BackgroundColor", new String[] {},
                "Document.Products.InformationBackgroundColor", new String[] {},

                "Document.Products.Toolbar.BackgroundColor", new String[] { "Toolbar.BackgroundColor" },
                "Document.Products.Toolbar.TintColor", new String[] { "Toolbar.TintColor" },
                "Document.Products.NavigationTintColor", new String[] {},
                "Document.Products.NavigationBackgroundColor", new String[] {},

                "Document.Products.IconColor", new String[] {},
                "Document.Products.IconBackgroundColor", new String[] {},

                "Document.Products.Gallery.BackgroundColor", new String[] {},
                "Document.Products.Gallery.SelectedColor", new String[] {},

                "Document.Products.BorderColor", new String[] {},
                "Document.Products.BorderWidth", new String[] {},

                "Document.Products.Overlay.TextColor", new String[] { "ScrapbookOverlay.TextColor" },
                "Document.Products.Overlay.Font", new String[] { "ScrapbookOverlay.Font" },
                "Document.Products.Overlay.FontSize", new String[] { "ScrapbookOverlay.FontSize" },

            //  Image Viewer.
                "ImageViewer.BackgroundColor", new String[] {},
                "ImageViewer.Caption.Show", new String[] {},
                "ImageViewer.Caption.BackgroundColor", new String[] {},
                "ImageViewer.Caption.TextColor", new String[] {},
                "ImageViewer.Caption.Font", new String[] {},
                "ImageViewer.Caption.FontSize", new String[] {},

                "ImageViewer.Copyright.Show", new String[] {},
                "ImageViewer.Copyright.BackgroundColor", new String[] {},
                "ImageViewer.Copyright.TextColor", new String[] {},
                "ImageViewer.Copyright.Font", new String[] {},
                "ImageViewer.Copyright.FontSize", new String[] {},

                "ImageViewer.Position.Show", new String[] {},

            //  Wishlist.
                "Wishlist.Products.Title.TextColor", new String[] { "Document.Products.Title.TextColor" },
                "Wishlist.Products.Title.Font", new String[] { "Document.Products.Title.Font" },
                "Wishlist.Products.Title.FontSize", new String[] { "Document.Products.Title.FontSize" },

                "Wishlist.Products.Subtitle.TextColor", new String[] { "Document.Products.Subtitle.TextColor" },
                "Wishlist.Products.Subtitle.Font", new String[] { "Document.Products.Subtitle.Font" },
                "Wishlist.Products.Subtitle.FontSize", new String[] { "Document.Products.Subtitle.FontSize" },

                "Wishlist.Products.Price.TextColor", new String[] { "Document.Products.Price.TextColor" },
                "Wishlist.Products.Price.Font", new String[] { "Document.Products.Price.Font" },
                "Wishlist.Products.Price.FontSize", new String[] { "Document.Products.Price.FontSize" },

                "Wishlist.Products.Description.TextColor", new String[] { "Document.Products.Description.TextColor" },
                "Wishlist.Products.Description.Font", new String[] { "Document.Products.Description.Font" },
                "Wishlist.Products.Description.FontSize", new String[] { "Document.Products.Description.FontSize" },

                "Wishlist.Products.BackgroundColor", new String[] { "Document.Products.BackgroundColor" },
                "Wishlist.Products.InformationBackgroundColor", new String[] { "Document.Products.InformationBackgroundColor" },

                "Wishlist.Products.Toolbar.BackgroundColor", new String[] { "Document.Products.Toolbar.BackgroundColor" },
                "Wishlist.Products.Toolbar.TintColor", new String[] { "Document.Products.Toolbar.TintColor" },
                "Wishlist.Products.NavigationTintColor", new String[] { "Document.Products.NavigationTintColor" },
                "Wishlist.Products.NavigationBackgroundColor", new String[] { "Document.Products.NavigationBackgroundColor" },

                "Wishlist.Products.IconColor", new String[] { "Document.Products.IconColor" },
                "Wishlist.Products.IconBackgroundColor", new String[] { "Document.Products.IconBackgroundColor" },

                "Wishlist.Products.Gallery.BackgroundColor", new String[] {},
                "Wishlist.Products.Gallery.SelectedColor", new String[] {},

                "Wishlist.Products.BorderColor", new String[] {},
                "Wishlist.Products.BorderWidth", new String[] {},

                "Wishlist.Products.Overlay.TextColor", new String[] { "Document.Products.Overlay.TextColor" },
                "Wishlist.Products.Overlay.Font", new String[] { "Document.Products.Overlay.Font" },
                "Wishlist.Products.Overlay.FontSize", new String[] { "Document.Products.Overlay.FontSize" },

                "Wishlist.Products.List.Title.TextColor", new String[] { "Wishlist.Products.Title.TextColor" },
                "Wishlist.Products.List.Title.Font", new String[] { "Wishlist.Products.Title.Font" },
                "Wishlist.Products.List.Title.FontSize", new String[] { "Wishlist.Products.Title.FontSize" },

                "Wishlist.Products.List.Subtitle.TextColor", new String[] { "Wishlist.Products.Subtitle.TextColor" },
                "Wishlist.Products.List.Subtitle.Font", new String[] { "Wishlist.Products.Subtitle.Font" },
                "Wishlist.Products.List.Subtitle.FontSize", new String[] { "Wishlist.Products.Subtitle.FontSize" },

                "Wishlist.Products.List.Price.TextColor", new String[] { "Wishlist.Products.Price.TextColor" },
                "Wishlist.Products.List.Price.Font", new String[] { "Wishlist.Products.Price.Font" },
                "Wishlist.Products.List.Price.FontSize", new String[] { "Wishlist.Products.Price.FontSize" },

                "Wishlist.Products.List.Description.TextColor", new String[] { "Wishlist.Products.Description.TextColor" },
                "Wishlist.Products.List.Description.Font", new String[] { "Wishlist.Products.Description.Font" },
                "Wishlist.Products.List.Description.FontSize", new String[] { "Wishlist.Products.Description.FontSize" },
                "Wishlist.Products.List.IconColor", new String[] { "Wishlist.Products.IconColor" },

                "Wishlist.Products.List.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },

                "Wishlist.Products.List.Overlay.TextColor", new String[] { "Wishlist.Products.Overlay.TextColor" },
                "Wishlist.Products.List.Overlay.Font", new String[] { "Wishlist.Products.Overlay.Font" },
                "Wishlist.Products.List.Overlay.FontSize", new String[] { "Wishlist.Products.Overlay.FontSize" },

                "Wishlist.Products.List.Toolbar.BackgroundColor", new String[] { "Wishlist.Products.InformationBackgroundColor" },
                "Wishlist.Products.List.Toolbar.TintColor", new String[] { "Document.Products.NavigationTintColor" },

                "Wishlist.Products.List.Toolbar.ShowShareListButton", new String[] {}
            }));
        }

        // Every call after the first returns this same map object.
        return _keysMap;
    }

    public Dictionary themeDict() {
        return _themeDict;
    }

    /**
     * Substitutes a small default theme when null is passed, so lookups for the four base colors
     * still resolve. Keys that fall back to them also get a value, such as "Feeds.BackgroundColor"
     * through "PrimaryBackgroundColor".
     */
    public void setThemeDict(Dictionary themeDict) {
        if(themeDict == null) {
        //  Default theme.
            themeDict = new Dictionary();
            themeDict.setObject("#2222FF", "PrimaryColor");
            themeDict.setObject("#7744AA", "SecondaryColor");
            themeDict.setObject("#FFFFFF", "PrimaryBackgroundColor");
            themeDict.setObject("#777777", "SecondaryBackgroundColor");
        }
        _themeDict = themeDict == null? new Dictionary() : themeDict;
    }

    /**
     * Replaces the fallback map. Passing null makes the next keysMap call rebuild the built-in
     * map.
     */
    public void setKeysMap(Dictionary keysMap) {
        _keysMap = keysMap;
    }

    public Dictionary colorCache() {
        return _colorCache;
    }

    /**
     * Swapping in a new dictionary discards all memoized colors. Passing null makes the next
     * colorForKey call throw NullPointerException.
     */
    public void setColorCache(Dictionary colorCache) {
        _colorCache = colorCache;
    }

    public Dictionary fontCache() {
        return _fontCache;
    }

    /**
     * Swapping in a new dictionary discards all memoized fonts. Passing null makes the next
     * fontForKey call throw NullPointerException.
     */
    public void setFontCache(Dictionary fontCache) {
        _fontCache = fontCache;
    }

    /**
     * Device density, read from DisplayMetrics on first use by displayDensity and never refreshed
     * after that.
     */
    private Float _displayDensity = null;
    /**
     * Phone/tablet size factor, computed once by displayScale.
     */
    private Float _displayScale = null;
    /**
     * Font multiplier from the FontScale theme entry, or 1 when that entry is absent. fontForKey
     * fills it lazily.
     */
    private Float _fontScale = null;

    /**
     * Multiplies the size by the screen density; for example, 16 at density 2.0 gives 32.
     * displayDensity runs first so that the field is set before it is unboxed.
     */
    public float scaleToDisplayDensity(float size) {
        displayDensity();
        return _displayDensity * size;
    }

    /**
     * Fills _displayDensity once and returns nothing; callers read the field afterwards.
     */
    public void displayDensity() {
        if (_displayDensity == null) {
            DisplayMetrics displayMetrics = Application.context().getResources().getDisplayMetrics();
            _displayDensity = displayMetrics.density;

            // The grouping matters here. The manufacturer check covers only KFSOWI and KFTT, while
            // model KFARWI matches whatever the manufacturer is. For a matching model the density
            // is multiplied by 0.8888, so 2.0 becomes 1.7776.
            if (isAmazonDevice() && (Build.MODEL.equals("KFSOWI") || Build.MODEL.equals("KFTT"))
                    || Build.MODEL.equals("KFARWI")) {
                PPLog.Log("Kindle Fire HD detected");
                _displayDensity = _displayDensity * 0.8888F;
            }
        }
    }
    /**
     * Compares Build.MANUFACTURER with equals, so the match is exact and case-sensitive.
     */
    public boolean isAmazonDevice() {
        return Build.MANUFACTURER.equals("Amazon");
    }

    /**
     * Combines density and device class. For example, 10 on a phone with density 3.0 gives 10 ×
     * 3.0 × 0.75 = 22.5.
     */
    public float scaleToDisplaySize(float size) {
        return scaleToDisplayDensity(size) * displayScale();
    }

    /**
     * Tablets keep sizes as they are and phones shrink them to three quarters. The choice is made
     * once per instance.
     */
    public float displayScale() {
        if(_displayScale == null) {
            _displayScale = isTablet()? 1.0f : 0.75f;
        }
        return _displayScale;
    }

    /**
     * The answer comes from a boolean resource, so it follows the resource configuration of the
     * running device rather than any theme entry.
     */
    public boolean isTablet() {
        return Application.context().getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Turns a flat key/value array into a Dictionary of String keys mapped to ArrayList<String>.
     * The array must have even length, with a String at each even index and a String[] at each odd
     * one; otherwise the loop throws an index or cast exception.
     */
    public Dictionary DictionaryFromKeysAndObjects(Object[] objects) {
        Dictionary dict = new Dictionary();

        // Steps two entries at a time, so objects[i] is always a key and objects[i + 1] holds its
        // fallbacks.
        for(int i = 0; i < objects.length; i += 2) {
            // Each array is copied into a new ArrayList because entryForKey casts map values to
            // ArrayList. A plain Arrays.asList view is a different class and would not pass that
            // cast.
            dict.setObject(new ArrayList<String>(Arrays.asList((String[])objects[i + 1])), (String)objects[i]);
        }

        return dict;
    }
}
