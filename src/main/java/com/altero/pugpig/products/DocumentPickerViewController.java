/*
 * Runs the storefront screen that shows the document picker, its filter bar, toolbar and promo
 * slots. viewDidLoad wires the views, restores the saved picker position and filter index from the
 * app delegate, and then calls refreshDocumentPicker. When the document list changes,
 * refreshDocumentPicker fades the picker out before refreshDocumentPickerImpl swaps in the current
 * filter's documents and promos. While _animateRefresh is set, documentPickerWillRenderDocument
 * collects each rendered view; when the last document renders, the views are sorted and faded in
 * one after another. When the picker is empty and the network is down, the screen watches
 * reachability once and asks the app delegate to reload.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.promoslots.PromoBlock;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotTypes;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPDocumentPickerScrollDirections;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Theme;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as the picker's delegate, receiving render callbacks, and as the promo manager's delegate,
 * receiving promo commands and changes.
 */
public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PromoSlotsManagerDelegate {
    private PPDocumentPicker _docPicker;
    private PPDocumentPickerFilterManager _filterManager;
    private AppDelegate _appDelegate;
    private DocumentManager _documentManager;
    /**
     * Keeps the reachability observer from being registered twice; set in
     * refreshDocumentPickerImpl, cleared in updateConnectivity and checked in viewDidUnload.
     */
    private boolean _observingNetwork;
    private Document _selectedDocument;
    /**
     * Holds the views gathered during an animated refresh, including hero and promo slot entries;
     * refreshDocumentPickerImpl replaces it with a fresh list, and it stays null until then.
     */
    private ArrayList<View> _documentViews;
    /**
     * Static, so every instance shares it; while it is true, documentPickerWillRenderDocument
     * records rendered views for the fade-in.
     */
    private static boolean _animateRefresh;
    private PPToolbar _toolbar;
    private ImageView _backgroundImage;
    private View _container;

    /**
     * Key in the "config" preferences; a missing key reads as true, so the first launch sees it
     * unset.
     */
    private static final String FIRST_TIME = "is_first_time";

    public DocumentPickerViewController() {
        super(R.layout.documentpickerview);
    }

    @Override
    public void init() {
        super.init();
        // setup runs after super.init, so the shared managers and the auth observer are in place
        // before any view callbacks.
        setup();
    }

    private void setup() {
        setDocumentManager(DocumentManager.sharedManager());
        setAppDelegate((AppDelegate) Application.delegate());
        // The observer method is looked up by the name "refreshAuthStatus", so renaming that
        // method silently stops auth updates.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);

        setDocPicker((PPDocumentPicker) findViewById(R.id.documentPicker));

        setFilterManager((PPDocumentPickerFilterManager) findViewById(R.id.documentPickerFilter));

        setToolbar((PPToolbar) findViewById(R.id.documentPickerToolbar));
        setBackgroundImage((ImageView) findViewById(R.id.documentPickerBackground));

        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));

        // A zero resource id is skipped, which leaves the layout's own background image in place.
        if (theme.imageForKey("Picker.BackgroundImage") != 0) {
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));
        }

        // Cleared again in viewDidUnload, so promo callbacks stop once the views are released.
        PromoSlotsManager.sharedInstance().setDelegate(this);

        docPicker().setDelegate(this);

        // Phones scroll vertically, with a 64 top inset above the first row. Tablets scroll
        // horizontally and get their filters here; refreshDocumentPicker adds them again on both
        // kinds of device.
        if (theme.isPhone) {
            docPicker().setScrollDirection(PPDocumentPickerScrollDirections.Vertical);
            docPicker().setContentInset(new EdgeInsets(64, 0, 0, 0));
        } else {
            docPicker().setScrollDirection(PPDocumentPickerScrollDirections.Horizontal);

            appDelegate().addFiltersToManager(filterManager());
        }

        docPicker().restorePosition(appDelegate().docPickerPosition());

        // Takes the selection restored from the saved position, so animateViewsIn can leave that
        // document's cover unanimated.
        setSelectedDocument(docPicker().selectedDocument());

        // When no document could be restored, the saved "location" point, if any, is used as a
        // plain scroll offset instead.
        if(docPicker().selectedDocument() == null) {
            if(appDelegate().docPickerPosition() != null && appDelegate().docPickerPosition().objectForKey("location") != null) {
                docPicker().setContentOffset((Point) appDelegate().docPickerPosition().objectForKey("location"));
            }
        }

        int idx = appDelegate().docPickerFilterIndex();

        // Falls back to the first filter when the restored document is not in the saved one; for
        // example, saved index 2 whose list lacks the selected document gives index 0.
        if(_selectedDocument != null && !filterManager().documentsForFilterIndex(idx).contains(_selectedDocument)) {
            idx = 0;
        }

        filterManager().setCurrentFilterIndex(idx);

        // Taller filter bar on Amazon devices
        if (Theme.currentTheme().isAmazonDevice())
        {
            View view = findViewById(R.id.documentPickerFilter);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();

            // Scales the filter bar height by one and a half, so a height of 40 becomes 60; the
            // cast drops any fraction.
            lp.height = (int)(lp.height * 1.5f );

            view.setLayoutParams(lp);
        }

        // Actions are bound by method name, so documentSelectionChanged and filterClicked must
        // keep their names and stay public.
        docPicker().addActionForControlEvents(this, "documentSelectionChanged", 2);

        filterManager().addActionForControlEvents(this, "filterClicked", 2);

        // Show slideshow on first launch if images exist
        SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        boolean firstTime = preferences.getBoolean(FIRST_TIME, true);
        if (firstTime)
        {
            // The flag is written before the image check, so the slideshow is tried only on the
            // first launch even when it has no images.
            preferences.edit().putBoolean(FIRST_TIME, false).apply();

            TypedArray images = getResources().obtainTypedArray(R.array.slideshow_images);
            if (images != null)
            {
                if (images.length() > 0)
                {
                    Intent intent = new Intent(getContext(), SlideshowActivity.class);
                    startActivity(intent);
                }

                // The TypedArray is recycled whether or not the slideshow was started.
                images.recycle();
            }
        }

        refreshDocumentPicker();
    }

    private void resetToolbarIcons() {
        // toolbar() stays null until viewDidLoad assigns it, and refreshAuthStatus can run before
        // then.
        if (toolbar() != null) {
            toolbar().refreshIcons();
        }
    }

    private void updatePromoSlots(boolean enabled) {
        // Takes out the previous hero and promo entries first, so repeated calls do not add
        // duplicates to the collected views.
        if (documentViews() != null) {
            if (docPicker().heroPromo() != null) {
                documentViews().remove(docPicker().heroPromo());
            }

            if (docPicker().promoSlots() != null) {
                documentViews().removeAll(docPicker().promoSlots());
            }
        }

        // Returns with _animateRefresh false whatever its value was on entry, including when
        // refreshDocumentPickerImpl has just set it.
        _animateRefresh = true;
        if (enabled) {
            PromoSlotsManager psm = PromoSlotsManager.sharedInstance();

            PromoSlot hero = null;
            // Only the first hero promo that passes shouldShowPromo is shown; if none passes, the
            // hero is set to null.
            ArrayList<PromoSlot> heroes = psm.promosWithPlacement("hero");
            if (heroes != null) {
                for (PromoSlot promo : heroes) {
                    if (shouldShowPromo(promo)) {
                        hero = promo;
                        break;
                    }
                }
            }

            docPicker().setHeroPromo(hero);

           docPicker().setPromoSlots(psm.promosWithBlock(new PromoBlock() {
                @Override
                public boolean apply(PromoSlot promo) {
                    // Promos without a placement go in the regular slots; promos with a placement,
                    // such as the hero, are left out.
                    return promo.placement() == null && shouldShowPromo(promo);
                }
            }));

            if (documentViews() != null) {
                if (docPicker().heroPromo() != null) {
                    documentViews().add(docPicker().heroPromo());
                }

                if (docPicker().promoSlots() != null) {
                    documentViews().addAll(docPicker().promoSlots());
                }
            }
        } else {
            // Disabled filters show no hero and no promo slots at all.
            docPicker().setHeroPromo(null);
            docPicker().setPromoSlots(null);
        }
        _animateRefresh = false;
    }

    private boolean shouldShowPromo(PromoSlot promo) {
        boolean shouldShow = true;

        // For subscription promos, a link host of "subscribe" is shown only while a subscription
        // can be bought; any other host is hidden from existing subscribers.
        if (promo.type() == PromoSlotTypes.Subscription) {
            String command = promo.link().getHost();

            if ("subscribe".equals(command)) {
                shouldShow = PPPurchasesManager.sharedManager().canBuySubscription();
            } else {
                if (PPPurchasesManager.sharedManager().isSubscriber()) {
                    shouldShow = false;
                }
            }
        } else if (promo.type() == PromoSlotTypes.FreeIssue) {
            ArrayList<Document> docs = (ArrayList<Document>) DocumentManager.sharedManager().documents();

            Document freeDocument = null;

            // Picks the first document that needs no authorisation; the promo is hidden when there
            // is none or that document's state is 5. Promos of other types are always shown.
            for (Document doc : docs) {
                if (!doc.requiresAuthorisation()) {
                    freeDocument = doc;
                    break;
                }
            }

            if (freeDocument == null || freeDocument.state() == 5) {
                shouldShow = false;
            }
        }

        return shouldShow;
    }

    public void refreshDocumentPicker() {
        // Both null checks matter, because viewDidUnload sets the picker and filter manager to
        // null.
        if (filterManager() != null) {
            appDelegate().addFiltersToManager(filterManager());
        }

        if (filterManager() != null && docPicker() != null) {
            // A picker that already has documents has its selection cleared and is rebuilt only
            // when its list differs from the current filter's documents. A picker with no
            // documents yet is rebuilt at once without a fade.
            if (docPicker().documents() != null) {
                docPicker().setSelectedDocument(null);


                if (!PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()))) {

                    //animate the docPicker away and then swap the documents after.

                    PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation(100, new RunnableWith<Float>() {
                        @Override
                        public void run(Float interpolatedTime) {
                            for (View view : documentViews()) {
                                // The fade follows the animation clock, so at time 0.25 the alpha
                                // is 0.75. At the final frame the alpha is set to 0 only for views
                                // that are already partly faded.
                                if (view.getAlpha() < 1 || interpolatedTime < 1.0f)
                                    view.setAlpha(1.0f - interpolatedTime);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            //reset the alpha of the views.

                            for (View view : documentViews()) {
                                // Alpha is restored before the rebuild so that views from the
                                // faded list do not stay transparent.
                                view.setAlpha(1.0f);
                            }
                            refreshDocumentPickerImpl();
                        }
                    });

                    docPicker().startAnimation(animation);
                }


            } else {
                refreshDocumentPickerImpl();
            }
        }
    }

    public void filterClicked() {
        // Logs the filter's display name, rebuilds for the new filter and scrolls back to the
        // start.
        PPAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0,0));
    }

    public void documentSelectionChanged(Object sender) {
        Document doc = docPicker().selectedDocument();

        // The position is saved before opening, so coming back restores this selection and filter.
        setPickerPosition();

        if (doc != null) {
            appDelegate().openDocument(doc);
        }
    }

    private void setPickerPosition() {
        if (filterManager() != null) {
            // Saves the filter index. If nothing is selected, it selects the current filter's
            // first document, or else the first document overall, so the saved position always
            // refers to a document when any exists.
            appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());

            if (docPicker().selectedDocument() == null && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {
                docPicker().setSelectedDocument((Document) filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
            }
        }

        if (docPicker() != null) {
            if (docPicker().selectedDocument() == null && documentManager().documents().size() > 0) {
                docPicker().setSelectedDocument((Document) documentManager().documents().get(0));
            }

            // Stores the position that viewDidLoad later passes to restorePosition.
            appDelegate().setDocPickerPosition(docPicker().currentPosition());
        }
    }

    @Override
    public void viewDidUnload() {
        // The position must be saved before setDocPicker(null) destroys the picker.
        setPickerPosition();

        if (_observingNetwork) {
            NetworkReachability.removeObserver(this);
        }

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);

        PromoSlotsManager.sharedInstance().setDelegate(null);

        // Passing null destroys the current picker through setDocPicker.
        setDocPicker(null);
        setBackgroundImage(null);
        setFilterManager(null);

        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Promos are updated for the current auth state before the documents are refreshed.
        refreshAuthStatus();
        refreshDocumentPicker();

        PPAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        // Re-layout the picker shortly after it appears
        Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);
    }

    @Override
    public void didReceiveMemoryWarning() {
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    @Override
    public void viewWillDisappear() {
        PPLog.Log("DPVC: viewWillDisappear");
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        PPLog.Log("DPVC: viewDidDisappear");
        super.viewDidDisappear();
    }

    private void refreshDocumentPickerImpl() {
        // Turns on view collection for this rebuild; updatePromoSlots, called below, turns it off
        // again on return.
        _animateRefresh = true;

        setDocumentViews(new ArrayList<View>());

        PPDocumentFilter currentFilter = filterManager().currentFilter();

        // Each filter type sets its own empty-list message. Only the all-documents filter gets
        // promos; other filter types keep whatever promos they already had.
        if (currentFilter instanceof PPAllDocumentFilter) {
            docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_allissues", ""));
            updatePromoSlots(true);
        } else if (currentFilter instanceof PPDownloadedDocumentFilter) {
            docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_downloaded", ""));
            updatePromoSlots(false);
        } else if (currentFilter instanceof PPGroupedDocumentFilter) {
            docPicker().setBlankErrorMessage(PPStringUtils.getLocalizedString("pugpig_label_nodocument_filtered", ""));
            updatePromoSlots(false);
        }

        if (appDelegate().isLoading()) {
            // While the app delegate is loading, the picker gets no documents, which counts as
            // empty in the network check below.
            docPicker().setDocuments(null);
        } else {
            docPicker().setDocuments(filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
        }

        // An empty picker while offline registers a single reachability observer, which then
        // triggers a reload.
        if ((docPicker().documents() == null || docPicker().documents().size() == 0) && !NetworkReachability.isNetworkReachable() && !_observingNetwork) {
            _observingNetwork = true;
            NetworkReachability.addObserver(this, "updateConnectivity");
        }
    }

    /**
     * Invoked by the name "updateConnectivity" from the reachability observer; it unregisters
     * first, so it runs once per registration.
     */
    private void updateConnectivity() {
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);
        _appDelegate.refreshDocumentsAndDownload(false);
    }

    private void refreshAuthStatus() {
        // Promos follow the current filter: on for the all-documents filter and off for the
        // others. Nothing changes when there is no filter manager or no current filter.
        if (filterManager() != null) {
            PPDocumentFilter currentFilter = filterManager().currentFilter();
            if (currentFilter != null) {
                if (currentFilter instanceof PPAllDocumentFilter) {
                    updatePromoSlots(true);
                } else {
                    updatePromoSlots(false);
                }
            }
        }

        resetToolbarIcons();
    }

    /**
     * Orders views by left edge, then by top edge; for example, (left 0, top 200) sorts after
     * (left 0, top 100), and equal positions compare as 0.
     */
    private class ViewComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            int res = 0;

            View lhsView = (View)lhs;
            View rhsView = (View)rhs;

            if(lhsView.getLeft() > rhsView.getLeft()) {
                res = 1;
            } else if(lhsView.getLeft() < rhsView.getLeft()) {
                res = -1;
            } else {
                if(lhsView.getTop() > rhsView.getTop()) {
                    res = 1;
                } else if(lhsView.getTop() < rhsView.getTop()) {
                    res = -1;
                }
            }

            return res;
        }
    }

    /**
     * Sets the same alpha on the children tagged 1, 3, 4 and 5, so each of those tags must be
     * present under the view.
     */
    private void setAlpha(float alpha, View view) {
        View thumb = view.findViewWithTag(1);
        thumb.setAlpha(alpha);

        View error = view.findViewWithTag(3);
        error.setAlpha(alpha);

        View button = view.findViewWithTag(4);
        button.setAlpha(alpha);

        View progress = view.findViewWithTag(5);
        progress.setAlpha(alpha);
    }

    private View transitionView() {
        return docPicker().selectedCover();
    }

    private void animateViewsIn(ArrayList allViews) {
        float duration = 0.4f;
        float perViewDelay = 0.15f;
        int index = 1;
        // Only visible views that overlap the picker's bounds are faded in, and the selected
        // document's cover is skipped. The index starts at 1 and counts only animated views, so
        // the delays are 0.15, 0.30, 0.45 and so on, each fade lasting 0.4.
        for(int k = 0; k < allViews.size(); k++) {
            final View view = (View)allViews.get(k);

            Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
            // Converts the view's bounds into picker coordinates so they can be tested against the
            // picker's own rectangle.
            Rect frame = PPViewUtils.convertRect(docPicker(), rect, view);

            boolean shouldAnimate = view.getVisibility() == View.VISIBLE && PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), frame);

            if (docPicker().documentForView(view) == _selectedDocument) {
                shouldAnimate = false;
            }

            if (shouldAnimate) {
                fadeInView(view, duration, perViewDelay * index);
                index++;
            }
        }
    }

    private void fadeInView(final View view, final float duration, final float delay) {
        // The alpha is zeroed at once, so the view stays hidden until its delayed fade starts.
        view.setAlpha(0.0f);

        final PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long)(duration * 1000), new RunnableWith<Float>() {
            @Override
            public void run(Float interpolatedTime) {
                view.setAlpha(1.0f * interpolatedTime);
            }
        }, null);

        // The Handler posts to the calling thread's looper; a delay of 0.3 becomes 300
        // milliseconds.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                                public void run() {
                                    view.startAnimation(animation);
                                }
                            },
                (long)(delay * 1000));
    }

    private ArrayList orderedViews() {
        // Sorts a shallow copy, so the order of documentViews itself is not changed.
        ArrayList orderedViews = (ArrayList<View>) documentViews().clone();
        Collections.sort(orderedViews, new ViewComparator());
        return orderedViews;
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promo, URL link) {
        return true;
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promo, URL link) {
        // The command comes from the promo's own link host, not from the link argument. For
        // "login", the query string is passed on as the provider name.
        String command = promo.link().getHost();
        if ("login".equals(command)) {
            String provider = promo.link().getQuery();

            appDelegate().showAccountForProvider(provider);
        } else if ("subscribe".equals(command)) {
            PPPurchasesManager.sharedManager().buySubscription();
        } else if ("download".equals(command)) {

        }
    }

    @Override
    public void promoSlotsChanged() {
        // Promos are turned on whatever filter is currently showing.
        updatePromoSlots(true);
    }

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view) {

    }

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float offset) {
        // Each rendered view is recorded while a refresh animates. When the rendered document is
        // the last in the picker's list by indexOf, the sorted views fade in, collection stops and
        // _selectedDocument is cleared. If the picker has no document list, views are recorded but
        // no fade-in starts.
        if(_animateRefresh && docPicker() != null) {
            documentViews().add(view);
            ArrayList documents = docPicker().documents();
            if (documents != null) {
                int idx = documents.indexOf(document);
                if (idx == documents.size() - 1) {
                    animateViewsIn(orderedViews());
                    _animateRefresh = false;
                    setSelectedDocument(null);
                }
            }
        }
    }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view) {

    }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view) {
        return true;
    }

    public PPDocumentPickerFilterManager filterManager() {
        return _filterManager;
    }

    public void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        _filterManager = filterManager;
    }

    public PPDocumentPicker docPicker() {
        return _docPicker;
    }

    public void setDocPicker(PPDocumentPicker docPicker) {
        // Replacing the picker destroys the previous one; setting the same instance again does
        // nothing.
        if (_docPicker != docPicker) {
            if (_docPicker != null) {
                _docPicker.destroy();
            }

            _docPicker = docPicker;
        }
    }

    public AppDelegate appDelegate() {
        return _appDelegate;
    }

    void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    public DocumentManager documentManager() {
        return _documentManager;
    }

    public void setDocumentManager(DocumentManager documentManager) {
        _documentManager = documentManager;
    }

    public PPToolbar toolbar() {
        return _toolbar;
    }

    public void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    public ImageView backgroundImage() {
        return _backgroundImage;
    }

    public void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    public Document selectedDocument() {
        return _selectedDocument;
    }

    public void setSelectedDocument(Document selectedDocument) {
        _selectedDocument = selectedDocument;
    }

    public ArrayList<View> documentViews() {
        return _documentViews;
    }

    public void setDocumentViews(ArrayList documentViews) {
        _documentViews = documentViews;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {
        super.willRotateToInterfaceOrientation(toOrientation);

        // Resizes the container for the system bars in the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
    }

    /**
     * Handle an onclick tag of the form "ClassName.methodName" by creating
     * the class and invoking the method through reflection.
     *
     * @param view - the clicked view
     */

    public static void handleOnclick(View view) {
        // The tag is split at its first dot: the text before it goes to Class.forName, and the
        // text after it names a parameterless method declared on that class. For example, a tag
        // "Foo.bar" runs new Foo().bar(). The class needs a public no-argument constructor.
        // Reflection failures are logged and not rethrown, and a tag without a dot makes substring
        // throw before the try block's catches apply.
        String onclick = view.getTag().toString();

        try {
            Class<?> cls = Class.forName(onclick.substring(0, onclick.indexOf(".")));

            Constructor<?> constructor = cls.getConstructor();
            Method method = cls.getDeclaredMethod(onclick.substring(onclick.indexOf(".") + 1, onclick.length()));

            method.setAccessible(true);
            method.invoke(constructor.newInstance());
        } catch (NoSuchMethodException e) {
            Helper.Log("NoSuchMethodException: %s", e.getMessage());
        } catch (IllegalAccessException e) {
            Helper.Log("IllegalAccessException: %s", e.getMessage());
        } catch (InstantiationException e) {
            Helper.Log("InstantiationException: %s", e.getMessage());
        } catch (InvocationTargetException e) {
            Helper.Log("InvocationTargetException: %s", e.getMessage());
        } catch (ClassNotFoundException e) {
            Helper.Log("ClassNotFoundException: %s", e.getMessage());
        }
    }
}
