/*
 * Presents a paged document in two modes: full page mode, where an inner PagedDocControlEx fills
 * the view, and synopsis mode, where a PPPagedDocThumbnailControl strip shows page thumbnails. In
 * synopsis mode the same page control is scaled down and centred over the thumbnail of its current
 * pane, with an optional reflection below it. A cover image is shown until the document has pages.
 * Taps on the strip and pinches pick a view to zoom: the page control, the cover, or a bitmap copy
 * of a thumbnail. That view is held in _pinchedView while it is scaled, and the end of the pinch
 * or animation settles the mode or asks the delegate to close. The control observes key paths on
 * both children and republishes pane and page numbers through its own setters; body CSS classes
 * and custom data become a script inserted before </body> of each loaded page.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Acts as the PPPagedDocControl seen by callers; most document calls are passed straight to the
 * inner page control, while mode, layout and gestures are handled here.
 */
public class PPPagedDocControlWithSynopsis extends RelativeLayout implements PPPagedDocControl {
    private View _transitionView;
    private View _synopsisView;
    private int _contentBackgroundColor;
    private PPPagedDocThumbnailControl _thumbnailControl;
    private PagedDocControlEx _pageControl;
    /**
     * The view being zoomed by a pinch or a mode animation; null once the mode has settled, which
     * isFullPageMode relies on.
     */
    private View _pinchedView;
    /**
     * Rounded thumbnail index; setCurrentThumb keeps it within 0..numberOfThumbs-1.
     */
    private int _currentThumb;

    private ImageView _reflectionView;
    private ImageView _coverView;
    private boolean _isChangingMode;
    /**
     * Last page number this control published; starting at -1 lets a first report of page 0 still
     * notify observers.
     */
    private int _pageNumber;

    private float _thumbPageNumber;
    /**
     * Thumbnail page height as a fraction of this view's height, set by
     * setThumbnailPositionWithTop; zero means layoutSubviews skips thumbnail sizing.
     */
    private float _thumbScale;
    /**
     * Vertical centre of the thumbnail strip as a fraction of this view's height.
     */
    private float _thumbCenter;
    /**
     * Extra vertical shift added wherever the page control, reflection or a thumbnail copy is
     * placed over the strip; set from the theme in setupControl.
     */
    private float  _yOffset = 0.f;

    private boolean _snapEnabled;
    private EdgeInsets _pageBorders;
    private int _pageBorderColor;

    private boolean _showAllPanes;
    private boolean _showReflection;
    private EdgeInsets _pageSeparation;

    /**
     * Receives close requests from pinches; while null, canPinchToClose is false and no pinch can
     * close the document.
     */
    private PPPagedDocControlDelegate _delegate;
    /**
     * When false, both setFullPageMode overloads force full page mode once a data source is set.
     */
    private boolean _showSynopsis = true;

