package com.altero.pugpig.ui;

import com.altero.pugpig.net.URLRequest;

/**
 * Told by a WebView about navigation from its page and the end of a load.
 */
public interface WebViewDelegate {

    /** A link or command from the page; the result is not used. navigationType is 0. */
    boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType);

    void webViewDidFinishLoad(WebView webView);

    /**
     * Reports a load that ended in failure, with its cause.
     */
    void webViewDidFailLoadWithError(WebView webView, Exception error);
}
