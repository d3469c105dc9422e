/*
 * Acts as the app's theme singleton. It supplies layout sizes that differ between phone and larger
 * screens, and it builds and styles buttons, labels, text views, search controls and sound-player
 * controls from theme keys. It also registers bundled content fonts as CSS rewrites. Styling
 * methods look up keys shaped like "<name>.<Property>" through colorForKey and fontForKey. When a
 * colour lookup returns NO_COLOR, they fall back to a caller colour or to a colour chosen by
 * PPColorUtils to contrast with the background. The view-building helpers create their views on
 * Application.context(), and the static toolbar helpers reach the theme through currentTheme().
 */
package com.altero.pugpig.ui;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.PPRewritingFileURLCache;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PPTheme extends Theme {

    @Override
    public Object init() {
        return super.init();
    }

    /**
     * Creates the shared instance on the first call and returns the cached one afterwards. The
     * cast assumes the shared instance was created as a PPTheme.
     */
    public static PPTheme currentTheme() {
        if (sharedInstance == null) {
        	sharedInstance = (PPTheme) new PPTheme().init();
        }
        return (PPTheme) sharedInstance;
    }
	
    /**
     * Sizes here are design values passed through scaleToDisplaySize, and isPhone picks the pair.
     * For example, outerGutter uses 16 on a phone and 30 otherwise, before scaling.
     */
    float outerGutter() {
        return scaleToDisplaySize(isPhone ? 16.0f : 30.0f);
    }
    
    /**
     * Unlike most gutters here, this one is larger on a phone (20) than otherwise (16).
     */
    float upperGutter() {
        return scaleToDisplaySize(isPhone ? 20.0f : 16.0f);
    }
    
    float toolbarGutter() { return scaleToDisplaySize(isPhone ? 6.0f : 16.0f); }
    
    float gridGutter() {
        return scaleToDisplaySize(isPhone ? 16.0f : 36.0f);
    }
    
    float tocGutter() { return scaleToDisplaySize(20.0f); }
    float tocIconSize() { return scaleToDisplaySize(30.0f); }
    /**
     * Tied to tocGutter, so changing that gutter also moves the TOC icon margin.
     */
    float tocIconMargin() { return tocGutter(); }
    
    float documentStateLabelHeight() { return scaleToDisplaySize(32.0f); }
    float documentNameLabelHeight() { return scaleToDisplaySize(isPhone ? 24.0f : 32.0f); }
    float documentBorder() { return scaleToDisplaySize(isPhone ? 2.0f : 8.0f); }
    
    float buttonHeight() { return scaleToDisplaySize(isPhone ? 28.0f : 36.0f); }
    /**
     * A phone gets the wider button here: 160 against 120 before scaling.
     */
    public float buttonWidth() { return scaleToDisplaySize(isPhone ? 160.0f : 120.0f); }
    
    float buttonSpacing() { return scaleToDisplaySize(isPhone ? 6.0f : 16.0f); }
    
    float tocSelectedLineWidth() { return scaleToDisplaySize(6.0f); }
    
    float settingsMenuWidth() { return scaleToDisplaySize(320.0f); }
    float settingsSelectedLineWidth() { return scaleToDisplaySize(6.0f); }
    
    float tableViewLabelGutter() { return scaleToDisplaySize(isPhone ? 24.0f : 72.0f); }
    float settingsHeaderHeight() { return scaleToDisplaySize(isPhone ? 24.0f : 100.0f); }
    float settingsGutter() { return scaleToDisplaySize(isPhone ? 16.0f : 72.0f); }
    float settingsSpacing() { return scaleToDisplaySize(10.0f); }

    float actionsViewSpacing() { return scaleToDisplaySize(isPhone ? 8.0f : 4.0f); }
    
    /**
     * Read as a dimension resource in pixels rather than scaled through scaleToDisplaySize, so it
     * follows resource qualifiers instead of isPhone.
     */
    public float toolbarHeight()
    {
        return Application.context().getResources().getDimension(R.dimen.toolbar_height);
    }
    
    int defaultLinkColor() {
    	// Components are fractions from 0 to 1: red 0, green 122/255 (about 0.48), blue 1, fully
    	// opaque.
    	return PPColorUtils.colorWith(0.0f, 122.0f / 255.0f, 1.0f, 1.0f);
    }
    
    
    /**
     * The themed context gives the button its base style and background before styleButtonWithName
     * recolours it, so the frame and styling apply on top of that style.
     */
    public Button buttonWithName(String name, Rect frame, int bgColor) 
    {
    	// Built with the DocumentActionsButton style
    	Button actionsButton = new Button(new ContextThemeWrapper(Application.context(), R.style.DocumentActionsButton), null, 0);

        ViewUtils.setViewFrame(actionsButton, frame);
        styleButtonWithName(actionsButton, name, bgColor);
        
        return actionsButton;
    }
    
    public void styleButtonWithName(Button button, String name, int bgColor) {
    	
    	// For a name "Foo" this reads "Foo.Font". The size is applied with COMPLEX_UNIT_PX, so
    	// font.size is treated as pixels.
    	Font buttonFont = fontForKey(String.format("%s.Font", name));
        button.setTypeface(buttonFont.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFont.size);
        
        // NO_COLOR acts as the "no colour" marker throughout this class. A caller passing it gets
        // light grey 0xffcccccc as the last fallback.
        if (bgColor == PPColorUtils.NO_COLOR) {
            bgColor = 0xffcccccc;
        }
        
        // Background precedence is the theme key first, then the caller's bgColor, then the grey
        // set above.
        int actualBgColor = colorForKey(String.format("%s.BackgroundColor", name));
        if (actualBgColor == PPColorUtils.NO_COLOR) actualBgColor = bgColor;
        
        // Falling back to the fill colour makes the outline blend into the background when no
        // outline is themed.
        int outlineColor = colorForKey(String.format("%s.OutlineColor", name));
        if (outlineColor == PPColorUtils.NO_COLOR) outlineColor = actualBgColor;
        
        int textColor = colorForKey(String.format("%s.TextColor", name));
        if (textColor == PPColorUtils.NO_COLOR) {
        	textColor = PPColorUtils.textColorForBackgroundColor(actualBgColor);
        }

        // Elevation exists only from Lollipop, so older devices get a flat button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(scaleToDisplayDensity(4.0f));
        }

        // The 1-pixel stroke is applied only when a GradientDrawable was found. Views that fall
        // back to a plain background colour get no outline.
        GradientDrawable material = setMaterialBackgroundColor(button, actualBgColor);
        if (material != null)
            material.setStroke(1, outlineColor);

        button.setTextColor(textColor);
        button.setHighlightColor(PPColorUtils.highlightColorForColor(actualBgColor));
        
        button.setIncludeFontPadding(false);
        
    }

    /**
     * Recolours a view's background in one of three ways and returns the GradientDrawable it
     * coloured, or null. A RippleDrawable (Lollipop and later) is tinted and colour-filtered as a
     * whole, and its layer with id buttonBackground is expected to be an InsetDrawable wrapping a
     * GradientDrawable. A bare GradientDrawable has its fill set directly. Any other background is
     * replaced with a plain colour.
     */
    public static GradientDrawable setMaterialBackgroundColor(View view, int backgroundColor) {

        GradientDrawable material;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&  view.getBackground() instanceof RippleDrawable) {
            RippleDrawable buttonBackground = (RippleDrawable) view.getBackground();
            buttonBackground.setTint(backgroundColor);
            buttonBackground.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP));

            // findDrawableByLayerId returns null when the ripple has no such layer, which leads to
            // the null result below.
            InsetDrawable insetDrawable = (InsetDrawable) buttonBackground.findDrawableByLayerId(R.id.buttonBackground);
            if (insetDrawable != null) {
                material = (GradientDrawable) insetDrawable.getDrawable();
                material.setColorFilter(new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.SRC_ATOP));
            }
            else
                material = null;
        }
        else if (view.getBackground() instanceof GradientDrawable) {
            material = (GradientDrawable) view.getBackground();
            material.setColor(backgroundColor);
        }
        else {
            material = null;
            view.setBackgroundColor(backgroundColor);
        }

        return material;
    }
    
    
    /**
     * bgColor is used only to pick a contrasting default text colour. The label itself is made
     * transparent, so the caller's background shows through.
     */
    public Label labelWithName(String name, float size, int bgColor) 
    {
    	Label label = new Label(Application.context());
    	        
    	// The default text colour contrasts with bgColor.
    	int defaultTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);

    	int textColor = colorForKey(String.format("%s.TextColor", name));
        if (textColor == PPColorUtils.NO_COLOR) {
        	textColor = defaultTextColor;
        }
        label.setTextColor(textColor);
        
        label.setBackgroundColor(Color.TRANSPARENT);
        // The size is passed along with the "<name>.Font" key to fontForKey.
        label.setFont(fontForKey(String.format("%s.Font", name), size));
        
        label.setGravity(4);
        // Limits the label to a single line, with overflow cut off by an ellipsis at the end.
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        return label;
    }
    
    
    /**
     * Reads keys under "<name>.SearchControl.". The background and selection colours are applied
     * as read, without a NO_COLOR check.
     */
    public void styleSearchControl(SearchControl searchControl, String name) {
    	int bgColor = colorForKey(String.format("%s.SearchControl.BackgroundColor", name));
    	int selectedColor = colorForKey(String.format("%s.SearchControl.SelectionBackgroundColor", name));

    	searchControl.setBackgroundColor(bgColor);
        // The search bar's text colour contrasts with the colour of the bar's own background
        // drawable, not with bgColor.
        searchControl.searchBar().setTextColor(PPColorUtils.textColorForBackgroundColor(((ColorDrawable)searchControl.searchBar().getBackground()).getColor()));
        // The top padding of 8 is scaled by display density.
        searchControl.searchBar().setPadding(0, (int) Theme.currentTheme().scaleToDisplayDensity(8), 0, 0);
        searchControl.setResultBackgroundColor(bgColor);
        searchControl.setSelectedResultBackgroundColor(selectedColor);
        Boolean showTitles = (Boolean)entryForKey(String.format("%s.SearchControl.ShowTitle", name));
        // A missing ShowTitle entry counts as true, so only an explicit false hides page titles.
        searchControl.setShowPageTitles(showTitles == null || showTitles);

        // Pads the search icon bitmap by 10, 20, 30 and 20 pixels on the left, top, right and
        // bottom, filling the margin with the given colour.
        searchControl.setSearchIconImage(padDrawableImageResource(Application.context().getResources(), R.drawable.search,
                10, 20, 30, 20, Color.parseColor("#0000FFFF")));

        // Title and result text each fall back separately to a colour contrasting with the control
        // background.
        int textColor = colorForKey(String.format("%s.SearchControl.Title.TextColor", name));
        if (textColor == PPColorUtils.NO_COLOR) {
        	textColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        searchControl.titleLabel().setTextColor(textColor);
        
        textColor = colorForKey(String.format("%s.SearchControl.TextColor", name));
        if (textColor == PPColorUtils.NO_COLOR) {
        	textColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        searchControl.resultLabel().setTextColor(textColor);
    }

    /**
     * Reads keys under "<name>.SoundPlayer.". The three background colours are applied only when
     * themed, so the control keeps its own values otherwise.
     */
    public void styleSoundPlayer(SoundPlayerControl playerControl, String name) {
    	int bgColor = colorForKey(String.format("%s.SoundPlayer.BackgroundColor", name));
    	int selectedColor = colorForKey(String.format("%s.SoundPlayer.SelectionBackgroundColor", name));
    	int activeBgColor = colorForKey(String.format("%s.SoundPlayer.ActivePageBackgroundColor", name));

        if (bgColor != PPColorUtils.NO_COLOR) {
    		playerControl.setBackgroundColor(bgColor);
    	}
        if (selectedColor != PPColorUtils.NO_COLOR) {
    		playerControl.setSelectedBackgroundColor(selectedColor);
    	}
        if (activeBgColor != PPColorUtils.NO_COLOR) {
    		playerControl.setActivePageBackgroundColor(activeBgColor);
    	}

        int iconTextColor = colorForKey(String.format("%s.SoundPlayer.TextColor", name));
        if (iconTextColor == PPColorUtils.NO_COLOR) {
        	iconTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        playerControl.setIconColor(iconTextColor);
        
        int activePageTextColor = colorForKey(String.format("%s.SoundPlayer.ActivePageTextColor", name));
        if (activePageTextColor == PPColorUtils.NO_COLOR) {
        	// Active-page text contrasts with the active-page background, while the icon, title
        	// and artist colours contrast with bgColor.
        	activePageTextColor = PPColorUtils.textColorForBackgroundColor(activeBgColor);
        }
        playerControl.setActivePageTextColor(activePageTextColor);
        
        // Titles use 18 and artists 15, passed with their font keys.
        Font titleFont = fontForKey(String.format("%s.SoundPlayer.TitleLabel.Font", name), 18.0f);
        playerControl.titleLabel().setFont(titleFont);
        int titleTextColor = colorForKey(String.format("%s.SoundPlayer.TitleLabel.TextColor", name));
        if (titleTextColor == PPColorUtils.NO_COLOR) {
        	titleTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        playerControl.titleLabel().setTextColor(titleTextColor);
        
        Font artistFont = fontForKey(String.format("%s.SoundPlayer.ArtistLabel.Font", name), 15.0f);
        playerControl.artistLabel().setFont(artistFont);
        int artistTextColor = colorForKey(String.format("%s.SoundPlayer.ArtistLabel.TextColor", name));
        if (artistTextColor == PPColorUtils.NO_COLOR) {
        	artistTextColor = PPColorUtils.textColorForBackgroundColor(bgColor);
        }
        playerControl.artistLabel().setTextColor(artistTextColor);
        
        int playingColor = colorForKey(String.format("%s.SoundPlayer.PlayingAnimationColor", name));
        if (playingColor == PPColorUtils.NO_COLOR) {
        	// The playing animation contrasts with the selection background rather than the main
        	// one.
        	playingColor = PPColorUtils.textColorForBackgroundColor(selectedColor);
        }
    	playerControl.setPlayingAnimationColor(playingColor);

    	// The animation frames are optional, and with none found the player keeps whatever images
    	// it has.
    	Bitmap[] images = animationImages("playing-animation");
        if (images != null)
            playerControl.setPlaybackImages(images);
    }

    // Loads the numbered drawables prefix1, prefix2, ... until one is missing; null if there are none.
	Bitmap[] animationImages(String prefix) {

        // Each pass looks up the drawable prefix+i by name and stops at the first id of 0 or the
        // first bitmap that fails to decode. For example, with playing-animation1, 2 and 4
        // present, only frames 1 and 2 are loaded.
        ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        for (int i = 1;; ++i) {
            int resID = Application.context().getResources().getIdentifier(prefix + String.valueOf(i), "drawable", Application.context().getPackageName());
            if (resID != 0) {
                Bitmap b = BitmapFactory.decodeResource(Application.context().getResources(), resID);
                if (b != null) {
                    images.add(b);
                    continue;
                }
            }

            break;
        }

        // Returns null rather than an empty array, which is why callers such as styleSoundPlayer
        // test for null.
        return  images.size() == 0 ? null : images.toArray(new Bitmap[images.size()]);
	}

    public int settingsHeaderColor() {
        // Falls back to a colour contrasting with the settings background.
        int color = colorForKey("Settings.Title.TextColor");
        if (color == PPColorUtils.NO_COLOR) {
            color = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor());
        }
        return color;
    }
	
	public int settingsBackgroundColor() {
		return colorForKey("Settings.BackgroundColor");
	}
	
	public int settingsTextColor() {
		int color = colorForKey("Settings.TextColor");
		if (color == PPColorUtils.NO_COLOR) {
			color = PPColorUtils.textColorForBackgroundColor(settingsBackgroundColor());
		}
		return color;

	}
	
	public int settingsLinkTextColor() {
        int color = colorForKey("Settings.LinkTextColor");
		if (color == PPColorUtils.NO_COLOR) {
			color = defaultLinkColor();
		}
        return color;
	}
	
	/**
	 * Measures the text with Settings.Font inside maxSize and sizes the view to that measured box.
	 * It then renders the text as HTML so links and markup show.
	 */
	TextView settingsCopyWithText(String text, Size maxSize) {
		int bgColor = settingsBackgroundColor();
		int fontColor = settingsTextColor();
		int linkColor = settingsHeaderColor();
		Font font = fontForKey("Settings.Font");
		Size size = StringUtils.stringSizeWithFont(text, font, maxSize);
		
		TextView textField = new TextView(Application.context());

		ViewUtils.setViewFrame(textField, new Rect(0, 0, size.width, size.height));
				
		textField.setText(Html.fromHtml(text));
		textField.setTypeface(font.typeface);
		textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		textField.setEnabled(false);

		// Uses the same fallback as settingsLinkTextColor: the theme key, otherwise the default
		// link blue.
		int linkColorCode = colorForKey("Settings.LinkTextColor");
		if (linkColorCode == PPColorUtils.NO_COLOR) linkColorCode = defaultLinkColor();
		textField.setLinkTextColor(linkColorCode);
		
		textField.setInputType(19);
		textField.setTextColor(fontColor);
		textField.setBackgroundColor(Color.TRANSPARENT);
		return textField;
	}
	
	/**
	 * The text becomes the hint, and the frame is sized from a measurement inside 100×100 at 14 as
	 * the font size. For example, a measured 150×20 gives a width of max(165, 200) = 200 and a
	 * height of 32.
	 */
	TextView textFieldWithName(String name, String text) {
		Font font = fontForKey(String.format("%s.Font", name), 14);
		Size size = StringUtils.stringSizeWithFont(text, font, new Size(100, 100));

		TextView textField = new TextView(Application.context());
		ViewUtils.setViewFrame(textField, new Rect(0, 0, Math.max(size.width * 1.1f, 200), size.height * 1.6f));
		textField.setTypeface(font.typeface);
		textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		textField.setHint(text);

		return textField;
	}

	/**
	 * Wraps the image view's current drawable in a PPStateDrawable. The base colour and its
	 * highlight variant are passed for the other two states, so a drawable must already be set.
	 */
	void styleButton(ImageView button, int color) {
		button.setImageDrawable(new PPStateDrawable(button.getDrawable(), color, PPColorUtils.highlightColorForColor(color), PPColorUtils.highlightColorForColor(color)));
	}
	
	
	/**
	 * The image is set before styleButton, which wraps whatever drawable is present at that
	 * moment.
	 */
	ImageView buttonWithMonochromeImage(int image, int color) {
		ImageView button = new ImageView(Application.context());
		button.setImageResource(image);
		styleButton(button, color);
		button.setScaleType(ImageView.ScaleType.CENTER);
		return button;
	}
	
	
	public void registerContentFonts() {
		Object contentFonts = themeDict().objectForKey("Content Fonts");

		if (contentFonts != null) {
			Dictionary fonts = (Dictionary)contentFonts;

			for (Object obj : fonts.allKeys()) {
				String name = (String)obj;
				String path = (String)fonts.objectForKey(name);
				// assetURLIfExists returns null for a missing asset, so that font is skipped and
				// only logged.
				path = assetURLIfExists(path);
				if (path != null) {
					Helper.Log("Rewriting font %s to %s", name, path);
					PPRewritingFileURLCache.addRewrite(".*\\.css", "local\\s*\\(\\s*(['\"])" + name + "\\1\\s*\\)", "url('" + path + "')");
				}
				
			}	
		}				
	}
		
	public String assetURLIfExists(String path) {
		String url = null;
		AssetManager assetsManager = Application.context().getResources().getAssets();
		try {
		    InputStream s = assetsManager.open(path);
		    url = "file:///android_asset/" + path;
		    s.close();
		} catch (IOException e) {
		    Helper.Log("Asset not found: %s", path);
		}
		
		return url;
	}
	
	/**
	 * Half a button height, so it scales with the phone or larger-screen button size.
	 */
	float documentButtonsSpace() { return 0.5f * buttonHeight(); }
	
    /**
     * Builds a new ARGB_8888 bitmap enlarged by the margins, fills it with backgroundColor and
     * draws the source at (l, t). For example, a 24×24 image padded by 10, 20, 30 and 20 becomes
     * 64×64.
     */
    public static Bitmap padBitmap(Bitmap bmp, int l, int t, int r, int b, int backgroundColor)
    {
        Bitmap outputimage = Bitmap.createBitmap(bmp.getWidth() + l + r, bmp.getHeight() + t + b, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputimage);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(bmp, l, t, null);
        return outputimage;
    }

    /**
     * Expects the resource to be a BitmapDrawable because the cast extracts its bitmap for
     * padBitmap.
     */
    public static Drawable padDrawableImageResource(Resources resources, int resourceId, int l, int t, int r, int b, int backgroundColor)
    {
        Drawable image = resources.getDrawable(resourceId);
        Bitmap bmp = ((BitmapDrawable)image).getBitmap();
        return new BitmapDrawable(resources, padBitmap(bmp, l, t, r, b, backgroundColor));
    }

    /**
     * A disabledResId of 0 is passed when no disabled image is given.
     */
    public static ImageView toolbarButtonWithImage(int resId, final Object target, final String action)
    {
        return toolbarButtonWithImage(resId, target, action, 0);
    }

    /**
     * Without an explicit colour, the icon takes the theme's Document.IconColor.
     */
    public static ImageView toolbarButtonWithImage(int resId, final Object target, final String action, int disabledResId)
    {
        return toolbarButtonWithImage(resId, target, action, disabledResId, currentTheme().colorForKey("Document.IconColor"));
    }

    public static ImageView toolbarButtonWithImage(int resId, final Object target, final String action, int disabledResId, int iconColor)
    {

        PPTheme theme = PPTheme.currentTheme();
        // The touch frame is 44×44 scaled by display density, and the image is centred in it
        // without scaling.
        Rect frame = new Rect(0, 0, theme.scaleToDisplayDensity(44), theme.scaleToDisplayDensity(44));

        ImageView button = new ImageView(Application.context());
        PPStateDrawable stateDrawable = new PPStateDrawable(resId, iconColor, disabledResId);

        button.setImageDrawable(stateDrawable);
        button.setScaleType(ImageView.ScaleType.CENTER);
        PPViewUtils.setViewFrame(button, frame);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click only dispatches the action name to the target on the main thread. The
                // target and action are captured when the button is made.
                Dispatch.performSelectorOnMainThread(target, action, null);
            }
        });
        return button;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package.
     */
    public static int getResourceID(final String resName, final String resType){
        return Application.context().getResources().getIdentifier(
                resName, resType, Application.context().getPackageName());
    }

}
