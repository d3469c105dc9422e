/*
 * Configures a table-of-contents control from the current theme and then serves as its delegate,
 * adding optional icons to lines, restyling lines as they render and measuring line heights.
 * setupTableOfContents stores the icon style in a static field, applies insets, fonts and colours
 * from theme keys, and finally installs the shared delegate. The delegate callbacks read that same
 * static style, so setup has to run before lines are added or rendered. Icon views created when
 * controls are added are found again by tag at render time. Per-page style properties from the
 * data source can override colours for unselected articles and for sections.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate {

    /**
     * PPPTableOfContentsIconTag is set on each icon view when it is created, and findViewWithTag
     * uses it to locate that view again during rendering.
     */
    public class KGTableOfContentsTagsAdditions {
        public static final int PPPTableOfContentsIconTag = 0x2687;

        public static final int KGTableOfContentsSelectedLine = 6;
    }

    public enum IconStyle {
        None,
        Left,
        Right,
        Unspecified
    }

    /**
     * Created lazily by currentDelegate and passed to every control that setupTableOfContents
     * configures, so all such controls share one instance.
     */
    static PPTableOfContentsDelegate _delegate = null;

    /**
     * Static, so each setupTableOfContents call replaces the style for every control that uses the
     * shared delegate, not just the one being set up.
     */
    private static IconStyle currentIconStyle = IconStyle.None;

    public static PPTableOfContentsDelegate currentDelegate() {
        if (_delegate == null) {
            _delegate = new PPTableOfContentsDelegate();
        }
        return(_delegate);
    }

    public static void setupTableOfContents(TableOfContentsControl contents, IconStyle iconStyle) {
        currentIconStyle = iconStyle;

        PPTheme theme = PPTheme.currentTheme();

        // The icon column adds its width to the side where icons sit. For example, with icon size
        // 24, margin 8, gutter 10 and style Left, left is 42 and right is 10.
        float iconGutter = theme.tocIconSize() + theme.tocIconMargin();
        float left = theme.tocGutter() + (currentIconStyle == IconStyle.Left ? iconGutter : 0);
        float right = theme.tocGutter() + (currentIconStyle == IconStyle.Right ? iconGutter : 0);

        // The left and right values computed above go in the second and fourth positions, and the
        // other two are density-scaled from fixed amounts.
        contents.setSectionEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(15),(int)left, (int)theme.scaleToDisplayDensity(5),(int)right));
        contents.setArticleEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(10),(int)left, (int)theme.scaleToDisplayDensity(10),(int)right));
        contents.setHidesFirstArticleBorderInSection(true);
        contents.setHidesLastArticleBorderInSection(true);
        contents.setHidesUnsectionedItems(false);


        int articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        int articleTextColor = theme.colorForKey("TableOfContents.Article.TextColor");
        // NO_COLOR marks a colour that was not set
        if (articleTextColor == PPColorUtils.NO_COLOR) {
            articleTextColor = PPColorUtils.textColorForBackgroundColor(articleBackgroundColor);
        }
        contents.articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
        contents.articleTitleLabel.setTextColor(articleTextColor);
        contents.articleTitleLabel.setBackgroundColor(articleBackgroundColor);
        contents.articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        contents.articleTitleLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        // The border colour comes from the article background, so it follows whatever background
        // the theme sets.
        contents.setArticleBorderColor(PPColorUtils.highlightColorForColor(articleBackgroundColor));
        contents.setArticleBorderDimensions(new EdgeInsets(0, 0, 0, 0));

        int sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        int sectionTextColor = theme.colorForKey("TableOfContents.Section.TextColor");
        if (sectionTextColor == PPColorUtils.NO_COLOR) {
            sectionTextColor = PPColorUtils.textColorForBackgroundColor(sectionBackgroundColor);
        }
        contents.sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
        contents.sectionTitleLabel.setTextColor(sectionTextColor);
        contents.sectionTitleLabel.setBackgroundColor(sectionBackgroundColor);
        contents.sectionTitleLabel.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

        int selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        int selectionTextColor = theme.colorForKey("TableOfContents.SelectionTextColor");
        if (selectionTextColor == PPColorUtils.NO_COLOR) {
            selectionTextColor = PPColorUtils.textColorForBackgroundColor(selectionBackgroundColor);
        }
        contents.setSelectedBackgroundColor(selectionBackgroundColor);
        contents.setSelectedTextColor(selectionTextColor);
        // The whole control uses the article background, so any area not covered by a line matches
        // the articles.
        contents.setBackgroundColor(articleBackgroundColor);
        contents.setShadowWidth(0);
        // The delegate is installed last, after the style field and theme values it relies on are
        // in place.
        contents.setDelegate(currentDelegate());
    }

    public void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType type, View lineView) {

        // Only article and section lines get an icon, and no icon is added when the style is None.
        if (currentIconStyle != IconStyle.None &&
                (type == TableOfContentsItemType.Article || type == TableOfContentsItemType.Section)) {
            PPTheme theme = PPTheme.currentTheme();
            ImageView iconView = new ImageView(lineView.getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_START);
            iconView.setTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)theme.tocIconSize(),(int)theme.tocIconSize());
            lp.setMargins((int)theme.tocIconMargin(), 0, (int)theme.tocIconMargin(), 0);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            // With Unspecified, the view gets neither alignment rule and is only centred
            // vertically.
            if (currentIconStyle == IconStyle.Left) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if (currentIconStyle == IconStyle.Right) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            // The line view must be a RelativeLayout, or this cast throws.
            RelativeLayout lineLayout = (RelativeLayout) lineView;
            lineLayout.addView(iconView, lp);
        }
    }

    public void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType type, int page, View lineView) {
        if (type != TableOfContentsItemType.Article && type != TableOfContentsItemType.Section) return;

        // the title label of the line carries the control's title tag
        Label label = (Label)lineView.findViewWithTag(TableOfContentsControl.TITLE_TAG);
        // On Lollipop and later, a plain colour background is swapped for the ripple drawable and
        // retinted with the same colour. A background that is no longer a ColorDrawable is left
        // unchanged on later renders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && label.getBackground() instanceof ColorDrawable) {
            final int bgColor = ((ColorDrawable)label.getBackground()).getColor();
            label.setBackgroundResource(R.drawable.ripple_button);
            PPTheme.setMaterialBackgroundColor(label, bgColor);
        }
        if (currentIconStyle != IconStyle.None) {
            // Stays null when the data source is not filtered, the entry has no icon link, or the
            // fetch or decode gives nothing. setImageBitmap(null) then clears any icon left from
            // an earlier render.
            Bitmap imageBitmap = null;
            if (contents.dataSource() instanceof KGFilteredDataSource) {
                KGFilteredDataSource filteredDataSource = (KGFilteredDataSource)contents.dataSource();
                AtomEntry entry = filteredDataSource.entryForPageNumber(page);
                URL iconURL = entry.urlFromQuery("atom:link[@rel='icon']/@href");
                if (iconURL != null) {
                    // The icon data is fetched inside the render call itself, before the line is
                    // drawn.
                    byte[] iconData = DataUtils.dataWithContentsOfURL(iconURL);
                    if (iconData != null) {
                        imageBitmap = BitmapUtils.decodeByteArray(iconData);
                    }
                }
            }
            ImageView iconView = (ImageView)lineView.findViewWithTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
            if (iconView != null) {
                iconView.setImageBitmap(imageBitmap);
            }

        }
        // Selected articles skip the feed colours so the selection colours stay visible, while
        // sections are styled whether or not they are selected.
        boolean isSelected = (contents.selectedPageNumber == page);
        boolean isSectionItem = (type == TableOfContentsItemType.Section);
        if (!isSelected || isSectionItem ) {
            // Only the first value of the toc_style property is used.
            ArrayList<String> properties = contents.dataSource().propertiesForPageNumber(page,"http://schema.pugpig.com/toc_style");
            if (properties != null && properties.size() > 0) {
                String feedStyle = properties.get(0);
                Dictionary styleDictionary = PPStringUtils.dictionaryFromPugpigPropertyString(feedStyle);
                String hexColor = null, hexBackgroundColor = null;

                // Sections look for section-specific keys first and then fall back to the general
                // ones. For example, with both color and sectioncolor present, a section takes
                // sectioncolor and an article takes color.
                if (isSectionItem) {
                    hexColor = (String)styleDictionary.objectForKey("sectioncolor");
                    hexBackgroundColor = (String)styleDictionary.objectForKey("sectionbackgroundcolor");
                }

                if (hexColor == null) {
                    hexColor = (String)styleDictionary.objectForKey("color");
                }
                if (hexBackgroundColor == null) {
                    hexBackgroundColor = (String)styleDictionary.objectForKey("backgroundcolor");
                }

                // A missing key maps to NO_COLOR, the same "not set" value the theme uses, so only
                // colours present in the feed override the label.
                int color = (hexColor == null ? PPColorUtils.NO_COLOR : PPColorUtils.colorFromString(hexColor));
                int backgroundColor = (hexBackgroundColor == null ? PPColorUtils.NO_COLOR : PPColorUtils.colorFromString(hexBackgroundColor));
                if (color != PPColorUtils.NO_COLOR) {
                    label.setTextColor(color);
                }
                if (backgroundColor != PPColorUtils.NO_COLOR) {
                    // The background is set on both the line and its label so they show the same
                    // colour.
                    PPTheme.setMaterialBackgroundColor(lineView, backgroundColor);
                    PPTheme.setMaterialBackgroundColor(label, backgroundColor);
                }

            }
        }
    }

    public float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType type, int page, float width) {

        // The width comes from the control and its article insets rather than the width argument,
        // and the height is unbounded so the title can wrap. For example, a width of 400 with
        // insets of 42 and 10 leaves 348.
        Size constraint = new Size(contents.getWidth()-(contents.articleEdgeInsets.left + contents.articleEdgeInsets.right), Float.MAX_VALUE);
        // Every item type is measured with the article label's settings, so sections use the
        // article font for sizing.
        Size size = new Size(StringUtils.stringSizeWithLabel(contents.dataSource.titleForPageNumber(page),contents.articleTitleLabel,constraint));
        // Only the measured text height is returned, with no vertical insets added.
        return(size.height);
    }

}
