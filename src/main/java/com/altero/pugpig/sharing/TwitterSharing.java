package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a shortcut utility class to enable sharing a page of a PagedDocControl to Twitter.
 * It implements DocumentSharingDelegate hence it can be added to all the other sharing delegates using ShareManager
 * 
 * Default values for the Twitter sharing class are:
 * attachURL set to true
 * attachSnapshot set to true
 * 
 * Tweet format conforms to the following tokens:
 * %title% Article title, supports %title:n% shortcut to enable length limiting
 */
public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    private PagedDocControl pageControl;
    private String          tweetFormat;
    private boolean         attachURL;
    private boolean         attachSnapshot;
    private List<String>    resolvedPackages;

    public TwitterSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        tweetFormat = "%title%";
        attachURL = true;
        attachSnapshot = true;
    }
    
    /** 
     * Performs sharing pre-requisites check
     */
    public boolean canShare() {
        
        DocumentDataSource dataSource = pageControl.dataSource();
        
        if( dataSource instanceof DocumentExtendedDataSource && pageControl.pageNumber() < dataSource.numberOfPages() ) {
            // Only these clients are queried, in this order; apps that are not installed are
            // dropped.
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", "com.twitter.android", "com.levelup.touiteur", "com.twidroid", "com.handmark.tweetcaster");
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

            targetShareIntent.setType("text/plain");
            // This package is routed to its tweet activity so that its default share target is not
            // used.
            if( packageName.equals("com.twidroid")) {
                targetShareIntent.setClassName("com.twidroid", "com.twidroid.activity.SendTweet");
            }
            
            boolean allowAttachSnapshot = true;
            if( packageName.equals("com.twitter.android")) {
                // No snapshot for the official Twitter app on API levels 11 to 13
                switch( android.os.Build.VERSION.SDK_INT ) {
                case Build.VERSION_CODES.HONEYCOMB:
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                    allowAttachSnapshot = false;
                    break;
                default:
                    break;
                }
            }
            
            String text = tweetFormat;
            // Unlike the email subject, the title is used without whitespace normalisation.
            String title = getPageTitle(pageControl);
            text = stringReplaceWithSizeLimit(text, "title", title, 0);

            if( attachURL ) {
                String url = getExternalURL(pageControl);
                text = url.length() > 0 ? text + " - " + url : text; 
            }
            
            targetShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    
            if( allowAttachSnapshot && attachSnapshot ) {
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
     * Sets the string used as a tweet template.
     * Default tweet format String is "%title%"
     */
    public void setTweetFormat(String tweetFormat) {
        this.tweetFormat = tweetFormat;
    }
    
    /**
     * Returns the string used as a tweet template
     * @return The tweet string used as a tweet template
     * @see tweetFormat
     */
    public String tweetFormat() {
        return tweetFormat;
    }
    
    /**
     * Determines whether TwitterSharing should attach a page URL to the tweet.
     * Default value is true.
     */
    public void setAttachURL(boolean attachURL) {
        this.attachURL = attachURL;
    }
    
    /**
     * Returns whether TwitterSharing should attach a page URL to the tweet.
     * @return yes or no
     * @see attachURL
     */
    public boolean attachURL() {
        return attachURL;
    }

    /**
     * Determines whether TwitterSharing should attach the snapshot of the page.
     * Default value is true.
     */
    public void setAttachSnapshot(boolean attachSnapshot) {
        this.attachSnapshot = attachSnapshot;
    }
    
    /**
     * Determines whether TwitterSharing should attach the snapshot of the page.
     * @return yes or no
     */
    public boolean attachSnapshot() {
        return attachSnapshot;
    }
    

}
