package com.altero.pugpig.ui;

import java.net.URL;

/**
 * Told by a paged document control about links and commands from its pages.
 */
public interface PagedDocControlDelegate {

    /** A link to something other than a page of the document; false lets the control open it outside the app. */
    boolean documentDidClickLink(PagedDocControl control, URL url);

    /** A pugpig: command from a page. */
    void documentDidExecuteCommand(PagedDocControl control, URL url);
}
