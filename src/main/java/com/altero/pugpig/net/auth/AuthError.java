package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.PPStringUtils;

/**
 * Why a sign-in failed. Codes: -1 unknown (the message, if any, is the service's detail),
 * -2 network failure, -4 subscription expired, -7 sign-in refused (credentials), -9 no internet.
 */
public class AuthError extends Exception {

    /**
     * Codes not listed here (for example -3) get null from getLocalizedMessage, like -1.
     */
    static final int UNKNOWN = -1;
    static final int NETWORK_FAILURE = -2;
    static final int SUBSCRIPTION_EXPIRED = -4;
    static final int SIGN_IN = -7;
    static final int NO_INTERNET = -9;

    private final int _code;

    public AuthError(int code, String message) {
        super(message);
        _code = code;
    }

    public int code() {
        return _code;
    }

    /** The detail given, else the text the settings pages show for the code (null for -1). */
    @Override
    public String getLocalizedMessage() {
        // A message given at construction always wins. Pass null to get the localized text for the
        // code instead.
        if (getMessage() != null) {
            return getMessage();
        }
        switch (_code) {
            case SIGN_IN:
                return PPStringUtils.getLocalizedString("pugpig_autherror_signin", "There is problem with your credentials.");
            case NETWORK_FAILURE:
                return PPStringUtils.getLocalizedString("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
            case SUBSCRIPTION_EXPIRED:
                return PPStringUtils.getLocalizedString("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
            case NO_INTERNET:
                return PPStringUtils.getLocalizedString("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
            default:
                return null;
        }
    }
}
