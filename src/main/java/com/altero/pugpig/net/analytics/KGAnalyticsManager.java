package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPAnalyticsManager;

/**
 * The screens' entry to analytics; it hands everything to PPAnalyticsManager, which holds the
 * configured services and the user's opt-out.
 */
public class KGAnalyticsManager {

    /**
     * Created lazily. The synchronized getter guarantees one instance across threads. It holds no
     * state: every call fetches PPAnalyticsManager's shared instance anew.
     */
    private static KGAnalyticsManager sharedInstance;

    public static synchronized KGAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new KGAnalyticsManager();
        }
        return sharedInstance;
    }

    public void trackViewWillAppear(ViewController vc) {
        PPAnalyticsManager.sharedInstance().trackViewWillAppear(vc);
    }

    public void trackViewWillDisappear(ViewController vc) {
        PPAnalyticsManager.sharedInstance().trackViewWillDisappear(vc);
    }

    public void trackTableOfContentsItemClicked() {
        PPAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
    }

    public void trackPreviewOpen(Document doc) {
        PPAnalyticsManager.sharedInstance().trackPreviewOpen(doc);
    }

    public void trackDocumentOpen(Document doc) {
        PPAnalyticsManager.sharedInstance().trackDocumentOpen(doc);
    }

    /** False once the user has opted out. */
    public boolean isEnabled() {
        return PPAnalyticsManager.sharedInstance().isEnabled();
    }
}
