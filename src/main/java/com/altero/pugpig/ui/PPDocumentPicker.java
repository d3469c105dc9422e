/*
 * Shows a scrollable grid of document covers with promo slots placed among them. The grid runs
 * vertically on phone themes and horizontally otherwise. A DocumentPickerSource holds the document
 * list and one controls view per document, and calls back into this picker to add, refresh, render
 * and remove those views. When the last document is refreshed, placeViews packs every cover and
 * promo along the scroll axis, resizeContent sizes the scroll area, and the saved scroll offset is
 * restored. A document's "state" changes redraw only its status badge; auth notifications and hero
 * or promo changes trigger a full refresh.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Serves as its own ScrollView's delegate and as the DocumentPickerSource's delegate, so most
 * layout work runs from those callbacks; onLayout only starts a pass when the picker's size
 * changes.
 */
public class PPDocumentPicker extends RelativeLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {

    /**
     * Each constructor ends in initControl, so the scroll view, source and labels exist only after
     * it runs; a new constructor has to call it as well.
     */
    public PPDocumentPicker(Context context) {
        super(context);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPDocumentPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * -1 means not computed yet; getRowsForDeviceScreenSize caches the first positive result here.
     */
    private int _rowsForDeviceScreenSize = -1;

    /**
     * Controls views in document order. The view for index 0 starts a new list and later views are
     * appended, so refresh callbacks must arrive in list order.
     */
    private ArrayList<View> _documentViews;
    private ArrayList<PromoSlot> _promoSlots;
    /**
     * Both regions exist only while placeViews runs: they are created at its start and set to null
     * at its end, so findLocationForItem can only be used inside that pass.
     */
    private Region _promosRegion;
    private Region _coversRegion;
    private ScrollView _scrollView;
    /**
     * "Fixt" is the size across the scroll axis (height when horizontal, width when vertical) and
     * "flex" is the size along it. updateGridDimsWithView copies them from the view being placed,
     * and placeViews resets them to zero.
     */
    private float _gridFixtDim;
    private float _gridFlexDim;

    /**
     * True when the screen size class gives one row, so a cover fills the picker's whole cross
     * dimension instead of half of it.
     */
    private boolean _fullSizeCovers;

    /**
     * Static, so the scroll offset outlives this picker instance. restorePosition writes it, and
     * resetScrollPosition reads it and then stores the offset it actually applied.
     */
    private static Point _storedLocation = new Point(0,0);

    /**
     * Indexed by document state number, so the order set in initControl is part of the contract
     * with statusForDocument.
     */
    private ArrayList<String> _labelTitles;
    private DocumentPickerSource _controlsManager;
    private DocumentPickerDelegate _delegate;
    private PPDocumentPickerScrollDirections _scrollDirection;
    /**
     * Hold the scroll-axis extent that formatView returns for the hero and for a regular item.
     */
    private float _heroWidth;
    private float _itemWidth;
    private View _noDocsView;
    private String _blankErrorMessage;
    /**
     * Last size handled by onLayout. It starts at the size seen during construction, so the first
     * real layout with a different size triggers layoutSubviews.
     */
    private Size lastLayoutSize;
    private EdgeInsets _contentInset;
    private ImageView _selectedCover;
    private Document _selectedDocument;

    private PromoSlot _heroPromo;

    private void initControl() {

        // In the layout editor the method returns here and leaves the scroll view and source null;
        // onLayout returns early in edit mode too, so nothing reads them.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
            return;
        }

        // Fixed at construction from the screen size class; rotation does not change it.
        _fullSizeCovers = (getRowsForDeviceScreenSize() == 1);
        lastLayoutSize = new Size(getWidth(), getHeight());

        // Position equals state number: state 0 uses the first title and state 7 the eighth. The
        // second argument of each call is the fallback text used when no localized string exists.
        setLabelTitles(new ArrayList<>(
                Arrays.asList(
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_new", "Free"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_updated", "Updated"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_authorising", "Authorising"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_downloading", "Downloading"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_processing", "Unpacking"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_downloaded", "Read"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_clearing", "Resetting"),
                        PPStringUtils.getLocalizedString("pugpig_label_docpicker_requiresauthorisation", "Buy")
                )));

        // The scroll view fills the picker and shows no scroll bars; covers and promos are added
        // to it, not to the picker.
        setScrollView( new ScrollView(getContext()));
        scrollView().setDelegate(this);
        ViewUtils.addSubview(this, scrollView(), new Rect(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        scrollView().setBackgroundColor(Color.TRANSPARENT);
        scrollView().setHorizontalScrollBarEnabled(false);
        scrollView().setVerticalScrollBarEnabled(false);

        // The source reports back through this picker's delegate methods and needs a Context to
        // build each document's controls.
        setControlsManager((DocumentPickerSource) new DocumentPickerSource().init());
        _controlsManager.setDelegate(this);
        _controlsManager.setContext(getContext());

        // The observer names its method as a string, so renaming authChangeNotification breaks
        // delivery silently. destroy removes this registration.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);

        // Must be set before any document is placed, because every size and position calculation
        // branches on the scroll direction.
        PPDocumentPickerScrollDirections pickerDirection =
                PPTheme.currentTheme().isPhone ? PPDocumentPickerScrollDirections.Vertical : PPDocumentPickerScrollDirections.Horizontal;

        setScrollDirection(pickerDirection);
    }

    /**
     * Debounces auth changes: each notification cancels the pending refresh and schedules a new
     * one 0.2 s later, so a burst of notifications ends in one refresh. Dispatch finds the target
     * method by name.
     */
    private void authChangeNotification() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "refresh", null);
        Dispatch.performSelectorAfterDelay(this, "refresh", null, 0.2f);
    }

