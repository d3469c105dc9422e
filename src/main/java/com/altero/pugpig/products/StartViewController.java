/*
 * Runs the start screen: shows a splash, then finds and opens the first document. viewWillAppear
 * calls showSplashThenContinue, which polls every second while the app delegate is resetting and
 * then schedules openPicker after two seconds; openPicker either asks the delegate to pick an
 * endpoint or calls retry. The first document in the shared DocumentManager becomes
 * latestDocument, and its downloadProgress and state changes, plus the issue-data-source-ready
 * notification, drive the progress bar, labels and opening. Network reachability is observed only
 * while waiting for a connection, and each change calls retry.
 */
package com.altero.pugpig.products;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.PPCAtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

public class StartViewController extends StandardViewController {

    /**
     * Filled lazily by appDelegate(); use that accessor rather than this field.
     */
    private AppDelegate appDelegate;
    private ImageView splashImage;
    private TextView label;
    private ProgressBar progress;
    private Button refreshButton;
	private RelativeLayout splashLayout;
    /**
     * Always the first document when set by setLatestDocument, with this controller observing it;
     * openDocument clears it.
     */
    public Document latestDocument;
    /**
     * Prevents registering with NetworkReachability twice and lets stopObservingNetwork unregister
     * only when registered.
     */
    private boolean observingNetworkAvailability = false;
    /**
     * Set when state 5 is first seen so garbage collection runs once; a later state 5 then opens
     * the document.
     */
    private boolean documentGarbageCollecting = false;


    // Default Constructor
    public StartViewController() {
        super(R.layout.startview);
        SingleFileDocumentType.register();
    }

    public void init() {
        super.init();
    }

