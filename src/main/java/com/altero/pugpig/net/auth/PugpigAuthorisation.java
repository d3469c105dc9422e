package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * A publisher's own sign-in: the reader's account (user ID and password) grants access.
 */
public abstract class PugpigAuthorisation extends Authorisation {

    /**
     * Passed to loginWithSubscriberData; a null error is the only sign of success.
     */
    public interface PugpigAuthorisationLoginCompletionHandler {
        /** Called on the main thread with null on success, else the reason. */
        void run(AuthError error);
    }

    /** Signs in with the form values keyed by the provider's parameter names. */
    public abstract void loginWithSubscriberData(Dictionary data, PugpigAuthorisationLoginCompletionHandler handler);

    public abstract void logout();

    /** True while a signed-in account grants the subscription. */
    public abstract boolean hasPurchasedSubscription();
}
