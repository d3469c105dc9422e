/*
 * Contract for a table-of-contents component: initWithContentView binds it to a content view, and
 * it then exposes its view and width, holds a DocumentExtendedDataSource, and is told the current
 * page URL through updateContentsSelection.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;

public interface PPAbstractTableOfContentsProvider {

	public View tableOfContentsView();
	public DocumentExtendedDataSource dataSource();
	public void setDataSource(DocumentExtendedDataSource dataSource);
	public PPContentViewTableOfContentsInterface contentView();
	public float tableOfContentsWidth();
	public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);
	public void  updateContentsSelection(URL pageURL);
}