    public void viewDidLoad() {
        super.viewDidLoad();

        // Configure colours
        PPTheme theme = PPTheme.currentTheme();

        // NO_COLOR means the theme has no colour for the key
        int backgroundColor = theme.colorForKey("Splash.BackgroundColor");
        // NO_COLOR is the theme's no-colour value; it falls back to the picker colour, then to white.
        if (backgroundColor == PPColorUtils.NO_COLOR) {
        	backgroundColor = theme.colorForKey("Picker.BackgroundColor");
        }
        int progressBarColor = theme.colorForKey("Splash.ProgressBarColor");

		splashLayout = (RelativeLayout)findViewById(R.id.splashScreenLayout);
		splashLayout.setBackgroundColor((backgroundColor != PPColorUtils.NO_COLOR) ? backgroundColor : Color.WHITE);
		splashImage = (ImageView)findViewById(R.id.splashScreen);

		// Loading message label
		label = (TextView)findViewById(R.id.loadingMessage);
		
        // Replace the label with a themed one in the same position
        RelativeLayout.LayoutParams savedLayoutParams = (RelativeLayout.LayoutParams) label.getLayoutParams();
        ViewGroup parent = (ViewGroup) label.getParent();
        int indexOfChild = parent.indexOfChild(label);
        parent.removeView(label);
        // The themed label uses 12 pt on phones and 14 pt otherwise, and gets the resolved
        // background colour.
        label = theme.labelWithName("Splash.ProgressMessage", theme.isPhone ? 12.0f : 14.0f, backgroundColor);
        label.setMaxLines(5);
        label.setGravity(Gravity.CENTER);
        label.setText(PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_checking_feed", "Checking for new content\u2026"));
        label.setId(R.id.loadingMessage);
        label.setLayoutParams(savedLayoutParams);
        parent.addView(label, indexOfChild);
        progress = (ProgressBar)findViewById(R.id.loadingProgress);
        progress.setBackgroundColor(backgroundColor);
        // SRC_ATOP tints the progress drawable with the themed colour.
        progress.getProgressDrawable().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_ATOP);

        refreshButton = (Button)findViewById(R.id.loadingRetry);
	    refreshButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	retry();
	        }
	    });
    }


	public void viewDidUnload() {
		// Cancels pending delayed calls to this controller so none fires after unload.
		Dispatch.cancelPreviousPerformRequest(this);
		stopObservingNetwork();
		removeObservers();
		super.viewDidUnload();
	}


    public void viewWillAppear(){
        super.viewWillAppear();

		// Show splash screen again if the app delegate has been reset and continue loading
		showSplashThenContinue();

		// Analytics stuff
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}


	private AppDelegate appDelegate() {
		if (appDelegate == null) {
			appDelegate = (AppDelegate)Application.delegate();
		}
		return appDelegate;
	}


	private void showSplashThenContinue() {
		// Starts each appearance with an empty label and hidden progress and retry button.
		label.setText("");
		label.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		refreshButton.setVisibility(View.GONE);

		// Report to user if the app is reset
		if (appDelegate().isResetting()) {
			// Looks the label up again by id, which finds the themed replacement because it kept
			// the same id.
			label = (TextView)findViewById(R.id.loadingMessage);
			label.setText(clearingLabelText());
		}

		// Start loading the content as soon as the app delegate finishes resetting
		if (!appDelegate().isResetting()) {
			if (PPConfig.sharedConfig().continuousPublishing()) {
				setLatestDocument();
			}
			// The method is named by string, so renaming openPicker means changing this string
			// too; the same holds for every string-named call in this class.
			PPDispatchUtils.performNewSelectorAfterDelay(this, "openPicker", null, 2.0);
		} else {
			// Polls once a second until the reset finishes, then takes the branch above.
			PPDispatchUtils.performNewSelectorAfterDelay(this, "showSplashThenContinue", null, 1.0);
		}
	}

    void openPicker() {
    	// With an active endpoint the content is refreshed through retry; without one the delegate
    	// asks for an endpoint.
    	if (!(appDelegate().activeEndpoint() == null)) {
			retry();
    	} else {
        	appDelegate().pickEndpoint();
    	}
    }


    public void viewWillDisappear(){
        super.viewWillDisappear();
        stopObservingNetwork();
		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }


    public void viewDidDisappear() {
        super.viewDidDisappear();
    }


    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
    }


    /**
     * Picks the first document, opens it when its data source exists and state is 5, starts an
     * authorised download when online, and otherwise waits for a connection.
     */
    public void refreshDocumentPicker() {
        // Reset currently reading document
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        // Pick up the first document
        setLatestDocument();
        // Basic logic for loading the first document in the EndPoint's document directory
        if (latestDocument != null) {
            if (!(latestDocument.dataSource() == null) && (latestDocument.state() == 5)) {
                // Open the latest document after a short delay
                openLatestDocumentDelayed();
            } else {
                // The null checks cover calls made before viewDidLoad has created the views.
                if (NetworkReachability.isNetworkReachable() && (label != null) && (progress != null)) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(downloadingLabelText());
                    progress.setVisibility(View.VISIBLE);
					latestDocument.authoriseAndDownload();
                } else {
					waitForConnection();
                }
            }
        } else {
            waitForConnection();
        }
    }


    private void setLatestDocument() {
        // Only the first document is used; observers are moved only when it changes, so the same
        // document is never observed twice.
        if (!(DocumentManager.sharedManager().documents() == null) && (DocumentManager.sharedManager().documents().size() > 0)) {
            Document doc = (Document)DocumentManager.sharedManager().documents().get(0);
            // Only reset the latest doc and move the observers to it if it changed
            if (this.latestDocument != doc) {
                removeObservers();
                this.latestDocument = (Document)DocumentManager.sharedManager().documents().get(0);
                addObservers();
            }
        }
    }


    /**
     * If views aren't ready yet, tries again in two seconds; the offline text appears only when
     * the network is down, but network observing starts in every case.
     */
    void waitForConnection() {
        if (label == null) {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "waitForConnection", null, 2.0);
        } else if ((!NetworkReachability.isNetworkReachable())) {
            label.setVisibility(View.VISIBLE);
            label.setText(offlineLabelText());
        }
        startObservingNetwork();
    }


	/**
	 * Without continuous publishing the delegate returns to the document picker at once. Online,
	 * the loading text shows and documents refresh unless a load is already running; offline, a
	 * document in state 5 or 1 is opened, else it waits for a connection.
	 */
	void retry() {
        if (!PPConfig.sharedConfig().continuousPublishing()) {
            // Back to collections view if we're not continuous publishing
            Dispatch.performSelectorAfterDelay(appDelegate(), "returnToDocumentPicker", null, 0.0);
        }

        if (NetworkReachability.isNetworkReachable()) {
            label.setVisibility(PPConfig.sharedConfig().continuousPublishing() ? View.VISIBLE : View.GONE);
            label.setText(loadingLabelText());
			if (!appDelegate().isLoading()) {
				refreshButton.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				appDelegate().refreshDocuments();
			}
        } else if (!(latestDocument == null) && (latestDocument.state() == 5 || latestDocument.state() == 1)) {
            openLatestDocumentDelayed();
        } else {
            waitForConnection();
        }
    }


    private void openLatestDocumentDelayed() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "openLatestDocument", null, 1.0);
    }


    /**
     * A document not in state 5 or 1 sends control back into retry.
     */
    private void openLatestDocument() {
        if (!(latestDocument == null) && ((latestDocument.state() == 5) || (latestDocument.state() == 1))) {
            openDocument(latestDocument);
        } else {
            retry();
        }
    }


    void openDocument(Document doc) {
        // Observers are removed while latestDocument still points at the document, then the field
        // is cleared before handing the document to the delegate.
        removeObservers();
        latestDocument = null;
        Helper.Log("SVC: openDocument (1st pg: %s)", ((DocumentExtendedDataSource)doc.dataSource()).titleForPageNumber(0));
        appDelegate().openDocument(doc);
    }


	/**
	 * State 4 shows unpacking; the first state 5 starts garbage collection; a later state 5 opens
	 * the document after a second; state 0 hides progress and then retries offline or shows the
	 * refresh button online.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object instanceof Document) {
            // Download changed. Update the progressBar
            if (keyPath.equals("downloadProgress")) {
                this.progress.setVisibility(View.VISIBLE);
	            float value = latestDocument.downloadProgress();
	            // The fraction is clamped to 0..1 and scaled: 0.473 gives 47, 1.2 gives 100, -0.1
	            // gives 0.
	            progress.setProgress((int)(100.0f * Math.min(Math.max(0.0f, value), 1.0f)));
            } else if (keyPath.equals("state")) {
                if (latestDocument.state() == 4) {
                    this.progress.setVisibility(View.INVISIBLE);
                    label.setVisibility(View.VISIBLE);
                    label.setText(unpackingLabelText());
                } else if ((latestDocument.state() == 5) && (!documentGarbageCollecting)) {
                    GarbageCollector.sharedGarbageCollector().gc(latestDocument);
                    documentGarbageCollecting = true;
                } else if ((latestDocument.state() == 5) || (latestDocument.state() == 0)) {
                    documentGarbageCollecting = false;
                    if (latestDocument.state() == 5) {
                        openLatestDocumentDelayed();
                    } else {
                        label.setVisibility(View.GONE);
                        progress.setVisibility(View.GONE);
                        if (!NetworkReachability.isNetworkReachable()) {
                            retry();
                        } else {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }                   
                }
            }
        } else {
            // Changes from anything other than a Document are only logged.
            PPLog.Log("SVC: observeValueForKeyPath %s", keyPath);
        }
    }


    private void addObservers() {
        // Observe the latest document and wait for its data source to become ready
        if (!(latestDocument == null)) {
            latestDocument.addObserver(this, "downloadProgress", 0, null);
            latestDocument.addObserver(this, "state", 0, null);

        }
        // The data-source-ready notification is observed even when there is no document.
        NotificationCenter.addObserver(this, "dataSourceIsAvailable", PPCAtomFeedDocumentType.IssueDataSourceReadyNotification, null);
    }


    private void removeObservers() {
        if (!(latestDocument == null)) {
            latestDocument.removeObserver(this, "downloadProgress");
            latestDocument.removeObserver(this, "state");
        }
        NotificationCenter.removeObserver(this, PPCAtomFeedDocumentType.IssueDataSourceReadyNotification, null);
    }


	/**
	 * Opens after a delay; openLatestDocument then checks the state and falls back to retry.
	 */
	void dataSourceIsAvailable(Notification notification) {
        openLatestDocumentDelayed();
    }


    // Text for labels
    CharSequence loadingLabelText() {
        return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_checking_feed", "Checking for new content\u2026");
    }

    CharSequence offlineLabelText() {
        return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_offline", "This app requires a network connection for the first run. Please connect your device to the internet.");
    }

    CharSequence downloadingLabelText() {
        return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_downloading", "Downloading new content\u2026");
    }

    CharSequence unpackingLabelText() {
        return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_unpacking", "Unpacking\u2026");
    }

	CharSequence clearingLabelText() {
        return PPStringUtils.getLocalizedCharSequence("pugpig_label_loading_clearing", "Clearing content, please do not close the app\u2026");
    }


    public void onBackPressed() {
		// Pending delayed calls are cancelled so none runs after the activity finishes.
		Dispatch.cancelPreviousPerformRequest(this);
		finish();
    }


    private void networkChange() {
    	// Called by name from NetworkReachability each time the network changes.
    	retry();
    }


    private void startObservingNetwork() {
        // Registration waits until an application context exists; until then the flag stays false,
        // so a later call registers.
        if (!observingNetworkAvailability && (Application.context() != null)) {
            NetworkReachability.addObserver(this, "networkChange");
            observingNetworkAvailability = true;
        }
    }


    private void stopObservingNetwork() {
        if (observingNetworkAvailability) {
            NetworkReachability.removeObserver(this);
            observingNetworkAvailability = false;
        }
    }


}
