package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Turns a list of documents into one view per document, keeps the documents, views and cover
 * states lists aligned by index, and loads covers one at a time. Views are found by tag: 1 cover
 * container, 2 cover image, 3 label, 4 download button, 5 progress bar, 6 spinner.
 */
public class DocumentPickerSource {

    protected ArrayList documents;
    protected Document priorityDocument;
    protected ArrayList views;
    protected ArrayList coverImageStates;
    protected ArrayList buttonTitles;
    protected boolean loadingCover;

    /*!
     @enum KGCoverImageState
     @abstract
     Used within coverImageStates array to determine the current rendered state of a given KGContentView.
     @var KGCoverStateHidden
     Indicates that  no cover has been loaded for this item.
     @var KGCoverStateQueued
     Indicates that this item is scheduled to have its cover load.
     @var KGCoverStateLoading
     Indicates that this item's cover is currently being rendered.
     @var KGCoverStateFailed
     Indicates that an error occurred during the rendering of this cover.
     @var KGCoverStateReady
     Indicates that the cover is loaded and ready.
     @var KGCoverStateNeedsRefresh
     Indicates that the cover is loaded but needs to be refreshed (due to a jump in size).
     */
    protected Number KGCoverStateHidden, KGCoverStateQueued, KGCoverStateLoading, KGCoverStateFailed, KGCoverStateReady, KGCoverStateNeedsRefresh;


    private Context context;
    public void setContext(Context context) {
        this.context = context;
    }
    private Context getContext() {
        return this.context;
    }

