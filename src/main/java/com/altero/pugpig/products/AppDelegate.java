package com.altero.pugpig.products;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.PPCAtomFeedDocumentType;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's navigator: it keeps the active feed, refreshes the editions from it, opens the
 * screens the others ask for, keeps the picker's position and resets the app.
 */
public class AppDelegate implements ApplicationDelegate {

    /**
     * Preference key for the feed URL the user picked. Reset removes it, along with the night mode
     * and font size keys.
     */
    static final String kActiveEndpointKey = "AppDelegateActiveEndpoint";

    public TextView refreshedAgoLabel;

    private boolean loading;
    private boolean resetting;
    private Date lastRefreshDate;
    private Scrapbook scrapbook;
    private Dictionary docPickerPosition;
    private int docPickerFilterIndex;
    private WeakReference<PPDocumentPickerFilterManager> filledFilterManager;
    private Document browserDocument;
    private WeakReference<BrowserViewController> documentBrowser;

    public AppDelegate() {
        // Content font rewrites apply to every document page served from then on.
        PPTheme.currentTheme().registerContentFonts();
        // Continuous publishing reads its feed with the type that tells the start screen when
        // the newest issue's pages are ready.
        if (PPConfig.sharedConfig().continuousPublishing()) {
            PPCAtomFeedDocumentType.register();
        }
        // The store and sign-in providers, the analytics and the garbage collector start with the app.
        PPPurchasesManager.sharedManager();
        PPAnalyticsManager.sharedInstance();
        GarbageCollector.sharedGarbageCollector();
        // Downloads the app was stopped in go on, once the existing editions are loaded.
        DocumentManager.sharedManager().resumeDownloads();
    }

    // ----- Feed endpoint -----

    /**
     * The feed URL the user chose, or the only feed of the config when there is just one.
     */
    public Object activeEndpoint() {
        // The single-feed fallback is never written back, so it applies only while nothing was
        // picked. With no preference and zero or several feeds the result is null, and refreshes
        // then do nothing.
        String endpoint = Application.preferences().getString(kActiveEndpointKey, null);
        ArrayList feeds = PPConfig.sharedConfig().endpoints();
        if (endpoint == null && feeds != null && feeds.size() == 1) {
            endpoint = (String) ((Dictionary) feeds.get(0)).objectForKey("URL");
        }
        return endpoint;
    }

    public void pickEndpoint() {
        startActivity(FeedPickerViewController.class, 0);
    }

    public void resetActiveEndpoint(String url) {
        // Switching to another feed drops every edition of the old one; picking the same URL again
        // keeps them.
        if (!url.equals(activeEndpoint())) {
            DocumentManager.sharedManager().removeAllDocuments();
        }
        Application.preferences().edit().putString(kActiveEndpointKey, url).apply();
        // Read before showStart, so the feed picker is still known after the start screen is asked
        // for.
        Activity feedPicker = Application.topActivity();
        showStart();
        // Like the start screen, the feed picker leaves the stack once the feed is chosen.
        if (feedPicker instanceof FeedPickerViewController) {
            feedPicker.finish();
        }
    }

    // ----- Refreshing the editions -----

    public boolean isLoading() {
        return loading;
    }

    public void refreshDocuments() {
        // The start screen downloads the newest edition itself, and the picker offers the others.
        refreshDocumentsAndDownload(false);
    }

    public void refreshDocumentsAndDownload(boolean download) {
        Object endpoint = activeEndpoint();
        // Only one refresh runs at a time, shared with updateCurrentDocument. A call made while
        // loading is dropped, not queued.
        if (loading || endpoint == null) {
            return;
        }
        loading = true;
        PromoSlotsManager.load();
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(URLUtils.URLWithString((String) endpoint), download, new RunnableWith<Integer>() {
            public void run(Integer newDocuments) {
                loading = false;
                lastRefreshDate = new Date();
                updateRefreshedAgoLabel();
                // The top screen is looked up once the feed has loaded, not when the refresh
                // started.
                ViewController top = Application.topViewController();
                // A start screen that is finishing has handed over to the picker already.
                if (top instanceof StartViewController && !((Activity) top).isFinishing()) {
                    ((StartViewController) top).refreshDocumentPicker();
                } else if (top instanceof DocumentPickerViewController) {
                    ((DocumentPickerViewController) top).refreshDocumentPicker();
                }
            }
        });
    }

