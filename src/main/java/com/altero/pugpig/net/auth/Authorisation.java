package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

/**
 * A source of access to documents that require authorisation: the store (single editions,
 * subscriptions) or a publisher's sign-in. Registered with DocumentManager.addAuthorisation; a
 * document is downloaded only when one of the registered providers grants it.
 */
public abstract class Authorisation {

    public enum ChangeType { purchase, subscribe, login, logout }

    /** Posted on every change of grant; userInfo keys "type" (ChangeType), "identifier", "extra". */
    static final String KGAuthChangeNotification = "KGAuthChangeNotification";

    /** Whether the document is granted now, without asking the store or a server. */
    public abstract boolean hasAuthorisationForDocument(Document doc);

    /** Asks for access to the document; done gets the answer on the main thread. */
    public abstract void authoriseDocument(Document doc, RunnableWith<Boolean> done);

    /**
     * "type" is always set. "identifier" and "extra" are left out when null, so observers must
     * allow for them being absent. The sender is this provider.
     */
    protected void postChange(ChangeType type, String identifier, Object extra) {
        Dictionary userInfo = new Dictionary();
        userInfo.setObject(type, "type");
        if (identifier != null) {
            userInfo.setObject(identifier, "identifier");
        }
        if (extra != null) {
            userInfo.setObject(extra, "extra");
        }
        NotificationCenter.postNotification(KGAuthChangeNotification, this, userInfo);
    }
}