    /**
     * Registers for reachability and auth change notifications so that button titles follow
     * connectivity and purchase state. The cover state constants are created here, so the source
     * must be initialised before any documents are set.
     */
    public Object init() {
        if (this != null)
        {
            // The order of titles must match the numeric document states 0 to 6, because
            // refreshButton indexes this list by state. Index 7 ("Buy") has no matching state and
            // is used only for documents that need authorisation.
            this.setButtonTitles(new ArrayList<>(Arrays.asList(
                    StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),
                    StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy"))));

            // Cover states are compared with == in refreshDocuments and
            // refreshWithPreviousDocuments. That works only while the states lists hold these
            // exact instances, so never store a freshly boxed number in them.
            this.KGCoverStateHidden = new Integer(0);
            this.KGCoverStateQueued = new Integer(1);
            this.KGCoverStateLoading = new Integer(2);
            this.KGCoverStateFailed = new Integer(3);
            this.KGCoverStateReady = new Integer(4);
            this.KGCoverStateNeedsRefresh = new Integer(5);

            NetworkReachability.addObserver(this, "refreshButtons");
            NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);
        }
        return this;
    }

    /*!
     @property delegate
     @abstract The KGDocumentPickerSourceDelegate delegate.
     */
    protected DocumentPickerSourceDelegate delegate;
    public void setDelegate(DocumentPickerSourceDelegate newDelegate) {
        // The old delegate is told about every removal before the swap, and the new one gets add
        // callbacks after it. This way each delegate sees a balanced set of add and remove calls
        // for the views it knew about.
        if (newDelegate != this.delegate)
        {
            if (this.views != null)
            {
                /* If we currently have a delegate, give it notification of removals. */
                if (this.delegate != null)
                {
                    for (int i = 0; i < this.views.size(); i++)
                    {
                        Document doc = (Document)this.documents.get(i);
                        View view = (View)this.views.get(i);

                		/* Perform callbacks for removals whilst the old delegate is still in place */
                        this.delegate.documentPickerSourceDidRemoveDocument(this, doc, view);
                    }
                }
            }

            this.delegate = newDelegate;

            if (this.views != null)
            {
                /* If we find a new delegate, give it the opportunity to add controls. */
                if (this.delegate != null)
                {
                    for (int i = 0; i < this.views.size(); i++)
                    {
                        Document doc = (Document)this.documents.get(i);
                        View view = (View)this.views.get(i);

                        this.delegate.documentPickerSourceDidAddControlsForDocument(this, doc, view);
                    }
                }
            }
        }
    }
    public DocumentPickerSourceDelegate delegate() { return this.delegate; }

    /*!
     @property documents
     @abstract The documents property is an array of KGDocument instances.
     */
    public void setDocuments(ArrayList docs)  {
        // Only a change of list identity triggers a rebuild. Mutating the same list object and
        // passing it again does nothing.
        if(docs!=this.documents)
        {
            /* Reset the 'priority' item whenever the list changes. */
            this.setPriorityDocument(null);

            /* Start KVO */
            this.removeDownloadObservers();

            // Observers are removed from the old documents before the field is replaced, and added
            // to the new ones afterwards. Otherwise the old documents would keep notifying this
            // source.
            ArrayList prevDocuments = this.documents;
            // The list is copied so that outside changes to the caller's list cannot desynchronise
            // it from views and coverImageStates.
            this.documents = docs != null ? (ArrayList)docs.clone() : null;

            /* Commit KVO */
            this.addDownloadObservers();
            this.refreshWithPreviousDocuments(prevDocuments);
        }
    }

    public ArrayList documents() { return this.documents; }

    public void setPriorityDocument(Document newPriorityDocument) { this.priorityDocument = newPriorityDocument; }
    public Document priorityDocument() { return this.priorityDocument; }


    void setViews(ArrayList newViews) { this.views = newViews; }
    ArrayList views() { return this.views; }

    void setCoverImageStates(ArrayList newCoverImageStates) { this.coverImageStates = newCoverImageStates; }
    ArrayList coverImageStates() { return this.coverImageStates; }

    void setButtonTitles(ArrayList newButtonTitles) { this.buttonTitles = newButtonTitles; }
    ArrayList buttonTitles() { return this.buttonTitles; }

    void setLoadingCover(boolean newLoadingCover) { this.loadingCover = newLoadingCover; }
    boolean loadingCover() { return this.loadingCover; }



    Number KGCoverStateHidden() { return this.KGCoverStateHidden; }
    Number KGCoverStateQueued() { return this.KGCoverStateQueued; }
    Number KGCoverStateLoading() { return this.KGCoverStateLoading; }
    Number KGCoverStateFailed() { return this.KGCoverStateFailed; }
    Number KGCoverStateReady() { return this.KGCoverStateReady; }
    Number KGCoverStateNeedsRefresh() { return this.KGCoverStateNeedsRefresh; }

    /*!
     @method refreshDocuments
     @abstract Performs the document refresh callbacks.
     */
    public void refreshDocuments() {
        // This assumes views has an entry for every document, which refreshWithPreviousDocuments
        // ensures.
        if ((this.delegate != null) && (this.documents != null))
        {
            for (int i = 0; i < this.documents.size(); i++)
            {
                View view = (View)this.views.get(i);
                Document doc = (Document)this.documents.get(i);
                View coverView = view.findViewWithTag(2);
                // The size is captured before the delegate callback. If the delegate resizes the
                // cover, a ready cover is marked NeedsRefresh so it is re-rendered at the new
                // size.
                Size size = new Size(coverView.getWidth(), coverView.getHeight());
                this.delegate.documentPickerSourceDidRefreshDocument(this, doc, view);

                if (size.equals(new Size(coverView.getWidth(), coverView.getHeight())) == false &&
                        this.coverImageStates.get(i) == this.KGCoverStateReady)
                {
                    this.coverImageStates.set(i, this.KGCoverStateNeedsRefresh);
                }
            }
        }
    }

    /*!
     @method renderDocuments
     @abstract Calls renderDocument on all items
     */
    public void renderDocuments()  {
        if (this.documents != null)
        {
            for (int i = 0; i < this.documents.size(); i++)
            {
                Document doc = (Document)this.documents.get(i);
                View view = (View)this.views.get(i);

                if (this.delegate != null)
                {
                    this.delegate.documentPickerSourceWillRenderDocument(this, doc, view);
                }

                this.updateCoverImageForItem(i);
            }
        }
    }

    /*!
     Returns a Document instance associated with the rendered view.
     @method documentForView:
     @param view The rendered view of a document.
     */
    public Document documentForView(View view)
    {
        Document doc = null;
        // The index i always equals j. A view matches if it is the item view itself or any
        // descendant of it, for example a tapped button. A descendant match breaks only the inner
        // loop, so a later item that is also an ancestor would overwrite doc.
        if (this.views != null) {
            int i = 0;
            for (int j = 0;  j < this.views.size(); j++)
            {
                ViewGroup v = (ViewGroup)this.views.get(j);
                if (view == v)
                {
                    doc = (Document)this.documents.get(i);
                    return doc;
                }
                else
                {
                    ViewParent vTree = view.getParent();
                    while(vTree != null)
                    {
                        if (v == vTree)
                        {
                            doc = (Document)this.documents.get(i);
                            break;
                        }

                        vTree = vTree.getParent();
                    }
                }

                i++;
            }
        }

        return doc;
    }

    /* Observations */
    void addDownloadObservers()  {
        if (this.documents != null)
        {
            for (int j = 0; j < this.documents.size(); j++)
            {
                Document d = (Document)this.documents.get(j);
                d.addObserver(this, "state", 0, null);
                d.addObserver(this, "downloadProgress", 0, null);
                d.addObserver(this, "coverImage", 0, null);
            }
        }
    }
    void  removeDownloadObservers()  {
        if (this.documents != null)
        {
            for (int j = 0; j < this.documents.size(); j++)
            {
                Document d = (Document)this.documents.get(j);
                d.removeObserver(this, "state");
                d.removeObserver(this, "downloadProgress");
                d.removeObserver(this, "coverImage");
            }
        }
    }

    /* ---------- View generation */

    void refreshWithPreviousDocuments(ArrayList prevDocuments)  {
        // Rebuilds views and states for the new documents. Documents already present, matched by
        // indexOf and so by equals, keep their old view. A previously ready cover becomes
        // NeedsRefresh rather than being cleared.
        int doccount = 0;
        if (this.documents != null)
        {
            doccount = this.documents.size();
        }

        ArrayList prevViews = null;
        ArrayList prevCoverImageStates = null;

        // Old views are reused only when there was a previous document list, because prevViews is
        // indexed by prevDocuments.
        if (prevDocuments != null)
        {
            prevViews = this.views;
            prevCoverImageStates = this.coverImageStates;
        }

        if (doccount == 0)
        {
            /* No issues to render. */
            this.setViews(null);
            this.setCoverImageStates(null);
        }
        else
        {
            this.setViews(new ArrayList(doccount));
            this.setCoverImageStates(new ArrayList(doccount));
            /* Assume that the first item in the documents array is the selected item. */
            /* Set the focus accordingly. */
            this.setPriorityDocument((Document)this.documents.get(0));

            for (int j = 0; j < this.documents.size(); j++)
            {
                Document doc = (Document)this.documents.get(j);
                View view = null;
                Number state = KGCoverStateHidden;

                if (prevDocuments != null)
                {
                    /* See whether we had a view for this document in the previous item list. */
                    int prevDocIdx = prevDocuments.indexOf(doc);
                    if (prevDocIdx != -1)
                    {
                        /* If so, then reuse the view. */
                        view = (View)prevViews.get(prevDocIdx);
                        if (prevCoverImageStates.get(prevDocIdx) == KGCoverStateReady) {
                            state = KGCoverStateNeedsRefresh;
                        } else {
                            state = KGCoverStateHidden;
                        }
                    }
                }

                if (view == null)
                {
                    /* If not, then we need to create a new view. */
                    view = this.createViewForDocument(doc, new Size(768, 1024));

                    /* Give the delegate the opportunity to add controls if it wants to. */
                    if (this.delegate != null)
                    {
                        this.delegate.documentPickerSourceDidAddControlsForDocument(this, doc, view);
                    }
                }

                /* Add the view and its associated state to the lists */
                this.views.add(view);
                this.coverImageStates.add(state);
            }
        }

        /* We still need to perform removal callbacks for any items that have disappeared */
        if ((prevViews != null) && (this.delegate != null))
        {
            for (int i = 0; i < prevViews.size(); i++)
            {
                View v = (View)prevViews.get(i);

                /* Do we still have this view? */
                /* If not, perform a removal callback. */

                if ((this.views == null) ||
                        (this.views.contains(v) == false))
                {
                    this.delegate.documentPickerSourceDidRemoveDocument(this, (Document)prevDocuments.get(i), v);
                }
            }
        }

        /* Update buttons and documents. */
        this.refreshButtons();
        this.refreshDocuments();
        this.renderDocuments();
    }

    /* ---------- Button Titles and Visibility */

    public void refreshButton(Button button, Document doc) {

        /* Check network reachability. */
        boolean offline;
        if (NetworkReachability.isNetworkReachable() == false)
        {
            offline = true;
        }
        else
        {
            offline = false;
        }

        /* Set button titles accordingly. */
        String title = "";
        // States 2, 3, 4 and 6 show their own title with the button disabled, because an operation
        // is in progress. State 5, or state 1 while offline, shows "Read" and stays enabled, so an
        // outdated issue can still be opened without a network.
        if (doc.state() == 6)
        {
            title = (String)this.buttonTitles.get(doc.state());
            button.setEnabled( false);
        }
        else if (doc.state() == 3)
        {
            title = (String)this.buttonTitles.get(doc.state());
            button.setEnabled(false);
        }
        else if (doc.state() == 4)
        {
            title = (String)this.buttonTitles.get(doc.state());
            button.setEnabled(false);
        }
        else if (doc.state() == 2)
        {
            title = (String)this.buttonTitles.get(doc.state());
            button.setEnabled(false);
        }
        else if ((doc.state() == 5) ||
                (offline != false && doc.state() == 1))
        {
            title = (String)this.buttonTitles.get(5);
            button.setEnabled(true);
        }
        else
        {
            // The authorisation check comes before states 0 and 1, so an unpurchased document
            // shows "Buy" instead of "Download" or "Update". Any other state leaves the title
            // empty.
            if (doc.requiresAuthorisation() && !doc.isPurchased())
            {
                title = (String)this.buttonTitles.get(7);
                button.setEnabled(true);
            }
            else if (doc.state() == 1)
            {
                title = (String)this.buttonTitles.get(doc.state());
                button.setEnabled(true);
            }
            else if (doc.state() == 0)
            {
                title = (String)this.buttonTitles.get(doc.state());
                button.setEnabled(true);
            }
        }

        /* Finally set the title */
        button.setText(title);
    }

    void refreshButtons()  {
        if (this.views != null)
        {
            // This iterates over documents but indexes views; the two lists have the same length
            // whenever views is non-null.
            for (int i = 0; i < this.documents.size(); i++)
            {
                View view = (View)this.views.get(i);
                Button download = (Button)view.findViewWithTag(4);

                if (download != null)
                {
                    this.refreshButton(download, (Document)this.documents.get(i));
                }
            }
        }
    }

    void  refreshProgressForDocument(Document doc)  {
        // Notifications for documents no longer in the list, for example after a reload, are
        // ignored.
        int idx = this.documents.indexOf(doc);

        if (idx != -1) {
            View view = (View) this.views.get(idx);
            ProgressView progress = (ProgressView) view.findViewWithTag(5);
            if (progress != null) {
                // The progress bar is shown only in states 3 and 4, which title as downloading and
                // unpacking.
                progress.setVisibility(doc.state() == 3 || doc.state() == 4 ? View.VISIBLE : View.GONE);
                progress.setProgress(doc.downloadProgress());
            }

            Button download = (Button) view.findViewWithTag(4);
            if (download != null) {
                this.refreshButton(download, doc);
            }
        }
    }

    /**
     * When a document's cover changes, its image is cleared and its state reset to Hidden.
     * renderDocuments then queues it again for loading.
     */
    void  refreshCoverImageForDocument(final Document doc)  {
        int idx = this.documents.indexOf(doc);

        if (idx != -1)
        {
            /* Clean up cover as appropriate. */
            View view = (View)this.views.get(idx);
            ImageView imageView = (ImageView)view.findViewWithTag(2);
            if (imageView != null)
            {
                imageView.setImageBitmap(null);
            }

            this.coverImageStates.set(idx, this.KGCoverStateHidden);

            View spinner = view.findViewWithTag(6);
            if (spinner != null)
            {
                spinner.setVisibility(View.GONE);
            }

            this.renderDocuments();
        }
    }

    void  updateCoverImageForItem(int idx)  {
        View view = (View)this.views.get(idx);
        Number coverState = (Number)this.coverImageStates.get(idx);
        ActivityIndicatorView spinner = (ActivityIndicatorView)view.findViewWithTag(6);

        // Only visible items get covers. Hidden items have their bitmap dropped to free memory,
        // and they are queued again when they become visible.
        if (view.getVisibility() == View.VISIBLE)
        {
            if (coverState.equals(this.KGCoverStateHidden) || coverState.equals(this.KGCoverStateNeedsRefresh))
            {
                /* Mark the item as queued, and schedule for a cover update */
                this.coverImageStates.set(idx, this.KGCoverStateQueued);

                if (spinner != null) {
                    // On a refresh the old image stays on screen, so no spinner is shown. The
                    // spinner appears only when there is no image yet.
                    boolean hideSpinner = coverState.equals(KGCoverStateNeedsRefresh);
                    spinner.setVisibility( hideSpinner ? View.GONE : View.VISIBLE);
                }

                /* If the priority document is near the front of the list, let it
                 * have a chance to load it's cover next, regardless of the order
                 * in which images load. */
                Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0);
            }
        }
        else
        {
            /* If it's not needed at the moment, and it was previously shown,
             * clear out the old image to save memory. */
            if (!coverState.equals(this.KGCoverStateHidden))
            {
                this.coverImageStates.set(idx, this.KGCoverStateHidden);

                if (spinner != null)
                {
                    spinner.setVisibility(View.GONE);
                }

                ImageView issueImage = (ImageView)view.findViewWithTag(2);
                issueImage.setImageBitmap(null);
            }
        }
    }

