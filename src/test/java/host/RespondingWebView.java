package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView renders nothing, runs no JavaScript and never reports a page as loaded.
 * The app waits for both: com.altero.pugpig.ui.WebView ignores links while a page is loading (it
 * loads until onPageFinished with the page's base URL) and stringByEvaluatingJavaScriptFromString
 * (used when body classes change on the page shown) waits for the script's answer, for ever here.
 * This shadow does what a browser does in the end: after loadDataWithBaseURL it reports the page
 * finished (on the main looper, with the base URL), and it answers every script at once with
 * "null", as a page does for a script whose last statement has no value. It keeps the scripts a
 * web view was given. Use it with {@code @Config(shadows = RespondingWebView.class)}.
 */
@Implements(WebView.class)
public class RespondingWebView extends ShadowWebView {

    @RealObject
    private WebView view;

    private final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calls the shadow's own evaluateJavascript first, so its bookkeeping still sees the
        // script.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        // The callback may be null. When given, it is answered before evaluateJavascript returns,
        // so a caller waiting for the answer never blocks.
        if (callback != null) {
            callback.onReceiveValue("null");
        }
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // Posted so that onPageFinished comes after loadDataWithBaseURL has returned, as in a
        // browser. It arrives only when the test runs the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Read when the post runs, so a client set just after the load still hears of it.
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageFinished(view, baseUrl);
            }
        });
    }

    /** The scripts the web view was given to run, oldest first. */
    public static List<String> scripts(WebView view) {
        // Only for a web view shadowed by this class; any other shadow fails the cast.
        return ((RespondingWebView) Shadow.extract(view)).scripts;
    }
}