    public void updateRefreshedAgoLabel() {
        // Nothing is shown before the first refresh, or after a reset has cleared the date.
        if (refreshedAgoLabel != null && lastRefreshDate != null) {
            CharSequence ago = DateUtils.getRelativeTimeSpanString(lastRefreshDate.getTime());
            // The relative span fills the placeholder, e.g. "Updated 5 minutes ago".
            refreshedAgoLabel.setText(String.format(PPStringUtils.getLocalizedString("pugpig_label_refreshed_ago", "Updated %s"), ago));
        }
    }

    /**
     * Refreshes the feed and downloads the edition being read when the feed has a newer version.
     */
    public boolean updateCurrentDocument() {
        // Captured before the feed loads, so the download is for the edition being read when the
        // call was made.
        final Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        Object endpoint = activeEndpoint();
        if (loading || endpoint == null) {
            return false;
        }
        loading = true;
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(URLUtils.URLWithString((String) endpoint), false, new RunnableWith<Integer>() {
            public void run(Integer newDocuments) {
                loading = false;
                lastRefreshDate = new Date();
                updateRefreshedAgoLabel();
                if (document != null && document.state() == 1) {
                    document.authoriseAndDownload();
                }
            }
        });
        return true;
    }

    // ----- Navigation -----

    public void openDocument(final Document document) {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
        if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
            // A one-page edition is shown in the in-app browser, not in the reader: in one browser
            // while that is on its way or shown, however often the edition's state 5 is announced.
            BrowserViewController shown = documentBrowser != null ? documentBrowser.get() : null;
            if (document == browserDocument && (documentBrowser == null || shown != null && !shown.isFinishing())) {
                return;
            }
            // Cleared until the browser has loaded, so a null reference in the check above means a
            // browser is on its way.
            browserDocument = document;
            documentBrowser = null;
            final URL page = document.dataSource().urlForPageNumber(0);
            ViewLauncher browser = ViewLauncher.launcherForClass(BrowserViewController.class);
            browser.onLoad(new RunnableWith<BrowserViewController>() {
                public void run(BrowserViewController controller) {
                    documentBrowser = new WeakReference<BrowserViewController>(controller);
                    controller.loadURL(page);
                }
            });
            present(browser);
            return;
        }
        ViewController top = Application.topViewController();
        // A scrapbook view is a reader too, but it shows the scrapbook, so an edition opens in a
        // new reader above it.
        if (top instanceof DocumentViewController && !(top instanceof ScrapbookingViewController)) {
            ((DocumentViewController) top).openDocument(document);
            return;
        }
        ViewLauncher launcher = ViewLauncher.launcherForClass(DocumentViewController.class);
        launcher.onLoad(new RunnableWith<DocumentViewController>() {
            public void run(DocumentViewController controller) {
                controller.openDocument(document);
            }
        });
        present(launcher);
    }

    public boolean returnToDocumentPicker() {
        // In continuous publishing the reader is the main screen.
        startActivity(PPConfig.sharedConfig().continuousPublishing() ? DocumentViewController.class : DocumentPickerViewController.class,
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return true;
    }

    public Scrapbook scrapbook() {
        // Created once, on first use; stays null while scrapbooking is off and none exists.
        if (scrapbook == null && PPConfig.sharedConfig().enableScrapbooking()) {
            scrapbook = new Scrapbook();
        }
        return scrapbook;
    }

    public boolean openScrapbook() {
        final Scrapbook book = scrapbook();
        if (book == null) {
            return false;
        }
        ViewLauncher launcher = ViewLauncher.launcherForClass(ScrapbookingViewController.class);
        launcher.onInit(new RunnableWith<ScrapbookingViewController>() {
            public void run(ScrapbookingViewController controller) {
                controller.setCurrentScrapbook(book);
            }
        });
        present(launcher);
        return true;
    }

    public boolean showSettings() {
        startActivity(SettingsViewController.class, 0);
        return true;
    }

    public boolean showAccount() {
        startActivity(AccountViewController.class, 0);
        return true;
    }

    /**
     * Opens the account page of the sign-in provider at index in the purchases manager.
     */
    public void showAccount(int index) {
        Intent intent = new Intent(context(), AccountViewController.class);
        // The index counts in the purchases manager's pugpigAuths list, as showAccountForProvider
        // passes it.
        intent.putExtra("MENU_OPTION_INDEX", index);
        startActivity(intent);
    }

    /**
     * Opens the account page of the sign-in provider whose config name is given (percent-encoded,
     * as a link's query), or the account list.
     */
    public void showAccountForProvider(String provider) {
        ArrayList<PPPugpigAuthorisation> providers = PPPurchasesManager.sharedManager().pugpigAuths;
        // A null provider, or one matching no name, falls back to the account list. Example:
        // "Print%20Edition" matches a provider named "Print Edition".
        for (int i = 0; provider != null && i < providers.size(); i++) {
            if (Uri.decode(provider).equals(providers.get(i).name())) {
                showAccount(i);
                return;
            }
        }
        showAccount();
    }

    // ----- Picker state -----

    public void addFiltersToManager(PPDocumentPickerFilterManager manager) {
        // Each manager is filled only once. The weak reference does not keep a discarded manager
        // alive, and a new manager is filled again.
        if (filledFilterManager != null && filledFilterManager.get() == manager) {
            return;
        }
        filledFilterManager = new WeakReference<PPDocumentPickerFilterManager>(manager);
        // Filters go in a fixed order: all, downloaded, then one per configured group.
        manager.addFilter(new PPAllDocumentFilter());
        manager.addFilter(new PPDownloadedDocumentFilter());
        ArrayList<Dictionary> groups = PPConfig.sharedConfig().filterProviders();
        for (int i = 0; groups != null && i < groups.size(); i++) {
            manager.addFilter(new PPGroupedDocumentFilter(groups.get(i)));
        }
    }

    public Dictionary docPickerPosition() {
        return docPickerPosition;
    }

    public void setDocPickerPosition(Dictionary position) {
        docPickerPosition = position;
    }

    public int docPickerFilterIndex() {
        return docPickerFilterIndex;
    }

    public void setDocPickerFilterIndex(int index) {
        docPickerFilterIndex = index;
    }

    // ----- Reset -----

    public boolean isResetting() {
        return resetting;
    }

    /**
     * Shows the start screen, which says that content is being cleared, clears the editions, the
     * scrapbook, the chosen feed and the reading settings, then lets the start screen load again.
     */
    void reset() {
        // Set before showStart so that finishIfStartScreen leaves the start screen open while
        // content is cleared.
        resetting = true;
        showStart();
        // clearContent is called by its name, so renaming the method means changing this string
        // too.
        Dispatch.performSelectorAfterDelay(this, "clearContent", null, 0.5);
    }

    private void clearContent() {
        DocumentManager.sharedManager().removeAllDocuments();
        if (scrapbook != null) {
            // Removing index 0 until the scrapbook is empty also rewrites its file on every
            // removal.
            while (scrapbook.dataSource().numberOfPages() > 0) {
                scrapbook.removePageAtIndex(0);
            }
        }
        Application.preferences().edit().remove(kActiveEndpointKey).remove("KGNightMode").remove("fontSize").apply();
        docPickerPosition = null;
        docPickerFilterIndex = 0;
        lastRefreshDate = null;
        // From here on, the start screen is finished again when another screen opens.
        resetting = false;
    }

    // ----- Helpers -----

    private void showStart() {
        startActivity(StartViewController.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private void present(ViewLauncher launcher) {
        ViewController top = Application.topViewController();
        top.presentViewController(launcher);
        finishIfStartScreen(top);
    }

    private void startActivity(Class<?> cls, int flags) {
        Intent intent = new Intent(context(), cls);
        intent.addFlags(flags);
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        Activity top = Application.topActivity();
        // With no activity on top, the application context starts the screen, and Android then
        // requires NEW_TASK.
        if (top == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Application.context().startActivity(intent);
        } else {
            top.startActivity(intent);
            finishIfStartScreen(top);
        }
    }

    /**
     * The start screen leaves the stack once another screen opens, so that Back does not run the
     * splash again.
     */
    private void finishIfStartScreen(Object top) {
        // During a reset the start screen stays open to show that content is being cleared.
        if (top instanceof StartViewController && !resetting) {
            ((Activity) top).finish();
        }
    }

    private Context context() {
        Activity top = Application.topActivity();
        // The top activity is preferred; the application context serves when none is on screen.
        return top != null ? top : Application.context();
    }
}