    void  scheduleCoverUpdates()  {
        // The loadingCover flag allows only one cover render at a time. Each completion clears it
        // and schedules the next item.
        if (this.loadingCover == false)
        {
            int idx = this.nextQueuedItem();

            if (idx != -1)
            {
                /* If we're not currently rendering the cover for this item then
                 * we can proceed. */
                /* Mark the state as loading. */
                this.coverImageStates.set(idx, this.KGCoverStateLoading);
                /* Make sure we don't load anything else at the same time. */
                this.setLoadingCover(true);

                final Document doc = (Document)this.documents.get(idx);
                View view = (View)this.views.get(idx);

                /* Default size */
                final Size coverSize = new Size(view.findViewWithTag(2).getWidth(),
                        view.findViewWithTag(2).getHeight());
                final DocumentPickerSource source = this;
                /* Render the cover on a background thread. */
                Dispatch.globalQueue(0).post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs off the main thread. doc.coverImage may return null, which
                        // marks the item Failed.
                        final Bitmap image = doc.coverImage(coverSize);

                        Dispatch.mainQueue().post(new Runnable() {
                            @Override
                            public void run() {
                                // This block runs on the main thread. The document is looked up
                                // again by identity and state, because the list may have been
                                // replaced, or the item hidden, while rendering. In that case the
                                // bitmap is discarded.
                                if (documents != null)
                                {
                                    /* We need to ensure that we haven't reloaded since this process */
                                    /* started off. If so bail out. */
                                    int docIdx = documents.indexOf(doc);
                                    if (docIdx != -1)
                                    {
                                        Number coverState = (Number)coverImageStates.get(docIdx);
                                        /* Make sure the doc is still in our queue. */
                                        if (coverState.equals(KGCoverStateLoading))
                                        {
                                            /* If image is nil then we will not have been able to render this
                                             * cover at all. */

                                            if (image != null)
                                            {
                                                View cover= (View)views.get(docIdx);
                                                ImageView issueImage = (ImageView)cover.findViewWithTag(2);
                                                issueImage.setImageBitmap(image);

                                                ActivityIndicatorView spinner = (ActivityIndicatorView)cover.findViewWithTag(6);
                                                if (spinner != null)
                                                {
                                                    spinner.setVisibility(View.GONE);
                                                }

                                                coverImageStates.set(docIdx, KGCoverStateReady);
                                            }
                                            else
                                            {
                                                coverImageStates.set(docIdx, KGCoverStateFailed);
                                            }
                                        }
                                    }
                                }
                                // The flag is cleared and the next item scheduled even when the
                                // result is discarded, so the queue never stalls.
                                setLoadingCover(false);
                                /* Continue processing the remaining items. */
                                Dispatch.performSelectorAfterDelay(source, "scheduleCoverUpdates",  null, 0);
                            }
                        });
                    }

                });
            }
        }
    }

    boolean shouldScaleImage(final Bitmap image, final Size size)  {
        // Scaling applies only when the image is larger than the target in both dimensions.
        return image.getWidth() > size.width && image.getHeight() > size.height;
    }

    public void observeValueForKeyPath(final String keyPath, final Object object, final Dictionary change, final Object context) {
        // Key value observer callback registered in addDownloadObservers. A "coverImage" change
        // reloads the cover. Changes to "state" and "downloadProgress" update the progress bar and
        // the button.
        if (keyPath.equals("coverImage"))
        {
            this.refreshCoverImageForDocument((Document)object);
        }
        else
        {
            this.refreshProgressForDocument((Document)object);
        }
    }

    // UI helper

    private View createViewForDocument(Document d, Size size)	{
        Rect viewFrame = new Rect(0, 0, size.width, size.height);
        FixedAbsoluteLayout view = new FixedAbsoluteLayout(this.getContext());
        ViewUtils.setViewFrame(view, viewFrame);

        FixedAbsoluteLayout cover = new FixedAbsoluteLayout(this.getContext());
        ViewUtils.setViewFrame(cover, viewFrame);

        float coverWidth = cover.getWidth();
        float coverHeight = cover.getHeight();

        cover.setTag(1);
        cover.setBackgroundColor(0x00000000);

        /** Image cover **/
        ImageView issueImage = new ImageView(this.getContext());
        issueImage.setTag(2);
        issueImage.setBackgroundColor(0xFFFFFFFF);
        issueImage.setScaleType(ImageView.ScaleType.FIT_XY);
        ViewUtils.addSubview(cover, issueImage, new Rect(0, 0, coverWidth, coverHeight));


        /** Activity spinner **/
        ActivityIndicatorView spinner = new ActivityIndicatorView(this.getContext());
        spinner.setTag(6);
        Rect spinnerFrame = new Rect(0, 0, cover.getWidth(), cover.getHeight());
        ViewUtils.addSubview(cover, spinner, spinnerFrame);

        /** Progress bar **/
        ProgressView progress = new ProgressView(this.getContext());
        progress.setTag(5);
        float progressHeight = 10;
        float progressWidth = coverWidth * 0.8f;
        // The bar is 80% of the cover width, centred, 10 high, with its top 10% of the height
        // above the bottom edge plus its own height. For a 768 by 1024 cover this gives x 76.8,
        // width 614.4 and y 1024 - 10 - 102.4 = 911.6.
        Rect progressRect = new Rect((coverWidth - progressWidth)/ 2, coverHeight - progressHeight - (coverHeight * 0.1f), progressWidth, progressHeight);
        ViewUtils.addSubview(cover, progress, progressRect);

        // Initial visibility uses the same rule as refreshProgressForDocument.
        progress.setVisibility(d.state() == 3 || d.state() == 4 ? View.VISIBLE : View.GONE);

        view.addView(cover);

        /** Label **/
        Label label = new Label(this.getContext());
        label.setTag(3);
        label.setTextColor(0xFFFFFFFF);
        label.setShadowLayer(1, 1, 1, 0xFF444444);
        label.setBackgroundColor(0x00000000);
        label.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setMaxLines(1);
        label.setText(d.name());
        view.addView(label);

        /** Download button **/
        Button button = new Button(this.getContext());
        button.setTag(4);
        button.setTextColor(0xFF000000);
        StateListDrawable buttonDrawable = new StateListDrawable();
        buttonDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF444444));
        buttonDrawable.addState(new int[] {}, new ColorDrawable(0xFFFFFFFF));
        button.setBackgroundDrawable(buttonDrawable);
        button.setPadding(0, 0, 0, 0);
        view.addView(button);

        return view;
    }

    /**
     * Returns the queued index closest to the priority document, or else the first Failed index so
     * that failed covers are retried, or else -1.
     */
    private int nextQueuedItem() {
        int nextQueuedIdx = -1;
        if (this.coverImageStates != null) {
            /* Try and render the focused document first */
            int focusedIdx = this.documents.indexOf(this.priorityDocument);

            /* Try and fetch the cover for the selected item. */

            /* This code fetches the closest pending document first by examining items
             * alternately before or after the current selection. */
            for (int idx = focusedIdx, j = 2; j <= this.coverImageStates.size() * 2; j++) {
                if (idx >= 0 &&
                        idx < this.coverImageStates.size() &&
                        ((Number) this.coverImageStates.get(idx)).equals(this.KGCoverStateQueued)) {
                    nextQueuedIdx = idx;
                    break;
                }
                idx = focusedIdx + ((j % 2 != 0) ? 1 : -1) * (j / 2);
            }

            if (nextQueuedIdx == -1) {
                /* If we got nothing, then try and retry any images that might previously
                 * have failed. */
                nextQueuedIdx = this.coverImageStates.indexOf(this.KGCoverStateFailed);
            }

        }

        return nextQueuedIdx;
    }
}
