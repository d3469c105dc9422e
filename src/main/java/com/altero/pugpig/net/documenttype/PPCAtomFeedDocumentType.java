package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.NotificationCenter;

/**
 * The Atom feed type for continuous publishing: registering it replaces the plain Atom feed type.
 * Whenever a download makes an issue's data source ready it posts
 * IssueDataSourceReadyNotification (object = the Document), so that the start screen can open the
 * latest issue at once.
 */
public class PPCAtomFeedDocumentType extends AtomFeedDocumentType {

    public static String IssueDataSourceReadyNotification = "PPCIssueDataSourceReadyNotification";

    public static void register() {
        DocumentTypeManager.sharedManager().registerType(new PPCAtomFeedDocumentType());
    }

    protected PPCAtomFeedDocumentType() {
    }

    @Override
    public void dataSourceDidBecomeReady(Document doc) {
        // Posted every time a data source becomes ready, not only for the first download.
        // Observers must tolerate repeats.
        NotificationCenter.postNotification(IssueDataSourceReadyNotification, doc);
    }
}