    private PaywallView _paywall = null;

    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
        _pageNumber = -1;
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs) {
        super(context, attrs);
        _pageNumber = -1;
        setupControl();
    }

    public PPPagedDocControlWithSynopsis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _pageNumber = -1;
        setupControl();
    }

    /**
     * Pane display options are stored by the thumbnail control, so these accessors only forward to
     * it.
     */
    public void setShowAllPanes(boolean showAllPanes) {
        thumbnailControl().setShowAllPanes(showAllPanes);
    }
    boolean showAllPanes() {
        return thumbnailControl().showAllPanes();
    }
    public void setShowReflection(boolean showReflection) {
        thumbnailControl().setShowReflection(showReflection);
    }
    boolean showReflection() {
        return thumbnailControl().showReflection();
    }
    public void setPageSeparation(EdgeInsets pageSeparation) {
        thumbnailControl().setPageSeparation(pageSeparation);
    }
    EdgeInsets pageSeparation() {
        return thumbnailControl().pageSeparation();
    }

    /**
     * Switches mode at once, with no animation. Entering full page resets the page control to full
     * size and centre. Leaving it scales the page control to the thumbnail height and centres it
     * on the current thumb. Any thumbnail or cover copy left in _pinchedView is removed and the
     * pane number is synced before _pinchedView is cleared.
     */
    public void setFullPageMode(boolean fullPageMode) {
        // If showSynopsis is not set, then fullPageMode is always true
        if(! _showSynopsis && dataSource() != null) {
            fullPageMode = true;
        }

        willChangeValueForKey("fullPageMode");

        // On pre-KitKat devices this hides the web view outside full page mode.
        androidPagedDocControlZoomBug(fullPageMode);

        if(fullPageMode) {
            resetPageControl();
            thumbnailControl().repositionContent();
        }else{
            // Ratio that makes the full-height page control match one thumbnail, e.g. a 300 px
            // thumbnail over a 1200 px control gives 0.25.
            float thumbScaleToOldScale = thumbnailControl().pageSize().height/innerPagedDocControlEx().getHeight();
            // Before the first layout the height is 0 and the scale no number, which views refuse.
            if (!Float.isNaN(thumbScaleToOldScale) && !Float.isInfinite(thumbScaleToOldScale)) {
                innerPagedDocControlEx().setScaleX(thumbScaleToOldScale);
                innerPagedDocControlEx().setScaleY(thumbScaleToOldScale);
            }

            // Places the shrunk page control exactly over the thumbnail that is currently
            // selected, so it covers that thumbnail.
            Point centerOfPane = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
            PPViewUtils.setCenter(innerPagedDocControlEx(), centerOfPane);
            thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
        }

        // A pinched thumbnail copy or cover is a temporary overlay; it is removed here, and the
        // real pane number is taken from the strip so the page control shows the page that was
        // zoomed.
        if (pinchedView() != innerPagedDocControlEx()) {
            if (pinchedView() != null) {
                PPViewUtils.removeFromSuperView(pinchedView());
            }
            if (dataSource() != null) { // only once the datasource is actually set do we need to do this
                setPaneNumber(thumbnailControl().paneNumber());
            }
        }
        setPinchedView(null);
        // The page control only takes touches in full page mode; in synopsis mode touches go to
        // the strip.
        innerPagedDocControlEx().setUserInteractionEnabled(fullPageMode);

        didChangeValueForKey("fullPageMode");
    }

    /**
     * Full page means nothing is being zoomed and the page control is untransformed or at scale 1;
     * the 0.01 scale set at startup therefore counts as synopsis mode.
     */
    public boolean isFullPageMode() {
        return pinchedView() == null &&
                (innerPagedDocControlEx().getMatrix().isIdentity() ||
                        innerPagedDocControlEx().getScaleX() == 1.f);
    }

    /**
     * Publishes only real changes; the reflection is hidden while a transition runs so it does not
     * trail the zooming page.
     */
    private void setIsChangingMode(boolean isChangingMode) {
        if (isChangingMode != _isChangingMode) {
            willChangeValueForKey("isChangingMode");
            _isChangingMode = isChangingMode;
            if (reflectionView() != null) {
                reflectionView().setVisibility(isChangingMode ? GONE : VISIBLE);
            }
            didChangeValueForKey("isChangingMode");
        }
    }

    /**
     * Chooses the view a zoom transition should animate. A pinched view wins. Next, once a data
     * source exists, the page control is moved to the pane of the current thumb. Otherwise the
     * cover is reset to its resting frame and used.
     */
    public View transitionView() {
        boolean isDownloaded = dataSource() != null;
        View zoomView;
        if (pinchedView() != null) {
            zoomView = pinchedView();
        }else if (isDownloaded) {
            int paneNumber = thumbnailControl().paneNumberForThumbNumber(currentThumb());
            setPaneNumber(paneNumber);
            zoomView = innerPagedDocControlEx();
        }else{
            resetCoverView();
            zoomView = coverView();
        }
        return zoomView;
    }

    /**
     * Replaces the synopsis child view; passing the same view does nothing, and null only removes
     * the old one.
     */
    private void setSynopsisView(View synopsisView) {
        if (synopsisView != _synopsisView) {

            if (_synopsisView != null) {
                PPViewUtils.removeFromSuperView(_synopsisView);
            }

            _synopsisView = synopsisView;

            if (_synopsisView != null) {
                addView(_synopsisView);
            }
        }
    }

    /**
     * Out-of-range values are ignored rather than clamped, e.g. with 10 thumbs a request for 10 or
     * -1 keeps the previous index.
     */
    private void setCurrentThumb(int currentThumb) {
        if (currentThumb != _currentThumb && currentThumb >= 0 && currentThumb < thumbnailControl().numberOfThumbs()) {
            _currentThumb = currentThumb;
        }
    }

    private void setSnapEnabled(boolean snapEnabled) {
        thumbnailControl().setSnapEnabled(snapEnabled);
    }
    private boolean isSnapEnabled() {
        return thumbnailControl().isSnapEnabled();
    }

    /**
     * The thumbnail strip gets the raw insets, while the page control gets them divided by
     * thumbScale through updatePageControlBorders.
     */
    private void setPageBorders(EdgeInsets pageBorders) {
        if (! pageBorders.equals(_pageBorders)) {
            _pageBorders = pageBorders;
            thumbnailControl().setPageBorders(pageBorders);
            updatePageControlBorders();
        }
    }
    private void setPageBorderColor(int pageBorderColor) {
        if (pageBorderColor != _pageBorderColor) {
            _pageBorderColor = pageBorderColor;
            thumbnailControl().setPageBorderColor(pageBorderColor);
            updatePageControlBorders();
        }
    }

    /**
     * Animated version of the mode switch. On pre-KitKat, or when not animated, it uses the
     * immediate overload. Otherwise it zooms _pinchedView, or the page control if nothing is
     * pinched, over 500 ms. The mode is then finished in a delayed task, so the
     * willChange/didChange pair for fullPageMode spans the whole animation.
     */
    public void setFullPageMode(boolean fullPageMode, boolean animated) {
        // If showSynopsis is not set, then fullPageMode is always true
        if(! _showSynopsis && dataSource() != null) {
            fullPageMode = true;
        }

        if (! animated || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            setFullPageMode(fullPageMode);
        } else {
            // Nothing to do when already in the requested mode and no overlay is waiting to be
            // settled.
            if (fullPageMode == isFullPageMode() && pinchedView() == null)  return;

            final boolean finalFullPageMode = fullPageMode;

            willChangeValueForKey("fullPageMode");
            if (pinchedView() == null) {
                setPinchedView(innerPagedDocControlEx());
            }
            innerPagedDocControlEx().setUserInteractionEnabled(false);
            setIsChangingMode(true);

            if (! fullPageMode) {
                // The reflection is rebuilt before zooming out so it is in place when the page
                // lands on the strip.
                updateReflectionView();
            }

            float scale;
            Point center;
            if (fullPageMode) {
                scale = 1.f;
                center = new Point(getWidth()*.5f, getHeight()*.5f);
            } else {
                scale = thumbnailControl().pageSize().height/innerPagedDocControlEx().getHeight();
                // Targets the thumbnail position, including the same _yOffset used when the strip
                // is laid out, so the page shrinks onto its thumbnail.
                center = new Point(getWidth()*.5f, getHeight()*.5f + _yOffset);
            }

            PPAnimation.ZoomAnimation animation = new PPAnimation.ZoomAnimation(pinchedView(), scale, center);
            animation.setDuration(500);

            // Runs the same settling steps as the immediate setFullPageMode once the animation's
            // duration has passed; interaction stays off until then.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pinchedView() != innerPagedDocControlEx()) {
                        if (pinchedView() != null) {
                            PPViewUtils.removeFromSuperView(pinchedView());
                        }
                        setPaneNumber(thumbnailControl().paneNumber());
                    }
                    setPinchedView(null);
                    if (finalFullPageMode) {
                        resetPageControl();
                        thumbnailControl().repositionContent();
                    } else {
                        thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                    }
                    innerPagedDocControlEx().setUserInteractionEnabled(finalFullPageMode);
                    setIsChangingMode(false);
                    didChangeValueForKey("fullPageMode");
                }
            }, animation.getDuration());

            pinchedView().startAnimation(animation);
        }
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        top = capFloat(top); bottom = capFloat(bottom);
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter((top + bottom) * 0.5f);
        updatePageControlBorders();
    }


    /**
     * Frees cached images in the page control's image store and in the thumbnail strip; both are
     * null-checked, so this may be called before setup completes.
     */
    public void releaseMemory() {
        if (innerPagedDocControlEx() != null && innerPagedDocControlEx().imageStore() != null) {
            innerPagedDocControlEx().imageStore().releaseMemory();
        }

        if (thumbnailControl() != null) {
            thumbnailControl().releaseMemory();
        }
    }




    /**
     * Set when a pinch began outside the page control, the cover and the strip; such a pinch can
     * still request a close when it ends.
     */
    private boolean _emptyPinch;
    private Point _touch1;
    private Point _touch2;
    /**
     * Focus point where the pinch began; pinchChanged moves the view by the focus's offset from
     * it.
     */
    private Point _gestureCenter;
    /**
     * Cumulative pinch factor seen at the previous event, used to derive each step's increment.
     */
    private float _gestureScale;
    /**
     * Multiplier applied to _originalTransform's scale; reset when clamped so further steps
     * continue from the clamped value.
     */
    private float _viewScale;
    /**
     * The pinched view's matrix when the pinch began; each step is computed from it rather than
     * from the view's current state.
     */
    private Matrix _originalTransform;

    /**
     * Builds the child views and wires them together. In layout edit mode only the application is
     * initialised for the preview and no children are created. The pinch detector is created last,
     * and dispatchTouchEvent checks it for null, so touches before setup are not fed to it.
     */
    private void setupControl() {

        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        } else {
            // A fixed 30 dp, scaled to the display density, minus the space the theme reserves for
            // document buttons.
            _yOffset = PPTheme.currentTheme().scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();
            setPageControl(new PagedDocControlEx(getContext()));
            innerPagedDocControlEx().initControl();
            innerPagedDocControlEx().enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));

            setCoverView(new ImageView(getContext()));

            setThumbnailControl(new PPPagedDocThumbnailControl(getContext()));
            thumbnailControl().setShowAllPanes(true);

            // The page control reports and takes navigation through the thumbnail strip.
            innerPagedDocControlEx().setNavigator(thumbnailControl());

            innerPagedDocControlEx().setBackgroundColor(Color.WHITE);
            innerPagedDocControlEx().setUserInteractionEnabled(false);
            // Starts nearly invisible until the first layout with a data source sets the real
            // synopsis scale.
            innerPagedDocControlEx().setScaleX(.01f);
            innerPagedDocControlEx().setScaleY(.01f);

            // Taps are taken from the strip's gesture handling; pinches are detected separately on
            // this view.
            thumbnailControl().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return tapHandler(e);
                }
            });

            // Changes to these key paths arrive in observeValueForKeyPath; layout events of the
            // page control call layoutSubviews by name.
            thumbnailControl().addObserver(this, "fractionalThumbNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "paneNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "pageNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "fractionalPageNumber", 0, null);
            innerPagedDocControlEx().addObserver(this, "fractionalPaneNumber", 0, null);
            innerPagedDocControlEx().addActionForControlEvents(this, "layoutSubviews", PagedDocControlEx.EVENT_LAYOUT);

            // Order sets stacking: strip at the bottom, page control above it, cover on top.
            addView(thumbnailControl());
            addView(innerPagedDocControlEx());
            addView(coverView());

            // Goes through the overridden setBackgroundColor, which keeps this view transparent
            // and colours the page control instead.
            setBackgroundColor(Color.WHITE);

            setPageBorders(new EdgeInsets(0, 0, 0, 0));

            // A zero size never equals a real size, so the first layout with a thumbScale sizes
            // the strip.
            _lastLayoutSize = new Size(0, 0);

            // The listener keeps a running product of step factors, so getScaleFactor reports the
            // scale since the pinch began, e.g. steps of 1.1 and 1.2 give 1.32.
            _pinchDetector = new PinchDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    _pinchDetector.scale = 1;
                    return pinchHandler(UIGestureRecognizerState.Began, _pinchDetector);
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    _pinchDetector.scale *= _pinchDetector.stepScaleFactor();
                    return pinchHandler(UIGestureRecognizerState.Changed, _pinchDetector);
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    pinchHandler(UIGestureRecognizerState.Ended, _pinchDetector);
                }
            });
        }
    }

    /** Reports the scale since the pinch began, as pinchHandler expects, not the step since the last event. */
    private static class PinchDetector extends ScaleGestureDetector {
        /**
         * Cumulative scale since onScaleBegin; written by the listener in setupControl.
         */
        float scale = 1;

        PinchDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        /**
         * Raw per-event factor from ScaleGestureDetector, which the overridden getScaleFactor
         * hides.
         */
        float stepScaleFactor() {
            return super.getScaleFactor();
        }

        @Override
        public float getScaleFactor() {
            return scale;
        }
    }

    private PinchDetector _pinchDetector;

    /**
     * Every touch reaches the pinch detector before normal dispatch, so pinches are seen even when
     * a child consumes the events; dispatch itself is unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (_pinchDetector != null) {
            _pinchDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Strip scrolling in synopsis mode keeps the shrunk page control over the thumbnail of its
     * pane and schedules a page-number update 0.2 s later. It also updates the current thumb and
     * page and restarts snapshotting. Page control changes are passed back through this control's
     * setters; because the values then match, those setters sync the strip and notify this
     * control's own observers instead of forwarding again.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == thumbnailControl()) {
            if (keyPath.equals("fractionalThumbNumber")) {
                if (!isFullPageMode()) {
                    PPDispatchUtils.performNewSelectorAfterDelay(this, "setPageNumberFromThumbnailPage", null, .2f);
                    Point centerOfPane = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                    centerOfPane.y += _yOffset;
                    PPViewUtils.setCenter(innerPagedDocControlEx(), centerOfPane);
                    if (reflectionView() != null) {
                        // Half the page height plus half the reflection height puts the
                        // reflection's top at the page's bottom edge, e.g. a 300 px page and 100
                        // px reflection shift it by 200 px.
                        centerOfPane.y += (thumbnailControl().pageSize().height + reflectionView().getHeight()) * 0.5f;
                        PPViewUtils.setCenter(reflectionView(), centerOfPane);
                    }
                }
                // Fractional positions are rounded to the nearest thumb, e.g. 3.6 becomes 4.
                setCurrentThumb(Math.round(thumbnailControl().fractionalThumbNumber()));
                setThumbPageNumber(Math.round(thumbnailControl().fractionalPageNumber()));
                suspendSnapshotting();
            }
        } else if (object == innerPagedDocControlEx()) {
            if (keyPath.equals("paneNumber")) {
                setPaneNumber(innerPagedDocControlEx().paneNumber());
            } else  if (keyPath.equals("pageNumber")) {
                setPageNumber(innerPagedDocControlEx().pageNumber());
            } else  if (keyPath.equals("fractionalPaneNumber")) {
                setFractionalPaneNumber(innerPagedDocControlEx().fractionalPaneNumber());
            } else  if (keyPath.equals("fractionalPageNumber")) {
                setFractionalPageNumber(innerPagedDocControlEx().fractionalPageNumber());
            }
        }
    }

    /**
     * Called by name after a delay from observeValueForKeyPath; rounds the strip's fractional page
     * to a whole page.
     */
    private void setPageNumberFromThumbnailPage() {
        setPageNumber(Math.round(thumbnailControl().fractionalPageNumber()));
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        if (dataSource() != null) {
            super.onLayout(changed, left, top, right, bottom);
        }

        layoutSubviews();
    }

    /**
     * Positions the strip, the page control, the reflection and the cover. The strip is resized
     * only when the bounds changed since the last layout that had a data source. In synopsis mode
     * with nothing pinched, the page control's scale is reset from the strip and it is centred on
     * its pane.
     */
    public void layoutSubviews() {
        boolean isDownloaded = (dataSource() != null && dataSource().numberOfPages() != 0);

        // The strip is hidden when the synopsis is off or the document has no pages.
        thumbnailControl().setHidden(! _showSynopsis || ! isDownloaded);

        // Nothing can be sized until setThumbnailPositionWithTop has given a non-zero scale.
        if (thumbScale() == 0) {
            return;
        }

        Size boundsSize = new Size(getWidth(), getHeight());
        boolean isEqualToLastLayoutSize = boundsSize.equals(_lastLayoutSize);
        if (! isEqualToLastLayoutSize) {
            // Thumbnail page size is the view size times thumbScale, e.g. 800x1200 at 0.25 gives
            // 200x300.
            thumbnailControl().setPageSize(new Size(Math.round(boundsSize.width * thumbScale()), Math.round(boundsSize.height * thumbScale())));
            thumbnailControl().setPageOrientation(innerPagedDocControlEx().orientationForSize(boundsSize));
            // The strip is 20% taller than one thumbnail, e.g. 360 px for a 300 px page; it is
            // centred at thumbCenter of the height and shifted by _yOffset. At 1200 px and a
            // centre of 0.5 its top is 420 + _yOffset.
            float thumbHeight = Math.round(thumbnailControl().pageSize().height * 1.2f);
            float thumbTop = boundsSize.height * thumbCenter() - (thumbHeight * 0.5f) + _yOffset;
            Rect thumbnailControlFrame = new Rect(0, thumbTop, boundsSize.width, thumbHeight);
            ViewUtils.setViewFrame(thumbnailControl(), thumbnailControlFrame);
        }

        if (dataSource() != null) {
            Rect pageControlFrame = new Rect(0, 0,
                    getWidth(),
                    getHeight());
            ViewUtils.setViewFrame(innerPagedDocControlEx(), pageControlFrame);

            innerPagedDocControlEx().setVisibility(isDownloaded ? VISIBLE : GONE);

            // Only in settled synopsis mode; during a pinch or animation the zoomed view's
            // transform must not be overwritten.
            if (pinchedView() == null && ! isFullPageMode()) {
                if (! isEqualToLastLayoutSize) {
                    //Set the zoom on the _pageControl to match the thumbnail control
                    float scale = thumbnailControl().pageSize().height / innerPagedDocControlEx().getHeight();
                    innerPagedDocControlEx().setScaleX(scale);
                    innerPagedDocControlEx().setScaleY(scale);
                }

                updateReflectionView();
                Point centerOfPane = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
                centerOfPane.y += _yOffset;
                PPViewUtils.setCenter(innerPagedDocControlEx(), centerOfPane);
                centerOfPane.y += (thumbnailControl().pageSize().height + (reflectionView() == null ? 0 : reflectionView().getHeight())) * 0.5f;
                PPViewUtils.setCenter(reflectionView(), centerOfPane);
            }

            // Recorded only when a data source exists, so without one the strip frame is
            // recomputed on every layout.
            _lastLayoutSize = new Size(getWidth(), getHeight());
        }

        // The cover stands in for the document until it has pages; it is not reset while it is
        // being pinched.
        coverView().setVisibility(isDownloaded ? GONE : VISIBLE);
        if (pinchedView() != coverView()) {
            resetCoverView();
        }
    }

    /**
     * Ended and Cancelled are handled the same way by pinchHandler.
     */
    enum UIGestureRecognizerState {Began, Changed, Ended, Cancelled};

    /**
     * Returns the page control to full size in the middle of this view and lets it take touches
     * again.
     */
    private void resetPageControl() {
        Point centerOfPane = new Point(getWidth()/2, getHeight()/2);
        PPViewUtils.setCenter(innerPagedDocControlEx(), centerOfPane);
        innerPagedDocControlEx().getMatrix().reset();
        innerPagedDocControlEx().setScaleX(1);
        innerPagedDocControlEx().setScaleY(1);
        innerPagedDocControlEx().setUserInteractionEnabled(true);
    }

    /**
     * Sizes the cover to one thumbnail: its height is the view height times thumbScale, and its
     * width is 0.75 of that. It is centred horizontally and vertically on the strip, and raised by
     * the buttons space on tablets. For example, 800x1200 at 0.25 gives 225x300 at x 287.5.
     */
    private void resetCoverView() {
        coverView().setScaleX(1);
        coverView().setScaleY(1);
        float fitScaledHeight = getHeight() * thumbScale();
        float coverScale = .75f;
        float fitScaledWidth = coverScale*fitScaledHeight;
        float coverX = (getWidth() - fitScaledWidth)*.5f;
        PPTheme currentTheme = PPTheme.currentTheme();
        float coverY = thumbnailControl().getTop()+thumbnailControl().getHeight()/2.0f - fitScaledHeight*.5f -
                (currentTheme.isTablet() ? currentTheme.documentButtonsSpace() : 0);
        Rect frame = new Rect(coverX, coverY, fitScaledWidth, fitScaledHeight);
        ViewUtils.setViewFrame(coverView(), frame);
    }

    /**
     * Tapping a thumbnail zooms to full page. If the tap falls within the page control's bounds,
     * the page control itself is zoomed. Otherwise the tapped thumb becomes current and a bitmap
     * copy of it is zoomed. Taps are ignored while something is already pinched or when no thumb
     * is hit.
     */
    private boolean tapHandler(MotionEvent gesture) {
        boolean handled = false;
        // Adds the strip's y so the point is in this view's coordinates, as thumbNumberForPoint is
        // asked to use.
        Point touchPoint = new Point(gesture.getX(), gesture.getY()+thumbnailControl().getY());
        int thumbnumber = thumbnailControl().thumbNumberForPoint(touchPoint, this);
        if (thumbnumber != -1 && pinchedView() == null) {
            if (PPViewUtils.rectContainsPoint(PPViewUtils.bounds(innerPagedDocControlEx()), touchPoint)) {
                setPinchedView(innerPagedDocControlEx());
            } else {
                thumbnailControl().setThumbNumber(thumbnumber);
                setPinchedView(thumbnailForCurrentPage());
                addView(pinchedView());
            }
            setFullPageMode(true, true);
            handled = true;
        }

        return handled;
    }


    /**
     * Began has no break and falls into Changed, so the first event also applies a transform.
     * Targets are tried in order: page control, then the cover if visible, then the strip. A strip
     * pinch zooms a bitmap copy of the thumbnail under the focus point.
     */
    private boolean pinchHandler(UIGestureRecognizerState gestureState, ScaleGestureDetector gesture) {
        suspendSnapshotting();
        switch (gestureState) {
            case Began:
                if (isPinchGesture(gesture, innerPagedDocControlEx())) {
                    setPinchedView(innerPagedDocControlEx());
                } else if (coverView().getVisibility() == VISIBLE && isPinchGesture(gesture, coverView())) {
                    setPinchedView(coverView());
                } else if (isPinchGesture(gesture, thumbnailControl())) {
                    thumbnailControl().setThumbNumber(thumbnailControl().thumbNumberForPoint(new Point(gesture.getFocusX(), gesture.getFocusY()), this));
                    // Guards against a focus point beyond the last thumb.
                    if (thumbnailControl().thumbNumber() < thumbnailControl().numberOfThumbs()) {
                        setPinchedView(thumbnailForCurrentPage());
                        addView(pinchedView());
                        _originalTransform = new Matrix(pinchedView().getMatrix());
                    }
                }
                if (pinchedView() != null) {
                    _originalTransform = new Matrix(pinchedView().getMatrix());
                    _gestureCenter = new Point(gesture.getFocusX(), gesture.getFocusY());
                    // Both start at the cumulative factor, which onScaleBegin has just reset to 1,
                    // so the first increment is zero.
                    _viewScale = _gestureScale = gesture.getScaleFactor();
                    _emptyPinch = false;
                } else {
                    _emptyPinch = true;
                }
            case Changed:
                return pinchChanged(gesture);
            case Ended:
            case Cancelled: {
                return pinchEnded(gesture);
            }
        }
        return false;
    }

    /**
     * True when the pinch focus lies inside the view's frame in this view's coordinates.
     */
    private boolean isPinchGesture(ScaleGestureDetector gesture, View referenceView) {
        return PPViewUtils.rectContainsPoint(
                            new Rect(referenceView.getLeft(), referenceView.getTop(),
                                    referenceView.getWidth(), referenceView.getHeight()),
                            new Point(gesture.getFocusX(), gesture.getFocusY()));
    }

    /**
     * Scales the pinched view from its starting matrix by the accumulated pinch and moves it by
     * the focus's offset from the start. The resulting scale is clamped to 0.3..1.2. For example,
     * a start scale of 0.25 with _viewScale 6 would give 1.5, so it is held at 1.2 and _viewScale
     * becomes 4.8. Returns true even when nothing is pinched.
     */
    private boolean pinchChanged(ScaleGestureDetector gesture) {
        if (pinchedView() != null) {
            Point newCenter = new Point(gesture.getFocusX(), gesture.getFocusY());
            float dx = newCenter.x - _gestureCenter.x;
            float dy = newCenter.y - _gestureCenter.y;

            float zoomFactor = gesture.getScaleFactor();
            // Additive step between cumulative factors, e.g. going from 1.3 to 1.5 adds 0.2 to
            // _viewScale.
            float incremental = zoomFactor - _gestureScale;
            _gestureScale = gesture.getScaleFactor();

            _viewScale = _viewScale + incremental;

            Matrix endTransform = new Matrix(_originalTransform);
            endTransform.postScale(_viewScale, _viewScale);

            float[] endTransformValues = new float[9];
            endTransform.getValues(endTransformValues);

            float[] originalTransformValues = new float[9];
            _originalTransform.getValues(originalTransformValues);


            float minScaleFactor = .3f;
            float maxScaleFactor = 1.2f;
            if (endTransformValues[Matrix.MSCALE_X] > maxScaleFactor) {
                endTransformValues[Matrix.MSCALE_X] = maxScaleFactor;
                endTransformValues[Matrix.MSCALE_Y] = maxScaleFactor;
                _viewScale = maxScaleFactor/originalTransformValues[Matrix.MSCALE_X];
            } else if (endTransformValues[Matrix.MSCALE_X] < minScaleFactor) {
                endTransformValues[Matrix.MSCALE_X] = minScaleFactor;
                endTransformValues[Matrix.MSCALE_Y] = minScaleFactor;
                _viewScale = minScaleFactor/originalTransformValues[Matrix.MSCALE_X];
            }

            endTransform.setValues(endTransformValues);
            endTransform.postTranslate(dx, dy);

            // Applied as the view's scale, and its starting translation plus the focus movement.
            View v = pinchedView();
            v.setScaleX(endTransformValues[Matrix.MSCALE_X]);
            v.setScaleY(endTransformValues[Matrix.MSCALE_Y]);
            // A view matrix's translation includes pivot*(1-scale); subtracting that from the
            // starting matrix recovers the view's own translation, to which the focus offset is
            // added.
            v.setTranslationX(originalTransformValues[Matrix.MTRANS_X] - v.getPivotX() * (1 - originalTransformValues[Matrix.MSCALE_X]) + dx);
            v.setTranslationY(originalTransformValues[Matrix.MTRANS_Y] - v.getPivotY() * (1 - originalTransformValues[Matrix.MSCALE_Y]) + dy);
        }
        return true;
    }


    /**
     * Decides the outcome of a pinch from the sign of the final cumulative scale. A cover pinched
     * in asks the delegate to close, and otherwise snaps back. Other views may close, or animate
     * to full page or synopsis. An empty pinch may request a close. Returns false only when
     * nothing was pinched and no close can be asked.
     */
    private boolean pinchEnded(ScaleGestureDetector gesture) {
        boolean handled = true;
        if (pinchedView() != null) {
            float finalScale = _gestureScale;
            float direction = (finalScale < 1) ? -1 : (finalScale > 1 ? 1 : 0);

            Matrix endTransform;
            endTransform = new Matrix(pinchedView().getMatrix());
            if(pinchedView() == coverView()){
                // The close stands only if the delegate returns true; otherwise the cover returns
                // to its resting frame.
                if(finalScale < 1 && canPinchToClose() && delegate().documentDidRequestClose()){
                    // Close scheduled
                }else{
                    resetCoverView();
                    setPinchedView(null);
                }
            }else {
                float[] endTransformValues = new float[9];
                endTransform.getValues(endTransformValues);
                float[] originalTransformValues = new float[9];
                _originalTransform.getValues(originalTransformValues);

                // Closing needs a pinch in that shrank the view below its start, from a
                // transformed start (so not from full page), with a delegate that accepts.
                if(endTransformValues[Matrix.MSCALE_X] < originalTransformValues[Matrix.MSCALE_X] &&
                        direction < 0 && ! _originalTransform.isIdentity() && canPinchToClose() &&
                        delegate().documentDidRequestClose() ){
                    // Close scheduled
                }else{
                    // Full page is chosen when the view grew while pinching out, ended above scale
                    // 1, or ended above 0.7 while pinching out. For example, a thumbnail pinched
                    // out from 0.25 to 0.5 goes full page. A full page pinched in to 0.8 returns
                    // to the synopsis.
                    setFullPageMode(
                    (direction > .5f && endTransformValues[Matrix.MSCALE_X] > originalTransformValues[Matrix.MSCALE_X]
                            || endTransformValues[Matrix.MSCALE_X] > 1)
                            || (direction > 0 && endTransformValues[Matrix.MSCALE_X] > .7f), true);
                }

            }
        } else if (_emptyPinch && canPinchToClose()) {
            delegate().documentDidRequestClose();
        } else {
            handled = false;
        }

        return handled;
    }


    private boolean canPinchToClose(){
        return delegate() != null;
    }

    /**
     * Does nothing when reflections are off; otherwise it replaces any previous reflection view
     * with a new one under the page's thumbnail, hidden while the mode is changing.
     */
    private void updateReflectionView() {
        if (showReflection()) {
            if (reflectionView() != null) {
                PPViewUtils.removeFromSuperView(reflectionView());
            }
            setReflectionView(new ImageView(getContext()));
            addView(reflectionView());

            Point centerOfPane = thumbnailControl().centerForPaneNumber(innerPagedDocControlEx().paneNumber(), this);
            centerOfPane.y += (thumbnailControl().pageSize().height + reflectionView().getHeight()) * 0.5f + _yOffset;
            PPViewUtils.setCenter(reflectionView(), centerOfPane);

            reflectionView().setVisibility(isChangingMode() ? INVISIBLE : VISIBLE);
        }
    }

    //This creates a pinched view by clipping against a view from the control
    private ImageView thumbnailForCurrentPage() {
        // This can be a null image
        final Bitmap clippedThumbnail = thumbnailControl().imageForCurrentThumb();
        // A full-size image view scaled by thumbScale and centred on the thumb lies exactly over
        // the thumbnail, so pinching it out looks like the thumbnail growing.
        final ImageView clippedImageView = new ImageView(getContext());
        ViewUtils.setViewFrame(clippedImageView, new Rect(0, 0, getWidth(), getHeight()));
        if (clippedThumbnail != null) {
            clippedImageView.setImageBitmap(clippedThumbnail);
        } else {
            // Without a bitmap the copy is a white page.
            clippedImageView.setBackgroundColor(Color.WHITE);
        }

        Point centerOfPane = thumbnailControl().centerForThumbNumber(thumbnailControl().thumbNumber(), this);
        centerOfPane.y += _yOffset;
        PPViewUtils.setCenter(clippedImageView, centerOfPane);
        clippedImageView.setScaleX(thumbScale());
        clippedImageView.setScaleY(thumbScale());

        return clippedImageView;
    }




    /**
     * Removes every tagged border strip, one findViewWithTag match at a time until none remain,
     * then adds new strips only for non-zero insets and a non-zero colour.
     */
    private void updatePageControlBorders() {
        // First remove all the border views
        View borderView;
        do {
            borderView = innerPagedDocControlEx().findViewWithTag(PPPagedDocControlBorders.PagedDocControlBorder);
            if (borderView != null) {
                PPViewUtils.removeFromSuperView(borderView);
            }
        } while (borderView != null);

        if (! pageBorders().equals(new EdgeInsets(0, 0, 0, 0)) && pageBorderColor() != 0) {
            addBordersToView(innerPagedDocControlEx(), scaledBorders(), pageBorderColor());
        }
    }


    /**
     * The page control is drawn at thumbScale in synopsis mode, so insets are enlarged to look the
     * same size as on thumbnails, e.g. 2 px at 0.25 becomes 8.
     */
    private EdgeInsets scaledBorders() {
        return new EdgeInsets((int)(pageBorders().top/thumbScale()), (int)(pageBorders().left/thumbScale()),
                                        (int)(pageBorders().bottom/thumbScale()), (int)(pageBorders().right/thumbScale()));
    }

    /**
     * Builds four strips around the view's frame. Negative top or left insets move the top and
     * bottom strips outward and widen them; e.g. left -4 and right -4 on width 100 give x -4 and
     * width 108. The bottom and right strips are anchored at the far edges with negated thickness,
     * mirroring the top and left strips.
     */
    private void addBordersToView(View v, EdgeInsets borders, int borderColor) {
        Rect frame = new Rect(0, 0, v.getWidth(), v.getHeight());
        float x = frame.origin.x + Math.min(0, borders.left);
        float y = frame.origin.y + Math.min(0, borders.top);
        float width = frame.size.width - Math.min(0, borders.left) - Math.min(0, borders.right);
        float height = frame.size.height - Math.min(0, borders.top) - Math.min(0, borders.bottom);

        Rect top = new Rect(x, frame.origin.y, width, borders.top);
        Rect left = new Rect(frame.origin.x, y, borders.left, height);
        Rect bottom = new Rect(x, frame.origin.y+frame.size.height, width, -borders.bottom);
        Rect right = new Rect(frame.origin.x+frame.size.width, y, -borders.right, height);

        addBorderToView(v, top, borderColor, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleBottomMargin);
        addBorderToView(v, left, borderColor, PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleHeight);
        addBorderToView(v, bottom, borderColor, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
        addBorderToView(v, right, borderColor, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleHeight);
    }

    /**
     * The tag is what lets updatePageControlBorders find the strips again; the superview must be a
     * ViewGroup for the cast.
     */
    private void addBorderToView(View superview, Rect frame, int borderColor, int mask) {
        View border = new View(getContext());
        ViewUtils.setViewFrame(border, frame);
        border.setBackgroundColor(borderColor);
        border.setTag(PPPagedDocControlBorders.PagedDocControlBorder);

        ((ViewGroup) superview).addView(border);
    }



    /**
     * Stops snapshotting and restarts it only when a document with pages is loaded, so each strip
     * scroll or pinch restarts it.
     */
    private void suspendSnapshotting() {
        innerPagedDocControlEx().stopSnapshotting();
        if (innerPagedDocControlEx().dataSource() != null && innerPagedDocControlEx().numberOfPages() > 0) {
            innerPagedDocControlEx().startSnapshotting();
        }
    }

    /**
     * Clamps to 0..1, e.g. 1.3 gives 1 and -0.2 gives 0; NaN fails both comparisons and is
     * returned unchanged.
     */
    private float capFloat(float val){
        if(val < 0){
            val = 0;
        }
        if(val > 1){
            val = 1;
        }
        return val;
    }


    public int numberOfPages() {
        return _pageControl.numberOfPages;
    }
    public void setPaneNumber(int paneNumber) {
        setPaneNumber(paneNumber, false);
    }
    /**
     * Does nothing before a data source is set, and raises negatives to 0. A different pane is
     * forwarded to the page control, whose change comes back through observeValueForKeyPath with
     * an equal value. That equal case syncs the strip's pane count and position and notifies this
     * control's observers.
     */
    public void setPaneNumber(int paneNumber, boolean animated) {
        if (innerPagedDocControlEx().dataSource() == null) {
            return;
        }
        if (paneNumber < 0) {
            paneNumber = 0;
        }

        if (innerPagedDocControlEx().paneNumber != paneNumber) {
            innerPagedDocControlEx().setPaneNumber(paneNumber, animated);
        } else {
            willChangeValueForKey("paneNumber");

            thumbnailControl().setNumberOfPanes(innerPagedDocControlEx().numberOfPanes());
            thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
            thumbnailControl().repositionContent();

            didChangeValueForKey("paneNumber");
        }
    }


    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    /**
     * Same round trip as setPaneNumber. An equal value is published only if it differs from the
     * last one published, and the strip follows only in full page mode, since in synopsis mode the
     * strip drives the page.
     */
    public void setPageNumber(int pageNumber, boolean animated) {
        if (innerPagedDocControlEx().pageNumber != pageNumber) {
            innerPagedDocControlEx().setPageNumber(pageNumber, animated);
        } else if (_pageNumber != pageNumber) {
            willChangeValueForKey("pageNumber");
            _pageNumber = pageNumber;
            if (isFullPageMode()) {
                thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());
                thumbnailControl().repositionContent();
            }
            didChangeValueForKey("pageNumber");
        }
    }

    /**
     * Page updates are monitored only while a document is set. Snapshotting is stopped before the
     * switch, and the last layout size is zeroed so the next layout resizes the strip. A null
     * source also empties the strip and hides the page control.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        setMonitorPageUpdates(dataSource != null);

        innerPagedDocControlEx().stopSnapshotting();
        innerPagedDocControlEx().setDataSource(dataSource);
        _lastLayoutSize = new Size(0, 0);
        if (dataSource == null) {
            thumbnailControl().setDataSource(null);
            thumbnailControl().setNumberOfPages(0);
            thumbnailControl().setNumberOfPanes(0);
            innerPagedDocControlEx().setVisibility(GONE);
        }
        thumbnailControl().setPaneNumber(innerPagedDocControlEx().paneNumber());

        layoutSubviews();
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        innerPagedDocControlEx().setPaneManager(paneManager);
        if (thumbnailControl() != null) {
            thumbnailControl().setPaneManager(paneManager);
        }
    }


    public int backgroundColor() {
        return contentBackgroundColor();
    }
    /**
     * This view stays transparent; the colour is stored and applied to the page control and to its
     * scroll view and web view when they exist.
     */
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(Color.TRANSPARENT);
        setContentBackgroundColor(backgroundColor);
        innerPagedDocControlEx().setBackgroundColor(contentBackgroundColor());
        if (innerPagedDocControlEx().scrollView != null) {
            innerPagedDocControlEx().scrollView.setBackgroundColor(contentBackgroundColor());
        }
        if (innerPagedDocControlEx().mainWebView != null) {
            innerPagedDocControlEx().mainWebView.setBackgroundColor(contentBackgroundColor());
        }
    }


    private void androidPagedDocControlZoomBug(boolean fullPageMode) {
        // Android has a bug in webview which causes a white square to appear in the
        // reverse zoom, so on older versions the webview is hidden outside full page mode.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            if (innerPagedDocControlEx() != null && innerPagedDocControlEx().mainWebView != null) {
                innerPagedDocControlEx().mainWebView.setVisibility(fullPageMode ? VISIBLE : INVISIBLE);
            }
        }
    }

    /**
     * Control event targets of this control; actions are named by method strings.
     */
    public void addActionForControlEvents(Object target, String action, int controlEvent) {
        events.addActionForControlEvents(target, action, controlEvent);
    }
    public void removeActionForControlEvents(Object target, String action, int controlEvent) {
        events.removeActionForControlEvents(target, action, controlEvent);
    }
    public void sendActionsForControlEvents(int controlEvent) {
        events.sendActionsForControlEvents(controlEvent, this);
    }

    public void sendActionsForControlEvent(int controlEvent, Object control) {
        events.sendActionsForControlEvents(controlEvent, control);
    }

    /**
     * Same result as isFullPageMode.
     */
    public boolean fullPageMode() {
        return isFullPageMode();
    }


    public void setTransitionView(View _transitionView) {
        this._transitionView = _transitionView;
    }

    public View synopsisView() {
        return _synopsisView;
    }


    public int contentBackgroundColor() {
        return _contentBackgroundColor;
    }

    public void setContentBackgroundColor(int _contentBackgroundColor) {
        this._contentBackgroundColor = _contentBackgroundColor;
    }

    public PPPagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    public void setThumbnailControl(PPPagedDocThumbnailControl _thumbnailControl) {
        this._thumbnailControl = _thumbnailControl;
    }

    public PagedDocControlEx innerPagedDocControlEx() {
        return _pageControl;
    }

    public void setPageControl(PagedDocControlEx _pageControl) {
        this._pageControl = _pageControl;
    }

    public View pinchedView() {
        return _pinchedView;
    }

    public void setPinchedView(View _pinchedView) {
        this._pinchedView = _pinchedView;
    }

    public int currentThumb() {
        return _currentThumb;
    }

    public ImageView reflectionView() {
        return _reflectionView;
    }

    public void setReflectionView(ImageView _reflectionView) {
        this._reflectionView = _reflectionView;
    }

    public ImageView coverView() {
        return _coverView;
    }

    public void setCoverView(ImageView _coverView) {
        this._coverView = _coverView;
    }

    public boolean isChangingMode() {
        return _isChangingMode;
    }

    public float thumbPageNumber() {
        return _thumbPageNumber;
    }

    /**
     * Observers are notified only when the value changes.
     */
    public void setThumbPageNumber(float thumbPageNumber) {
        if (_thumbPageNumber != thumbPageNumber) {
            willChangeValueForKey("thumbPageNumber");
            _thumbPageNumber = thumbPageNumber;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    public float thumbScale() {
        return _thumbScale;
    }

    public void setThumbScale(float _thumbScale) {
        this._thumbScale = _thumbScale;
    }

    public float thumbCenter() {
        return _thumbCenter;
    }

    public void setThumbCenter(float _thumbCenter) {
        this._thumbCenter = _thumbCenter;
    }

    public boolean snapEnabled() {
        return _snapEnabled;
    }

    public EdgeInsets pageBorders() {
        return _pageBorders;
    }

    public int pageBorderColor() {
        return _pageBorderColor;
    }

    /**
     * View size at the last layout that had a data source; compared to avoid resizing the strip
     * and rescaling the page control on every pass.
     */
    private Size _lastLayoutSize;
    @Override
    public DocumentDataSource dataSource() {
        return innerPagedDocControlEx().dataSource;
    }

    @Override
    public float fractionalPaneNumber() {
        return innerPagedDocControlEx().fractionalPaneNumber;
    }

    /**
     * Same pattern as setPaneNumber: a different value is forwarded, and an equal value coming
     * back from the page control is announced to this control's observers.
     */
    public void setFractionalPaneNumber(float fractionalPaneNumber) {
        if (innerPagedDocControlEx().fractionalPaneNumber() != fractionalPaneNumber) {
            innerPagedDocControlEx().setFractionalPaneNumber(fractionalPaneNumber);
        } else {
            willChangeValueForKey("fractionalPaneNumber");
            didChangeValueForKey("fractionalPaneNumber");
        }
    }

    @Override
    public float fractionalPageNumber() {
        return innerPagedDocControlEx().fractionalPageNumber;
    }

    public void setFractionalPageNumber(float fractionalPageNumber) {
        if (innerPagedDocControlEx().fractionalPageNumber() != fractionalPageNumber) {
            innerPagedDocControlEx().setFractionalPageNumber(fractionalPageNumber);
        } else {
            willChangeValueForKey("fractionalPageNumber");
            didChangeValueForKey("fractionalPageNumber");
        }
    }

    public PPPagedDocControlDelegate delegate() {
        return _delegate;
    }

    public void setDelegate(PPPagedDocControlDelegate delegate) {
        this._delegate = delegate;
    }

    /**
     * Dispatches control events registered through addActionForControlEvents, with this control as
     * the sender by default.
     */
    private Control.EventManager events = new Control.EventManager(this);

    /**
     * Observers of this control's key paths, notified through the willChange/didChange calls
     * above.
     */
    private Observable.ObservationManager observers = new Observable.ObservationManager(this);
    @Override
    public void addObserver(Object observer, String forKeyPath, int options, Object context) {
        observers.addObserver(observer, forKeyPath, options, context);
    }
    @Override
    public void removeObserver(Object observer, String forKeyPath) {
        observers.removeObserver(observer, forKeyPath);
    }
    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }
    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }



    @Override
    public void setScrollEnabled(boolean flag) {
        innerPagedDocControlEx().setScrollEnabled(flag);
    }

    @Override
    public void setImageViewingEnabled(boolean enable) {
        innerPagedDocControlEx().setImageViewingEnabled(enable);
    }

    @Override
    public void setUserInteractionEnabled(boolean enable) {
        innerPagedDocControlEx().setUserInteractionEnabled(enable);
    }


    @Override
    public DocumentPaneManagement paneManager() {
       return innerPagedDocControlEx().paneManager();
    }
    @Override
    public int paneNumber() {
        return innerPagedDocControlEx().paneNumber();
    }
    @Override
    public int numberOfPanes() {
        return innerPagedDocControlEx().numberOfPanes();
    }
    @Override
    public void startSnapshotting() {
        innerPagedDocControlEx().startSnapshotting();
    }
    @Override
    public void stopSnapshotting() {
        innerPagedDocControlEx().stopSnapshotting();
    }
    @Override
    public int pageNumber() {
        return innerPagedDocControlEx().pageNumber();
    }





    @Override
    public Object savePosition() {
        return innerPagedDocControlEx().savePosition();
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        innerPagedDocControlEx().setImageStore(imageStore);
    }

    @Override
    public void restorePosition(Object savedPosition) {
        innerPagedDocControlEx().restorePosition(savedPosition);
    }

    @Override
    public void setMonitorPageUpdates(boolean useMonitorPageUpdates) {
        innerPagedDocControlEx().setMonitorPageUpdates(useMonitorPageUpdates);
    }

    @Override
    public void initFontSizeFromUserDefaults() {
        innerPagedDocControlEx().initFontSizeFromUserDefaults();
    }

    @Override
    public float fontSize() {
        return innerPagedDocControlEx().fontSize();
    }

    @Override
    public void setFontSize(float theFontSize) {
        innerPagedDocControlEx().setFontSize(theFontSize);
    }

    /**
     * Pending body classes; addBodyClass and removeBodyClass keep a name in at most one of the two
     * sets.
     */
    private HashSet<String> classesToAdd = new HashSet<String>();
    private HashSet<String> classesToRemove = new HashSet<String>();
    /**
     * Merged into the ppCustomData object of every generated script.
     */
    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Keeps the load-event actions from being registered twice with the page control.
     */
    private boolean hasRegisteredForLoadEvents = false;


    @Override
    public void addBodyClass(String theClass) {
        for (String cls: theClass.split(" ")) {
            cls = cls.trim();
            classesToAdd.add(cls);
            classesToRemove.remove(cls);
        }
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String theClass) {
        for (String cls: theClass.split(" ")) {
            cls = cls.trim();
            classesToRemove.add(cls);
            classesToAdd.remove(cls);
        }
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    @Override
    public void setCustomDataDictionary(Dictionary dictionary) {
        customInformationDictionary = dictionary;
        registerLoadEvent();
        updateCurrentPageView();
    }


    /**
     * Runs the script in the page now shown, with ppIsBackground false; does nothing when there is
     * no current page view.
     */
    private void updateCurrentPageView() {
        WebView wv = (WebView)(_pageControl.currentPageView);
        if (wv != null) {
            Dictionary d = new Dictionary();
            d.setBool(false, "ppIsBackground");
            String pageReadyScript = scriptWithDataDictionary(d);
            wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);
        }
    }

    /**
     * Actions are named by method strings, so the two runScriptOnLoad methods are reached only
     * through these events.
     */
    private void registerLoadEvent() {
        if(!hasRegisteredForLoadEvents) {
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadForeground", PagedDocControlEx.EVENT_LOAD_FOREGROUND);
            _pageControl.addActionForControlEvents(this, "runScriptOnLoadBackground", PagedDocControlEx.EVENT_LOAD_BACKGROUND);
            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadForeground", PagedDocControlEx.EVENT_LOAD_FOREGROUND);
            _pageControl.removeActionForControlEvents(this, "runScriptOnLoadBackground", PagedDocControlEx.EVENT_LOAD_BACKGROUND);
            hasRegisteredForLoadEvents = false;
        }
    }

    /**
     * Receives the page's HTML as a mutable builder from the foreground load event.
     */
    private void runScriptOnLoadForeground(StringBuilder html) {
        runScriptOnLoad(html, false);
    }

    private void runScriptOnLoadBackground(StringBuilder html) {
        runScriptOnLoad(html, true);
    }

    /**
     * Inserts the script just before the first </body>, matched case-insensitively. For example,
     * "<p>x</p></body>" becomes "<p>x</p><script>S</script></body>". The HTML is left unchanged
     * when the script is empty or no closing body tag exists.
     */
    private void runScriptOnLoad(StringBuilder html, boolean isBackground) {

        Dictionary d = new Dictionary();
        d.setBool(isBackground, "ppIsBackground");
        String pageReadyScript = scriptWithDataDictionary(d);

        if (pageReadyScript.length() > 0) {

            // Compiled once on first use and shared by all instances.
            if (endBodyPattern == null) {
                endBodyPattern = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);
            }
            Matcher endBodyMatch = endBodyPattern.matcher(html);
            if (endBodyMatch.find()) {
                html.insert(endBodyMatch.start(), String.format("<script>%s</script>", pageReadyScript));
            }
        }
    }

    static private Pattern endBodyPattern;


    /**
     * Concatenates a classList.add call, a classList.remove call, and a ppCustomData function that
     * returns the given entries merged with the custom dictionary as JSON. Each part appears only
     * when it has content, e.g. adding {dark} gives "document.body.classList.add('dark');".
     */
    private String scriptWithDataDictionary(Dictionary dictionary) {
        String jsScript = "";
        if (classesToAdd.size() > 0) {
            jsScript = String.format("document.body.classList.add(%s);", CSSClassStringFromSet(classesToAdd));
        }
        if (classesToRemove.size() > 0) {
            jsScript += String.format("document.body.classList.remove(%s);", CSSClassStringFromSet(classesToRemove));
        }
        dictionary.addEntriesFromDictionary(customInformationDictionary);
        if (dictionary.count() > 0) {
            jsScript += "function ppCustomData() { return " + JSONStringFromDictionary(dictionary) + "; }";
        }

        return jsScript;
    }


    /**
     * Converts one level of nested Dictionary values to JSONObject before serialising; replacing
     * values of existing keys does not change the key set being iterated.
     */
    private static String JSONStringFromDictionary(Dictionary dictionary) {
        HashMap<String, Object> m = dictionary.map();
        for (String key : m.keySet()) {
            Object o = m.get(key);
            if (o instanceof Dictionary) {
                m.put(key, new JSONObject(((Dictionary) o).map()));
            }
        }
        return new JSONObject(m).toString();
    }

    /**
     * Produces quoted, comma-separated arguments in the set's iteration order, e.g. {a, b} gives
     * "'a', 'b'".
     */
    private static String CSSClassStringFromSet(Set<String> s) {
        StringBuilder classes = new StringBuilder();
        for (String cls : s) {
            if (classes.length() > 0) {
                classes.append(", ");
            }
            classes.append("'");
            // Escape so the class name stays inside the quoted script string
            classes.append(cls.replace("\\", "\\\\").replace("'", "\\'").replace("</", "<\\/"));
            classes.append("'");
        }
        return classes.toString();
    }

    /**
     * Turning the synopsis off resets the page control to scale 1 and forces full page mode;
     * turning it on only stores the flag.
     */
    public void setShowSynopsis(boolean showSynopsis) {
        _showSynopsis = showSynopsis;
        if (! _showSynopsis) {
            innerPagedDocControlEx().setScaleX(1.f);
            innerPagedDocControlEx().setScaleY(1.f);
            setFullPageMode(true);
        }
    }

    /**
     * Stops page-update monitoring before destroying the page control.
     */
    @Override
    public void destroy() {
        if(_pageControl != null) {
            _pageControl.setMonitorPageUpdates(false);
            _pageControl.destroy();
        }
    }

    /**
     * Paywall is null by default.
     */
    @Override
    public void setPaywall(PaywallView theView) {
        _paywall = theView;
    }



}
