/*
 * Shows http and https pages in a full-size web view inside a standard view controller, where the
 * back button steps through the page history before closing the controller.
 */
package com.altero.pugpig.ui;

import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.StandardViewController;

import java.net.URL;

/**
 * In-app browser for http and https links, such as a promo's link.
 */
public class BrowserViewController extends StandardViewController {

    private android.webkit.WebView webView;

    /**
     * Compared without case; null gives false.
     */
    public static boolean isSupportedScheme(String protocol) {
        return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        webView = new android.webkit.WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this web view.
        webView.setWebViewClient(new WebViewClient());
        view().addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only valid after viewDidLoad, which creates the web view.
     */
    public void loadURL(URL url) {
        webView.loadUrl(url.toString());
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            dismissViewController();
        }
    }
}
