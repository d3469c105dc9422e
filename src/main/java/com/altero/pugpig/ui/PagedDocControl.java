package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Observable;

import java.net.URL;

/**
 * A document shown page by page in web views. This class holds the position (page, pane and
 * their fractional values while scrolling, all observable), the data source, pane manager, image
 * store and delegate, and answers the links and commands of its pages; PagedDocControlEx does the
 * paging. The fields are read directly by the controls built on it.
 */
public abstract class PagedDocControl extends ViewGroup implements Observable, WebViewDelegate {

    /** The web view of the current page (null while there is none). */
    public WebView mainWebView;
    /** The current page's view, the same as mainWebView. */
    protected View currentPageView;
    /** The view the pages scroll in. */
    protected View scrollView;

    protected DocumentDataSource dataSource;
    protected int numberOfPages;
    /** -1 while there are no pages. */
    protected int pageNumber = -1;
    protected int paneNumber = -1;
    protected float fractionalPageNumber;
    protected float fractionalPaneNumber;

    protected DocumentPaneManagement paneManager;
    protected DocumentImageStore imageStore;
    protected PagedDocControlDelegate delegate;
    protected float fontSize = 1;
    protected boolean imageViewingEnabled;
    protected boolean userInteractionEnabled = true;

    private final Observable.ObservationManager observers = new Observable.ObservationManager(this);

    public PagedDocControl(Context context) {
        super(context);
    }

    public PagedDocControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public int numberOfPages() {
        return numberOfPages;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public int paneNumber() {
        return paneNumber;
    }

    public float fractionalPageNumber() {
        return fractionalPageNumber;
    }

    public float fractionalPaneNumber() {
        return fractionalPaneNumber;
    }

    public DocumentPaneManagement paneManager() {
        return paneManager;
    }

    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public float fontSize() {
        return fontSize;
    }

    /** 1 for landscape, 2 for portrait. */
    public int orientationForSize(Size size) {
        // Shared with PPViewUtils, so every control decides orientation the same way.
        return PPViewUtils.orientationForSize(size);
    }

    public void setDelegate(PagedDocControlDelegate delegate) {
        this.delegate = delegate;
    }

    public void setPageNumber(int pageNumber) {
        setPageNumber(pageNumber, false);
    }

    /** Goes to the first pane of the page, scrolling there when animated. */
    public abstract void setPageNumber(int pageNumber, boolean animated);

    public abstract int numberOfPanes();

    /**
     * Runs the script in the page's web view once the page has loaded, or now if it has. Does
     * nothing when the page is not held in a web view.
     */
    public abstract void runScriptOnPageNumber(String script, int pageNumber);

    /** Runs the script in the current page without waiting for a result. */
    public void stringByEvaluatingScript(String script) {
        // Does nothing without a current web view or a script. Any result is dropped.
        if (mainWebView != null && script != null) {
            mainWebView.evaluateJavaScriptFromString(script, null);
        }
    }

    /** Commands go to the delegate; links to a page of the document go to that page, others to the delegate or out of the app. */
    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        // Always returns false below: the web view never navigates on its own, and every URL is
        // handled here.
        URL url = request != null ? request.URL() : null;
        if (url == null) {
            return false;
        }
        if ("pugpig".equals(url.getProtocol())) {
            boolean imageClick = "onImageClick".equals(url.getHost());
            // Image-click commands are forwarded only while image viewing is enabled. Other
            // commands go to the delegate whenever there is one.
            if (delegate != null && (imageViewingEnabled || !imageClick)) {
                delegate.documentDidExecuteCommand(this, url);
            }
            return false;
        }
        // A URL the data source maps to a page stays inside this document.
        int page = dataSource != null ? dataSource.pageNumberForURL(url) : -1;
        if (page >= 0) {
            setPageNumber(page, true);
            if (url.getRef() != null) {
                // The fragment is applied after the page loads. JSONObject.quote turns it into a
                // JavaScript string literal, e.g. a"b becomes "a\"b".
                runScriptOnPageNumber("location.hash=" + org.json.JSONObject.quote(url.getRef()) + ";", page);
            }
        } else if (delegate == null || !delegate.documentDidClickLink(this, url)) {
            // When the delegate is absent or returns false, the link is opened outside the app.
            Application.openURL(url);
        }
        return false;
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
