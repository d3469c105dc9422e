package com.altero.pugpig.jsbridge;

import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.PPLog;

import java.net.URL;

/**
 * Receives the page commands that the content view controllers do not handle themselves; they
 * are logged and otherwise ignored.
 */
public class JavascriptBridge {

    private static JavascriptBridge sharedBridge;

    /**
     * Synchronized so that callers on different threads all get the one instance made on first
     * use.
     */
    public static synchronized JavascriptBridge sharedBridge() {
        if (sharedBridge == null) {
            sharedBridge = new JavascriptBridge();
        }
        return sharedBridge;
    }

    public void didExecuteCommand(PagedDocControl docControl, URL url) {
        PPLog.Log("JavascriptBridge: unhandled command %s", url);
    }
}
