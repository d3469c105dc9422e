/*
 * Single callback through which a content view receives a page URL from table-of-contents code.
 */
package com.altero.pugpig.ui;

import java.net.URL;

public interface PPContentViewTableOfContentsInterface {

    public void contentsSelectionPageURL(URL pageURL);
}