    /**
     * A non-empty list is re-laid out and re-rendered through the source. A null or empty list
     * goes to refreshNoDocuments, which shows a spinner for null and the blank message for empty.
     */
    private void refresh() {
        int doccount = documents() != null ? documents().size() : 0;

        if (doccount != 0) {
            _controlsManager.refreshDocuments();
            _controlsManager.renderDocuments();
        } else {
            refreshNoDocuments();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (isInEditMode())
            return;

        Size newLayoutSize = new Size(getWidth(), getHeight());

        if (!lastLayoutSize.equals(newLayoutSize)) {
            // The scroll view must take its new bounds first, because maxFixtDim and the centering
            // in formatView read its size.
            scrollView().layout(0,0,getWidth(),getHeight());
            layoutSubviews();
            lastLayoutSize = newLayoutSize;
        }
    }

    /**
     * Order matters: resizeDocPicker sets this view's frame from its parent, and then either the
     * placeholder is rebuilt for the new size or the content is resized and every document
     * refreshed. Refreshing calls back documentPickerSourceDidRefreshDocument once per document.
     */
    public void layoutSubviews() {

        resizeDocPicker();

        if (_noDocsView != null) {
            refreshNoDocuments();
            return;
        }

        resizeContent();
        _controlsManager.refreshDocuments();
    }

    /**
     * Caps a length at 90% of the shorter screen side. On a 1080x1920 screen, 1000 becomes 972 and
     * 900 is returned unchanged.
     */
    private float maxDimension(float dimension) {
        DisplayMetrics metrics = Application.context().getResources().getDisplayMetrics();

        float screenDimension = metrics.heightPixels < metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels;

        final float maxDimensionRatio = 0.9f;

        if (dimension >= screenDimension * maxDimensionRatio)
            return screenDimension * maxDimensionRatio;
        else
            return dimension;
    }

    /**
     * Formats the first document's view. The seed size is the picker height when horizontal; when
     * vertical it is the full width, or half of the width minus two gutters (width 800 and gutter
     * 10 give 390). formatView turns the seed into the real frame.
     */
    private void formatHeroView(View view) {

        PPTheme theme = PPTheme.currentTheme();

        float heroWidth;

        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            heroWidth = getHeight();

        } else {
            if (_fullSizeCovers) {
                heroWidth = getWidth();
            } else {
                heroWidth = 0.5f * (getWidth() - 2 * theme.gridGutter());
            }
        }

        _heroWidth = formatView(view, heroWidth, 1);

        // In a two-column vertical grid the hero shows more detail. Its title label moves below
        // the cover and starts at the view's horizontal midpoint plus half a gutter. The
        // description is shown one gutter below the title, sized to fit within the hero width.
        if (scrollDirection() == PPDocumentPickerScrollDirections.Vertical && !_fullSizeCovers) {
            View cover = view.findViewWithTag(1);
            Label label = (Label)view.findViewWithTag(3);
            Rect labelFrame = new Rect(label.getLeft(),label.getTop(),label.getWidth(),label.getHeight());
            labelFrame.origin = new Point((view.getWidth() + theme.gridGutter()) * 0.5f, cover.getTop() + cover.getHeight());
            ViewUtils.setViewFrame(label, labelFrame);

            Label description = (Label)view.findViewWithTag(8);
            description.setVisibility(View.VISIBLE);
            Size remainingDetails = new Size(heroWidth, view.getHeight());
            labelFrame.origin.y += labelFrame.size.height + theme.gridGutter();
            labelFrame.size = StringUtils.stringSizeWithFont(description.getText(), description.getFont(), remainingDetails);
            ViewUtils.setViewFrame(description, labelFrame);
        }
    }

    /**
     * Regular items take the full cross dimension in one-row mode, or half of it minus one gutter
     * in two-column mode. A vertical picker 800 wide with a 10 gutter gives 395, so two columns
     * and one gutter fill the width exactly.
     */
    private void formatView(View view) {

        PPTheme theme = PPTheme.currentTheme();

        float viewWidth;

        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            if (_fullSizeCovers) {
                viewWidth = getHeight();
            } else {
                viewWidth = 0.5f * (getHeight() - theme.gridGutter());
            }
        } else {
            if (_fullSizeCovers) {
                viewWidth = getWidth();
            } else {
                viewWidth = 0.5f * (getWidth() - theme.gridGutter());
            }
        }

