package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * FacebookSharing class is a shortcut utility class to enable sharing a page of a PagedDocControl to Facebook.
 * It implements DocumentSharingDelegate hence it can be added to all the other sharing delegates using ShareManager
 * 
 * Default values for the Facebook sharing class are:
 * attachURL set to false
 * attachSnapshot set to false
 */
public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    /**
     * attachURL and attachSnapshot default to false as Java field defaults; the page URL is sent
     * as the text only when attachURL is set.
     */
    private PagedDocControl pageControl;
    private boolean         attachURL;
    private boolean         attachSnapshot;
    private List<String>    resolvedPackages;
    
    public FacebookSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
    }
    
    /** 
     * Performs sharing pre-requisites check
     */
    public boolean canShare() {
        
        DocumentDataSource dataSource = pageControl.dataSource();
        
        if( dataSource instanceof DocumentExtendedDataSource && pageControl.pageNumber() < dataSource.numberOfPages() ) {
            // Only the listed packages are queried, in this order, and only those installed are
            // kept.
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.facebook.katana", "com.amazon.kindle.facebook", "com.twidroid");
        } else {
            resolvedPackages = null;
        }
        
        return ( resolvedPackages == null || resolvedPackages.size() <= 0 ) ? false : true;
    }
    
    @Override
    public List<Intent> getIntents() {
        
        List<Intent> shareList = new ArrayList<Intent>();
        for(String packageName : resolvedPackages) {
            Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
            targetShareIntent.setPackage(packageName);
            
            // This package is routed to a specific activity so that its Facebook plugin handles
            // the post instead of its default share target.
            if( packageName.equals("com.twidroid")) {
                targetShareIntent.setClassName("com.twidroid", "com.twidroid.activity.PluginShareFacebook");
            }

            targetShareIntent.setType("text/plain");
            
            // The post text is the page URL alone, which is empty when the data source has none
            // or attachURL is not set.
            String text = attachURL ? getExternalURL(pageControl) : "";
            targetShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    
            if( attachSnapshot ) {
                Uri imageUri = getPageSnapshotUri(pageControl);
                if( imageUri != null ) {
                    targetShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri); 
                    targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }            
            
            shareList.add(targetShareIntent);
            
        }
        
        return shareList;
    }

    /**
     * Determines whether FacebookSharing should attach a page URL to the post.
     * @param attachURL yes or no
     * Default value is false.
     */
    public void setAttachURL(boolean attachURL) {
        this.attachURL = attachURL;
    }
    
    /**
     * Returns whether FacebookSharing should attach a page URL to the post.
     * @return yes or no
     */
    public boolean attachURL() {
        return attachURL;
    }

    /**
     * Determines whether FacebookSharing should attach the snapshot of the page.
     * @param attachSnapshot yes or no
     * Default value is false.
     */
    public void setAttachSnapshot(boolean attachSnapshot) {
        this.attachSnapshot = attachSnapshot;
    }
    
    /**
     * Determines whether FacebookSharing should attach the snapshot of the page.
     * @return yes or no
     */
    public boolean attachSnapshot() {
        return attachSnapshot;
    }
    
}
