/*
 * Contract for a paged document view that other code can observe. It takes a DocumentDataSource, a
 * pane manager and an image store, and is navigated by page and pane number. Callers adjust it
 * through font size, full-page mode, body classes, and switches for scrolling, interaction and
 * snapshotting. savePosition and restorePosition form a pair whose saved position is an opaque
 * Object, and destroy and releaseMemory end or trim its lifetime.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable
{
	void stopSnapshotting();
	void startSnapshotting();
	void addBodyClass(String classname);
	void removeBodyClass(String classname);
    int getWidth();
    int getHeight();
    ImageView coverView();
	public void unregisterLoadEvent();
	/**
	 * Callers should treat the returned object as opaque and only pass it back to restorePosition.
	 */
	public Object savePosition();
	public void restorePosition(Object position);
	void setImageViewingEnabled(boolean enabled);
	void setUserInteractionEnabled(boolean enabled);
	void setFullPageMode(boolean fullPageMode);
	void setFullPageMode(boolean fullPageMode, boolean forceReload);
	void setShowAllPanes(boolean showAllPanes);
	boolean isFullPageMode();
	int pageNumber();
	void setPageNumber(int pageNumber);
	void setPageNumber(int pageNumber, boolean forceReload);
	float fractionalPageNumber();
	float fractionalPaneNumber();
	float thumbPageNumber();
	int numberOfPanes();
	int numberOfPages();
	int paneNumber();
	float fontSize();
    void setFontSize(float fontSize);
	void setDataSource(DocumentDataSource dataSource);
	DocumentDataSource dataSource();
	Dictionary customDataDictionary();
	void setCustomDataDictionary(Dictionary dataDictionary);
	void setPageSeparation(EdgeInsets value);
    void setDelegate(PPPagedDocControlDelegate delegate);
	void layoutSubviews();
    void initFontSizeFromUserDefaults();
	void setPaneManager(DocumentPaneManagement paneManager);
	DocumentPaneManagement paneManager();
	void setImageStore(DocumentImageStore imageStore);
	void setThumbnailPositionWithTop(float cellTop, float cellBottom);
	void setPaywall(PaywallView paywallView);
	void setScrollEnabled(boolean value);
	void setShowReflection(boolean showReflection);
	void destroy();
	PagedDocControlEx innerPagedDocControlEx();
	void setMonitorPageUpdates(boolean monitor);
	void releaseMemory();
}