        _itemWidth = formatView(view, viewWidth, 2);
    }

    /**
     * Sizes one controls view and its tagged children, and returns its extent along the scroll
     * axis. Type 1 picks the hero status-badge colours and any other value picks the edition
     * colours. Covers keep a 3:4 ratio: vertical width 395 gives cover height 526.7 plus the label
     * height. When horizontal, the incoming value is treated as the view height: height 400 with a
     * 40 label gives a 360 cover and a width of 270.
     */
    private float formatView(View view, float viewWidth, int type) {

        PPTheme theme = PPTheme.currentTheme();

        View cover = view.findViewWithTag(1);
        ImageView coverImage = (ImageView)cover.findViewWithTag(2);
        Label label = (Label)view.findViewWithTag(3);
        Label statusLabel = (Label)view.findViewWithTag(7);
        ProgressView progress = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activity = (ActivityIndicatorView)view.findViewWithTag(6);
        Label description = (Label)view.findViewWithTag(8);
        // Hidden for every item here; formatHeroView shows it again after this call for the
        // two-column vertical hero.
        description.setVisibility(View.INVISIBLE);

        float coverHeight = viewWidth / 0.75f;

        float labelHeight = theme.documentNameLabelHeight();

        float viewHeight;

        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            viewHeight = viewWidth;
            coverHeight = viewHeight - labelHeight;
            viewWidth = coverHeight * 0.75f;
        } else {
            viewHeight = coverHeight + labelHeight;
        }

        label.setFont(theme.fontForKey("Picker.EditionLabel.Font", 14.0f));
        int pickerEditionLabelTextColor = theme.colorForKey("Picker.EditionLabel.TextColor");

        // NO_COLOR marks a colour the theme leaves unset
        if (pickerEditionLabelTextColor == PPColorUtils.NO_COLOR) {
            // A missing label colour falls back to a text colour chosen to contrast with the
            // picker background.
            pickerEditionLabelTextColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
        }

        label.setTextColor(pickerEditionLabelTextColor);

        ViewUtils.setViewFrame(view, new Rect(0,0, viewWidth, viewHeight));
        ViewUtils.setViewFrame(cover, new Rect(0,0, viewWidth,coverHeight));
        ViewUtils.setViewFrame(coverImage, new Rect(0,0,viewWidth,coverHeight));
        ViewUtils.setViewFrame(activity, new Rect(0,0,viewWidth,coverHeight));
        ViewUtils.setViewFrame(label, new Rect(0, coverHeight, viewWidth, labelHeight));

        // The text is set before measuring, because the badge frame below depends on its size.
        statusLabel.setText(statusForDocument(_controlsManager.documentForView(view)));

        statusLabel.setMaxLines(1);
        statusLabel.setEllipsize(TextUtils.TruncateAt.END);

        // Measured without limits, and with maxLines 1 and end ellipsizing, so the badge stays one
        // line.
        Size statusSize = PPStringUtils.stringSizeWithLabel(statusLabel.getText(), statusLabel, new Size(Float.MAX_VALUE,Float.MAX_VALUE));

        // The badge sits at the cover's right edge, with scaled padding of 20 in width and 10 in
        // height. Its top is 1.5 badge heights above the cover bottom. Text of 60x20 at scale 1
        // gives an 80x30 badge at x = width - 80, y = coverHeight - 45.
        Rect statusFrame = new Rect(viewWidth - (statusSize.width + theme.scaleToDisplaySize(20)),coverHeight - (statusSize.height + theme.scaleToDisplaySize(10)) * 1.5f, statusSize.width + theme.scaleToDisplaySize(20), statusSize.height + theme.scaleToDisplaySize(10));
        ViewUtils.setViewFrame(statusLabel, statusFrame);

        int statusLabelBackgroundColor = (type == 1 ? theme.colorForKey("Picker.HeroStatusLabel.BackgroundColor") : theme.colorForKey("Picker.EditionStatusLabel.BackgroundColor"));
        int statusLabelTextColor = (type == 1 ? theme.colorForKey("Picker.HeroStatusLabel.TextColor") : theme.colorForKey("Picker.EditionStatusLabel.TextColor"));

        // The same fallback as the edition label: with no theme text colour, contrast with the
        // badge's own background.
        if (statusLabelTextColor == PPColorUtils.NO_COLOR) {
            statusLabelTextColor = PPColorUtils.textColorForBackgroundColor(statusLabelBackgroundColor);
        }

        statusLabel.setBackgroundColor(statusLabelBackgroundColor);
        statusLabel.setTextColor(statusLabelTextColor);

        final int statusLabelPadding = (int)theme.scaleToDisplaySize(5);
        statusLabel.setPadding(statusLabelPadding, statusLabelPadding, statusLabelPadding, statusLabelPadding);

        // The progress view takes exactly the badge's rectangle, so both occupy the same spot on
        // the cover.
        ViewUtils.setViewFrame(progress, new Rect(statusLabel.getLeft(), statusLabel.getTop(), statusLabel.getWidth(), statusLabel.getHeight()));

        view.measure(view.getWidth(), view.getHeight());
        // Centres the view vertically within the scroll view's height. placeViews later sets the
        // frame again for every placed view.
        PPViewUtils.setViewFrame(view, new Rect(view.getLeft(), (scrollView().getHeight() - view.getHeight()) * 0.5f + view.getTop(), view.getWidth(), view.getHeight()));

        return scrollDirection() == PPDocumentPickerScrollDirections.Horizontal ? viewWidth : viewHeight;
    }

    /**
     * Content size is the union of every scroll-view subview's frame plus the outer gutter along
     * the scroll axis, and is never smaller than the viewport. A union 1500 wide, gutter 20 and
     * viewport 800 give 1520; a union 300 wide gives 800. Rendering runs afterwards so visibility
     * matches the new extent.
     */
    private void resizeContent() {
        Rect contentRect = new Rect();

        PPTheme theme = PPTheme.currentTheme();

        for (int i = 0, subViewCount = scrollView().numberOfSubviews(); i < subViewCount; i++) {
            View v = scrollView().subviewAtIndex(i);
            contentRect = PPViewUtils.rectUnion(contentRect, new Rect(v.getX(), v.getY(), v.getWidth(), v.getHeight()));
        }

        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            scrollView().setContentSize(new Size(Math.max(contentRect.size.width + theme.outerGutter(), scrollView().getWidth()), scrollView().getHeight()));

        } else {
            scrollView().setContentSize(new Size(scrollView().getWidth(), Math.max(contentRect.size.height + theme.outerGutter(), scrollView().getHeight())));
        }

        _controlsManager.renderDocuments();
    }

    /**
     * Insets the picker's bounds by minus twice their width and height, which widens the test area
     * well past the screen. A cover is kept visible unless its frame, converted from the scroll
     * view into this view's coordinates, misses that area. Only covers far from the viewport
     * become GONE.
     */
    private boolean shouldShowView(View view) {
        Rect bounds = new Rect(0,0, this.getWidth(), this.getHeight());
        bounds = PPViewUtils.rectInset(bounds, bounds.size.width * -2.0f, bounds.size.height * -2.0f);
        Rect viewFrame = PPViewUtils.convertRect(this, new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()), scrollView());
        return PPViewUtils.rectIntersectsRect(bounds, viewFrame);
    }

    /**
     * Greedy packing. pp is the position along the scroll axis and qp the position across it.
     * Covers fill qp from 0 until the next one would pass maxFixtDim, then wrap to qp 0 and move
     * pp on by one gutter plus the previous flex size. Promos are placed every spacing() covers,
     * and covers skip any slot that overlaps a promo.
     */
    private void placeViews() {

        // Promos from the previous pass are detached and added again below. The hero promo stays
        // attached through setHeroPromo.
        if (promoSlots() != null) {
            for (PromoSlot promo : promoSlots()) {
                PPViewUtils.removeFromSuperView(promo);
            }
        }

        PPTheme theme = PPTheme.currentTheme();

        // The cover cursor, in horizontal terms; realignedRectWithRect swaps the axes when the
        // picker is vertical.
        float ppCover = 0, qpCover = 0;

        float prevFlexDim = 0;

        int index = 0;
        int currentPromo = 0;
        int lastPromo = 0;

        setPromosRegion(new Region());
        setCoversRegion(new Region());

        if (documentViews() != null) {

            for (View view : documentViews()) {
                // Grid dims follow each view in turn, so the hero's own size is used while it is
                // placed and the regular item size afterwards.
                updateGridDimsWithView(view);

                // Hero Promo
                if (heroPromo() != null && view == documentViews().get(0)) {

                    float fixtDim = fixtDimForPromo(heroPromo());
                    float flexDim = flexDimForPromo(heroPromo(), fixtDim);

                    Rect heroPromoFrame = realignedRectWithRect(new Rect(theme.outerGutter(), 0, flexDim, fixtDim));

                    ViewUtils.setViewFrame(heroPromo(), heroPromoFrame);

                    promosRegion().addRect(new Rect(heroPromo().getLeft(),heroPromo().getTop(),heroPromo().getWidth(),heroPromo().getHeight()));
                    coversRegion().addRect(new Rect(heroPromo().getLeft(),heroPromo().getTop(),heroPromo().getWidth(),heroPromo().getHeight()));
                }

                // Document Promo
                boolean promoDisplayNeeded = true;

                // Several promos can go before one cover. After a promo is placed, lastPromo
                // equals index, so a following promo with spacing 0 goes in at once, and one with
                // spacing 3 waits three more covers. With index != 0, no promo ever precedes the
                // first cover.
                while (promoDisplayNeeded) {
                    promoDisplayNeeded = false;

                    if (promoSlots() != null && index != 0 && (currentPromo < promoSlots().size())) {
                        PromoSlot promo = promoSlots().get(currentPromo);

                        if (promo.spacing() <= index - lastPromo) {
                            promoDisplayNeeded = true;

                            float fixtDim = fixtDimForPromo(promo);
                            float flexDim = flexDimForPromo(promo, fixtDim);

                            // The promo starts from a copy of the cover cursor and never moves it;
                            // the next cover moves past the promo through the promo region.
                            float ppPromo = ppCover, qpPromo = qpCover;

                            if (qpPromo + fixtDim > maxFixtDim()) {
                                qpPromo = 0;
                                ppPromo += (theme.gridGutter() + prevFlexDim);
                            }

                            // pVal is an in-out pair for findLocationForItem; the adjusted values
                            // are not used for promos.
                            ArrayList<Float> pVal = new ArrayList<>(Arrays.asList(ppPromo, qpPromo));

                            Rect promoFrame = findLocationForItem(pVal, flexDim, fixtDim);

                            promosRegion().addRect(promoFrame);

                            scrollView().addView(promo);
                            ViewUtils.setViewFrame(promo, promoFrame);

                            lastPromo = index;

                            currentPromo++;
                        }
                    }
                }

                // Cover view

                float fixtDim = gridFixtDim();
                // Covers use the grid dims that updateGridDimsWithView just set from this view.
                float flexDim = gridFlexDim();

                // With a 600 cross extent, a 295 cover and a gutter of 10, qp runs 0 then 305; the
                // next would be 610, and 610 + 295 passes 600, so it wraps to a new column.
                if (qpCover + fixtDim > maxFixtDim()) {
                    qpCover = 0;
                    ppCover += (theme.gridGutter() + prevFlexDim);
                }

                ArrayList<Float> pVal = new ArrayList<>(Arrays.asList(ppCover, qpCover));

                Rect coverFrame = findLocationForItem(pVal, flexDim, fixtDim);

                // findLocationForItem may have skipped past promos, so the cursor continues from the
                // slot it actually chose.
                ppCover = pVal.get(0);
                qpCover = pVal.get(1);

                coversRegion().addRect(coverFrame);

                ViewUtils.setViewFrame(view, coverFrame);

                // Moves the cursor one cell across the axis; the wrap test at the next cover
                // decides whether a new column is needed.
                qpCover = qpCover + fixtDim + theme.gridGutter();
                prevFlexDim = flexDim;

                index += 1;
            }
        }

        // The regions and grid dims are cleared so no stale placement state reaches the next pass.
        setPromosRegion(null);
        setCoversRegion(null);
        setGridFixtDim(0);
        setGridFlexDim(0);
    }

    /**
     * Maps width and height onto flex and fixed according to the scroll direction.
     */
    private void updateGridDimsWithView(View view) {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            setGridFlexDim(view.getWidth());
            setGridFixtDim(view.getHeight());
        } else {
            setGridFlexDim(view.getHeight());
            setGridFixtDim(view.getWidth());
        }
    }

    /**
     * Starts at (pp, qp) and, while the frame overlaps a promo, steps across by one grid cell plus
     * a gutter, wrapping to the next column by one grid flex plus a gutter. At the start of a
     * column, pp is clamped: no further than one gutter past the promos, not before one gutter
     * past the covers, not before the outer gutter. Example: pp 900, promo max 700, cover max 880,
     * gutter 10, outer 20 gives 890. The chosen pp and qp are written back into pVal.
     */
    private Rect findLocationForItem(ArrayList<Float> pVal, float flexDim, float fixtDim) {

        float ppVal = pVal.get(0);
        float qpVal = pVal.get(1);

        PPTheme theme = PPTheme.currentTheme();

        Rect frame = realignedRectWithRect(new Rect(ppVal, qpVal, flexDim, fixtDim));

        while (promosRegion().intersectsWithRect(frame)) {

            qpVal = qpVal + gridFixtDim() + theme.gridGutter();

            if (qpVal + gridFixtDim() > maxFixtDim()) {
                qpVal = 0;
                ppVal += (gridFlexDim() + theme.gridGutter());
            }

            frame = realignedRectWithRect(new Rect(ppVal, qpVal, flexDim, fixtDim));
        }

        float gridGutter = theme.gridGutter();

        if (qpVal == 0) {
            if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
                ppVal = Math.min(ppVal, promosRegion().getMaxX() + gridGutter);
                ppVal = Math.max(ppVal, coversRegion().getMaxX() + gridGutter);
                ppVal = Math.max(ppVal, theme.outerGutter());
                frame.origin.x = ppVal;
            } else {
                ppVal = Math.min(ppVal, promosRegion().getMaxY() + gridGutter);
                ppVal = Math.max(ppVal, coversRegion().getMaxY() + gridGutter);
                ppVal = Math.max(ppVal, theme.outerGutter());
                frame.origin.y = ppVal;
            }
        }

        pVal.set(0, ppVal);
        pVal.set(1, qpVal);

        return frame;
    }

    /**
     * The limit for qp is the scroll view's cross size, so the scroll view must already be laid
     * out.
     */
    private float maxFixtDim() {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            return scrollView().getHeight();
        } else {
            return scrollView().getWidth();
        }
    }

    /**
     * Layout units count grid cells: n cells plus n - 1 gutters, so 2 cells of 295 with a gutter
     * of 10 give 600. Zero means the full cross extent. The result is capped at maxFixtDim and
     * truncated to int.
     */
    private int fixtDimForPromo(PromoSlot promo) {

        float fixtDim;

        PPTheme theme = PPTheme.currentTheme();

        int layoutFixtDim;
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            layoutFixtDim = promo.layoutHeight();
        } else {
            layoutFixtDim = promo.layoutWidth();
        }

        if (layoutFixtDim == 0) {
            fixtDim = maxFixtDim();
        } else {
            fixtDim = layoutFixtDim * gridFixtDim() + (layoutFixtDim - 1) * theme.gridGutter();
        }

        if (fixtDim > maxFixtDim()) {
            fixtDim = maxFixtDim();
        }

        return (int) fixtDim;
    }

    /**
     * Zero layout units take the size from the promo's own aspect ratio for the given fixed size;
     * otherwise n cells plus n - 1 gutters along the scroll axis, truncated to int.
     */
    private int flexDimForPromo(PromoSlot promo, float fixtDim) {

        float flexDim;

        PPTheme theme = PPTheme.currentTheme();

        int layoutFlexDim;
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            layoutFlexDim = promo.layoutWidth();
        } else {
            layoutFlexDim = promo.layoutHeight();
        }

        if (layoutFlexDim == 0) {
            if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
                flexDim = promo.promoWidthForHeight(fixtDim);
            } else {
                flexDim = promo.promoHeightForWidth(fixtDim);
            }
        } else {
            flexDim = layoutFlexDim * gridFlexDim() + (layoutFlexDim - 1) * theme.gridGutter();
        }

        return (int) flexDim;
    }

    /**
     * All placement math is written for horizontal scrolling. When vertical, pp becomes y and qp
     * becomes x: Rect(300, 0, 400, 395) becomes x 0, y 300, width 395, height 400.
     */
    private Rect realignedRectWithRect(Rect frame) {
        if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
            return frame;
        } else {
            return new Rect(frame.origin.y, frame.origin.x, frame.size.height, frame.size.width);
        }
    }

    //region DocumentPickerSourceDelegate

    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View controls) {

        // The first document to arrive replaces the spinner or blank-message placeholder.
        if(_noDocsView != null){
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        PPTheme theme = PPTheme.currentTheme();

        // Each observer added here is removed in documentPickerSourceDidRemoveDocument; the
        // callback is observeValueForKeyPath.
        document.addObserver(this, "state", 0, null);

        scrollView().addView(controls);

        // Taps go to the cover container, not the controls view, so coverTapped receives the view
        // tagged 1.
        ViewGroup cover = (ViewGroup)controls.findViewWithTag(1);
        cover.setBackgroundColor(Color.TRANSPARENT);
        cover.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                coverTapped(v);
            }
        });

        ImageView pickerItemCover = (ImageView)controls.findViewWithTag(2);
        // From Lollipop on, the cover image is replaced by a RippleImageView at the same child
        // index, with the same layout params and tag 2. Later lookups by tag 2 then find the
        // ripple view, and drawing order is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup parent = (ViewGroup) pickerItemCover.getParent();
            int index = parent.indexOfChild(pickerItemCover);
            RippleImageView rippleView = new RippleImageView(getContext());
            rippleView.setTag(2);
            rippleView.setLayoutParams(pickerItemCover.getLayoutParams());
            rippleView.setForegroundResource(R.drawable.ripple_image);
            parent.removeView(pickerItemCover);
            parent.addView(rippleView, index);
            pickerItemCover = rippleView;
        }
        pickerItemCover.setBackgroundColor(Color.TRANSPARENT);

        Label label = (Label)controls.findViewWithTag(3);

        label.setGravity(Gravity.LEFT);
        label.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

        Font editionStatusFont = theme.fontForKey("Picker.EditionStatusLabel.Font");

        // The status badge is created here with tag 7. Its 100x100 frame is only temporary until
        // formatView sizes it.
        Label status = new Label(this.getContext());
        status.setFont(editionStatusFont);
        status.setGravity(Gravity.CENTER);
        status.setTag(7);

        ViewUtils.addSubview(cover, status, new Rect(0,0,100,100));

        // The source's own progress view is replaced by one sized to the fourth title's text, so
        // the badge-sized progress view fits that string.
        PPViewUtils.removeFromSuperView(controls.findViewWithTag(5));

        String progressText = _labelTitles.get(3);

        Size progressTextSize = StringUtils.stringSizeWithFont(progressText, editionStatusFont, new Size(controls.getWidth(), controls.getHeight()));
        Rect activityFrame = new Rect(0,0,progressTextSize.width,progressTextSize.height);

        PPProgressView progressView = new PPProgressView(getContext(), activityFrame);
        progressView.setTag(5);
        activityFrame = PPViewUtils.rectInset(activityFrame, -10, -5);
        PPViewUtils.setViewFrame(progressView, activityFrame);

        // The overlay label is added only when the title is non-empty; its origin is reset to 0,0
        // so it fills the progress view.
        if (progressText != null && !progressText.equals("")) {
            activityFrame.origin = new Point(0,0);

            Label progressLabel = new Label(getContext());

            progressLabel.setFont(editionStatusFont);
            progressLabel.setBackgroundColor(Color.TRANSPARENT);
            progressLabel.setGravity(Gravity.CENTER);
            progressLabel.setMaxLines(1);
            progressLabel.setEllipsize(TextUtils.TruncateAt.END);
            progressLabel.setText(progressText);
            ViewUtils.addSubview(progressView, progressLabel, activityFrame, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
        }

        ViewUtils.addSubview(cover, progressView, activityFrame);
        progressView.setVisibility(View.GONE);

        // Tag 8 description starts GONE; formatView switches it to INVISIBLE and formatHeroView to
        // VISIBLE for the vertical two-column hero.
        Label description = theme.labelWithName("Picker.Description", 12.0f, theme.colorForKey("Picker.BackgroundColor"));
        description.setMaxLines(0);
        description.setGravity(Gravity.LEFT);
        description.setBackgroundColor(Color.TRANSPARENT);
        description.setTag(8);
        ((ViewGroup)controls).addView(description);

        description.setText( document.description() );
        description.setVisibility(View.GONE);

        // Any download button the source provided is removed; taps on the cover replace it.
        Button downloadButton = (Button)controls.findViewWithTag(4);

        if (downloadButton != null) {
            ((ViewGroup)downloadButton.getParent()).removeView(downloadButton);
        }

        if (_delegate != null) {
            _delegate.documentPickerDidAddControlsForDocument(this, document, controls);
        }
    }

    /**
     * Expects one call per document in list order. Index 0 starts documentViews again and later
     * indices append. Only the last document triggers placeViews and resizeContent, so every view
     * is formatted before placement. The scroll reset waits until after the delegate has seen the
     * last document.
     */
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View controls) {

        int index = _controlsManager.documents().indexOf(document);

        if (index == 0) {
            formatHeroView(controls);
            setDocumentViews(new ArrayList<>(Arrays.asList(controls)));
        } else {
            formatView(controls);
            documentViews().add(controls);
        }

        // Views far outside the viewport are made GONE, the same culling
        // documentPickerSourceWillRenderDocument uses.
        controls.setVisibility(shouldShowView(controls) ? View.VISIBLE : View.GONE);

        if (index == _controlsManager.documents().size() - 1) {
            placeViews();
            resizeContent();
        }

        // A refresh can hand out a new view, so the selection is re-bound to this view's cover and
        // its image is reloaded from the document.
        if (document == _selectedDocument) {
            ImageView pickerItemCover = (ImageView)controls.findViewWithTag(2);
            setSelectedCover(pickerItemCover);
            _selectedCover.setImageBitmap(_selectedDocument.coverImage());
        }

        if (_delegate != null) {
            _delegate.documentPickerDidRefreshDocument(this, document, controls);
        }

        if (index == _controlsManager.documents().size() - 1) {
            resetScrollPosition();
        }
    }

    /**
     * Runs only when a cover is selected. The cross-axis offset is set to 0 and the scroll axis
     * uses the stored location, capped at content minus viewport: stored 2000, content 2400 and
     * viewport 800 give 1600. The offset actually applied becomes the stored location.
     */
    private void resetScrollPosition() {
        if (_selectedCover != null) {
            PPTheme theme = PPTheme.currentTheme();
            Rect visibleRect = PPViewUtils.bounds(scrollView());
            visibleRect.origin.x = scrollView().contentOffset().x;
            visibleRect.origin.y = scrollView().contentOffset().y;

            Point coverPoint = new Point(_selectedCover.getLeft() + _selectedCover.getWidth() * 0.5f, _selectedCover.getTop() - _selectedCover.getHeight() * 0.5f);

            if (scrollDirection() == PPDocumentPickerScrollDirections.Horizontal) {
                coverPoint.y = 0;
                coverPoint.x = _storedLocation.x;
                coverPoint.x = Math.min(coverPoint.x, scrollView().contentSize().width - PPViewUtils.bounds(scrollView()).size.width);
            } else {
                coverPoint.x = 0;
                coverPoint.y = _storedLocation.y;
                coverPoint.y = Math.min(coverPoint.y, scrollView().contentSize().height - PPViewUtils.bounds(scrollView()).size.height);
            }

            scrollView().setContentOffset(coverPoint);

            _storedLocation = scrollView().contentOffset();
        }
    }

    /**
     * Called during rendering, so culling is re-checked each time the scroll position changes the
     * render; the delegate receives 0 as its last argument.
     */
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View controls){
        controls.setVisibility(shouldShowView(controls) ? View.VISIBLE : View.GONE);

        if (_delegate != null) {
            _delegate.documentPickerWillRenderDocument(this, document, controls, 0);
        }
    }

    /**
     * Undoes documentPickerSourceDidAddControlsForDocument. The delegate decides whether the
     * controls leave the scroll view, and with no delegate they always do. removeViewInLayout
     * detaches the view without requesting a layout.
     */
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View controls) {
        document.removeObserver(this, "state");

        View pickerItem = controls.findViewWithTag(1);

        pickerItem.setOnClickListener(null);

        boolean removeControlsFromScrollView = true;

        if (_delegate != null) {
            removeControlsFromScrollView = _delegate.documentPickerDidRemoveDocument(this, document, controls);
        }

        if (removeControlsFromScrollView) {
            scrollView().removeViewInLayout(controls);
        }
    }

    /**
     * A "state" change redraws only the badge and progress view, using the cover's current size;
     * here the text is measured within the cover width. Any other key causes a full refresh.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (keyPath.equals("state")) {
            View v = controlsManagerViewForDocument((Document) object);
            if (v != null) {
                PPTheme theme = PPTheme.currentTheme();

                Label statusLabel = (Label) v.findViewWithTag(7);
                statusLabel.setText(statusForDocument((Document) object));

                Size coverSize = new Size(v.findViewWithTag(1).getWidth(), v.findViewWithTag(1).getHeight());
                Size statusSize = PPStringUtils.stringSizeWithFont(statusLabel.getText(), statusLabel.getFont(), new Size(coverSize.width, Float.MAX_VALUE));

                Rect statusFrame = new Rect(coverSize.width - (statusSize.width + theme.scaleToDisplaySize(20)), coverSize.height - (statusSize.height + theme.scaleToDisplaySize(10)) * 1.5f, statusSize.width + theme.scaleToDisplaySize(20), statusSize.height + theme.scaleToDisplaySize(10));

                ViewUtils.setViewFrame(statusLabel, statusFrame);
                ProgressView progressView = (ProgressView) v.findViewWithTag(5);
                ViewUtils.setViewFrame(progressView, new Rect(statusLabel.getLeft(), statusLabel.getTop(), statusLabel.getWidth(), statusLabel.getHeight()));

                final int statusLabelPadding = (int) PPTheme.currentTheme().scaleToDisplaySize(5);
                statusLabel.setPadding(statusLabelPadding, statusLabelPadding, statusLabelPadding, statusLabelPadding);

            }
        } else {
            refresh();
        }
    }

    /**
     * Matches by identity position in the source's parallel lists, so views and documents must
     * stay index-aligned. Returns null when no view list exists or the document is absent.
     */
    private View controlsManagerViewForDocument(Document document) {
        ArrayList<View> views = _controlsManager.views();
        ArrayList<Document> docs = _controlsManager.documents();
        if (views != null) {
            for (int i = 0; i < docs.size(); i++) {
                Document doc = docs.get(i);
                if (document == doc) {
                    return views.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Order: a draft in state 0 or 5 shows the draft text. An undownloaded document that needs
     * authorisation shows the download text if purchased, the preview text if it has a preview,
     * and otherwise its price with state 7 as fallback. Anything else uses the title at its state,
     * so a non-draft in state 3 shows the fourth title. The state must index one of the eight
     * titles.
     */
    private String statusForDocument(Document doc) {

        String status = null;
        int state = doc.state();

        if (doc.isDraft() && (doc.state() == 0 || doc.state() == 5)) {
            status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_isdraft", "Draft");
        } else if (doc.state() == 0 && doc.requiresAuthorisation()) {
            if (doc.isPurchased()) {
                status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_isauthorised", "Download");
            } else if (PPDocumentUtils.hasPreview(doc)) {
                status = PPStringUtils.getLocalizedString("pugpig_label_docpicker_preview", "Preview");
            } else {
                state = 7;
                status = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
            }
        }

        // If previous state has not set a nonnull status.
        if (status == null || status.trim().equals("")) {
            // Uses the possibly remapped state, so an unpurchased document with no price string
            // falls back to the eighth title.
            status = _labelTitles.get(state);
        }

        return status;
    }

    //endregion

    //region ScrollViewDelegate

    public void scrollViewDidScroll(ScrollView scrollView) {
        // Posts one render to the source for each scroll event, running after the current callback
        // instead of inside it.
        Dispatch.performSelectorAfterDelay(_controlsManager, "renderDocuments",null,0);
    }

    /**
     * The drag and deceleration callbacks are required by the delegate interface and do nothing
     * here.
     */
    public void scrollViewWillBeginDragging(ScrollView scrollView) {}
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {}
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {}
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {}

    //endregion

    private void coverTapped(Object sender) {
        // The selection is set before the cover, because setSelectedDocument clears the cover when
        // the document changes. Control event 2 then goes to every registered target.
        Document document = _controlsManager.documentForView((View)sender);
        setSelectedDocument(document);
        setSelectedCover((ImageView)((View)sender).findViewWithTag(2));
        sendActionsForControlEvents(2);
    }

    /**
     * A list equal to the current one changes nothing. The selection is dropped only when a
     * non-null new list lacks it, so a null list keeps it. A null or empty result shows the
     * placeholder.
     */
    public void setDocuments(ArrayList documents) {
        if (PPArrayUtils.arraysAreEqual(documents, _controlsManager.documents()) == false) {
            if (_selectedDocument != null && documents != null && !documents.contains(_selectedDocument)) {
                setSelectedDocument(null);
            }
            _controlsManager.setDocuments(documents);

            if ((documents() != null ? documents().size() : 0) == 0) {
                refreshNoDocuments();
            }
        }
    }

    public ArrayList documents() {
        return _controlsManager.documents();
    }

    public ImageView selectedCover() {
        return _selectedCover;
    }

    public void setSelectedCover(ImageView selectedCover) {
        _selectedCover = selectedCover;
    }

    /**
     * The cover is cleared only when the document actually changes, so selecting the same document
     * again keeps its cover.
     */
    public void setSelectedDocument(Document selectedDocument) {
        if (selectedDocument != _selectedDocument) {
            _selectedDocument = selectedDocument;
            setSelectedCover(null);
        }
    }

    public Document selectedDocument() {
        return _selectedDocument;
    }

    public void setContentOffset(Point contentOffset) {
        scrollView().setContentOffset(contentOffset);
    }

    public void setContentInset(EdgeInsets contentInset) {
    }

    public EdgeInsets contentInset() {
        return null;
    }

    public PromoSlot heroPromo() {
        return _heroPromo;
    }

    /**
     * Passing the current hero does nothing. The old hero is detached, and the new one is detached
     * from any earlier parent before being added, since an Android view can have only one parent.
     * A refresh then places it.
     */
    public void setHeroPromo(PromoSlot heroPromo) {

        if (heroPromo == _heroPromo) {
            return;
        }

        if (_heroPromo != null) {
            PPViewUtils.removeFromSuperView(_heroPromo);
        }
        if (heroPromo != null) {
            PPViewUtils.removeFromSuperView(heroPromo);
        }

        _heroPromo = heroPromo;

        if (_heroPromo != null) {
            scrollView().addView(_heroPromo);
        }

        refresh();
    }

    public ArrayList<PromoSlot> promoSlots() {
        return _promoSlots;
    }

    /**
     * An equal list is ignored. The old promos leave the scroll view, and a shallow copy is kept
     * so later edits to the caller's list do not affect layout. placeViews adds the promos back
     * during layout.
     */
    public void setPromoSlots(ArrayList<PromoSlot> promoSlots) {
        if (promoSlots != _promoSlots && !PPArrayUtils.arraysAreEqual(promoSlots, _promoSlots)) {
            if (_promoSlots != null) {
                for (View promo : _promoSlots) {
                    PPViewUtils.removeFromSuperView(promo);
                }
            }

            _promoSlots = promoSlots != null ? (ArrayList<PromoSlot>) promoSlots.clone() : null;
            refresh();
        }
    }

    public Document documentForView(View view) {
        return _controlsManager.documentForView(view);
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * Takes a Dictionary in the shape currentPosition builds. A missing location resets to the
     * origin. The stored location applies at the next resetScrollPosition, after the last document
     * has been refreshed.
     */
    public void restorePosition(Object position) {
        if (position != null) {
            Dictionary dict = (Dictionary) position;
            Document doc = (Document) dict.objectForKey("document");
            Point point = (Point) dict.objectForKey("location");
            _storedLocation = point == null ? new Point(0, 0) : point;
            setSelectedDocument(doc);
        }
    }

    public Dictionary currentPosition() {
        // Values come before their keys in the array passed to withObjectsAndKeys.
        return Dictionary.withObjectsAndKeys(new Object[]{_selectedDocument, "document", scrollView().contentOffset(), "location"});
    }

    //region private
    private ArrayList<View> documentViews() {
        return _documentViews;
    }

    private void setDocumentViews(ArrayList<View> documentViews) {
        this._documentViews = documentViews;
    }

    private Region promosRegion() {
        return _promosRegion;
    }

    private void setPromosRegion(Region promosRegion) {
        _promosRegion = promosRegion;
    }

    private Region coversRegion() {
        return _coversRegion;
    }

    private void setCoversRegion(Region coversRegion) {
        _coversRegion = coversRegion;
    }

    void setLabelTitles(ArrayList<String> labelTitles) {
        _labelTitles = labelTitles;
    }

    void setScrollView(ScrollView scrollView) {
        _scrollView = scrollView;
    }

    private ScrollView scrollView() {
        return _scrollView;
    }

    private float gridFixtDim() {
        return _gridFixtDim;
    }

    private void setGridFixtDim(float gridFixtDim) {
        _gridFixtDim = gridFixtDim;
    }

    private float gridFlexDim() {
        return _gridFlexDim;
    }

    private void setGridFlexDim(float gridFlexDim) {
        _gridFlexDim = gridFlexDim;
    }

    void setControlsManager(DocumentPickerSource controlsManager) {
        _controlsManager = controlsManager;
    }

    private PPDocumentPickerScrollDirections scrollDirection() {
        return _scrollDirection;
    }

    /**
     * Changing the direction does not re-lay out anything by itself; a layout or refresh has to
     * follow.
     */
    public void setScrollDirection(PPDocumentPickerScrollDirections scrollDirection) {
        _scrollDirection = scrollDirection;
    }

    //endregion

    private void refreshNoDocuments() {

        // Only one placeholder exists at a time. A null list gets a centred 40x40 spinner, and an
        // empty list with a message gets a message box; the two conditions never both hold.
        // Content is resized afterwards.
        PPTheme theme = PPTheme.currentTheme();

        if (_noDocsView != null) {
            ((ViewGroup)_noDocsView.getParent()).removeView(_noDocsView);
            setNoDocsView(null);
        }

        if (documents() == null) {
            ActivityIndicatorView activity = new ActivityIndicatorView(getContext());

            Rect frame = new Rect();
            frame.size = new Size(40, 40);
            frame.origin.x = (getWidth() - frame.size.width) / 2;
            frame.origin.y = (getHeight() - frame.size.height) / 2;

            ViewUtils.addSubview(this, activity, frame, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleBottomMargin);

            setNoDocsView(activity);
        }

        if (documents() != null && _blankErrorMessage != null && _blankErrorMessage.length() > 0) {

            Rect frame = new Rect(0,0, getWidth(), getHeight());
            // With a hero promo, the box is centred in the width that remains to the hero's right.
            float heroOffset = (_heroPromo != null) ? _heroPromo.getWidth() + theme.gridGutter() : 0;
            frame.size.width -= heroOffset;

            float height = frame.size.height;

            Size maxSize = new Size(0.8f * frame.size.width, frame.size.height);

            // Alpha 63 of 255 is about a quarter opacity of black behind white text.
            int backgroundColor = Color.argb(63, 0, 0, 0);
            Font messageFont = theme.fontForKey("Picker.NoDocumentsMessage.Font", PPTheme.currentTheme().isPhone ? 14 : 22);
            String message = _blankErrorMessage;
            // The border is 3.2% of the height but never less than 14: a height of 600 gives 19.2
            // and a height of 300 gives 14. Half the border becomes the corner radius.
            float borderSize = Math.max(0.032f * height, 14);

            Size messageSize = new Size(maxSize.width, maxSize.height);
            messageSize = StringUtils.stringSizeWithFont(message, messageFont, messageSize);

            Rect backgroundFrame = new Rect();
            backgroundFrame.size.width = messageSize.width + 2 * borderSize;
            backgroundFrame.size.height = messageSize.height + 2 * borderSize;
            backgroundFrame.origin.x = (frame.size.width - backgroundFrame.size.width) / 2 + heroOffset;
            backgroundFrame.origin.y = (frame.size.height - backgroundFrame.size.height) / 2;

            RelativeLayout background = new RelativeLayout(this.getContext());
            ViewUtils.setViewFrame(background, backgroundFrame);
            ViewUtils.addSubview(this, background, backgroundFrame, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleBottomMargin);
            background.setBackgroundColor(backgroundColor);
            background.setGravity(Gravity.CENTER);
            ViewUtils.setCornerRadius(background, borderSize/2);

            Label label = new Label(this.getContext());
            ViewUtils.setViewFrame(label, new Rect(borderSize, borderSize, messageSize.width, messageSize.height));
            background.addView(label);
            label.setText(message);
            label.setBackgroundColor(Color.TRANSPARENT);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setMaxLines(0);
            label.setFont(messageFont);

            setNoDocsView(background);
        }

        resizeContent();
    }

    void setNoDocsView(View noDocsView) {
        _noDocsView = noDocsView;
    }

    public void setBlankErrorMessage(String blankErrorMessage) {
        _blankErrorMessage = blankErrorMessage;
    }

    /**
     * Small and normal screen size classes give one row; large, xlarge and undefined give two. The
     * value is cached after the first call.
     */
    private int getRowsForDeviceScreenSize() {

        if (_rowsForDeviceScreenSize > 0)
            return _rowsForDeviceScreenSize;

        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                _rowsForDeviceScreenSize = 1;
                break;
            default:
                _rowsForDeviceScreenSize = 2;
        }

        return _rowsForDeviceScreenSize;
    }

    /**
     * Sets this view's frame inside its parent with equal top and bottom margins: 5% of the height
     * when wider than tall, 20% otherwise. A 1280x800 parent gives margins of 40 and a height of
     * 720; 800x1280 gives 256 and 768.
     */
    private void resizeDocPicker() {
        View overView = (View)getParent();
        float size = overView.getWidth();
        float otherSize = overView.getHeight();

        float spacing;

        if (size > otherSize) {
            spacing = otherSize * 0.05f;
        } else {
            spacing = otherSize * 0.2f;
        }

        PPViewUtils.setViewFrame(this, new Rect(0.0f, spacing, size, otherSize - 2.0f * spacing));
    }

    /**
     * Control target-action handling is delegated to em; sendActionsForControlEvents passes this
     * picker as the sender.
     */
    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

    /**
     * An instance field initializer, so it runs before any constructor body even though it is
     * declared below its uses.
     */
    private Control.EventManager em = new Control.EventManager(this);

    /**
     * Detaches the hero and promos, clears the selection, empties the source, and removes the
     * source's and this picker's notification observers. Both setters skip their refresh when the
     * value is already null.
     */
    public void destroy() {

        setHeroPromo(null);
        setPromoSlots(null);

        if (_selectedDocument != null) {
            setSelectedDocument(null);
        }

        if (_controlsManager != null) {
            _controlsManager.setDocuments(null);

            NetworkReachability.removeObserver(_controlsManager);

            NotificationCenter.removeObserver(_controlsManager, "KGAuthChangeNotification", null);
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
