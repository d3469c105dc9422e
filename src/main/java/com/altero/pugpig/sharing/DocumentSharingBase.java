package com.altero.pugpig.sharing;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.FileManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class wraps logic common across all Pugpig sharing classes
 * @brief Sharing classes base class
 */
class DocumentSharingBase {
    
    /**
     * Protected constructor to avoid direct instantiation of Base class
     */
    protected DocumentSharingBase() {
        
        
    }
    
    /**
     * Returns an array containing the package name of all applications
     * that will respond to the specified intent and mime type
     */
    protected static List<String> buildPackageList(String action, String mimeType, String ... packages) {
        List<String> resolvedPackages = new ArrayList<String>();
        
        // With no packages given, every app handling the action and type is listed; otherwise the
        // query is narrowed to each named package in turn, so the result follows the argument
        // order and skips packages that are not installed.
        if( packages.length == 0 ) {
            
            Intent targetShareIntent = new Intent(action);
            targetShareIntent.setType(mimeType);
            List<ResolveInfo> resolveInfos = Application.context().getPackageManager().queryIntentActivities(targetShareIntent, 0);
            if( resolveInfos != null ) {
                for(ResolveInfo resolveInfo : resolveInfos) {
                    // One app can expose several matching activities, so package names are
                    // de-duplicated to keep one intent per app.
                    if(!resolvedPackages.contains(resolveInfo.activityInfo.applicationInfo.packageName)) {
                        resolvedPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
                    }
                }
            }
            
        } else {
            
            for(String packageName : packages) {
                
                Intent targetShareIntent = new Intent(action);
                targetShareIntent.setPackage(packageName);
                targetShareIntent.setType(mimeType);
                List<ResolveInfo> resolveInfos = Application.context().getPackageManager().queryIntentActivities(targetShareIntent, 0);
                if( resolveInfos != null ) {
                    for(ResolveInfo resolveInfo : resolveInfos) {
                        if(!resolvedPackages.contains(resolveInfo.activityInfo.applicationInfo.packageName)) {
                            resolvedPackages.add(resolveInfo.activityInfo.applicationInfo.packageName);
                        }
                    }
                }
            }
            
        }
        
        return resolvedPackages;
    }

    /* Returns the image variant identifier necessary for the specified PagedDoc control
     * @param pageControl PagedDocControl identifying the page for which the snapshot is requested
     * @return A String key identifying the snapshot variant required
     */
    protected static String currentImageVariant(PagedDocControl pageControl) {
        // The orientation number is turned into a decimal string because the image store keys
        // snapshot variants by string.
        return String.format("%d", pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight())));
    }

    /**
     * Returns the URL associated with the page hosted by the specified PagedDoc control
     * @param pageControl PagedDocControl identifying active page
     * @return The URL associated with the page hosted by the specified PagedDoc control
     */
    protected static String getExternalURL(PagedDocControl pageControl) {
        
        String externalURLString;
        
        DocumentDataSource dataSource = pageControl.dataSource();
        // Data sources without extended page metadata yield an empty string rather than null, so
        // callers can always substitute the result into a template.
        if( !(dataSource instanceof DocumentExtendedDataSource) ) {
            externalURLString = "";            
        } else {
            URL externalURL = ((DocumentExtendedDataSource)dataSource).externalURLForPageNumber(pageControl.pageNumber());
            externalURLString = externalURL == null ? "" : externalURL.toString();
        }                

        return externalURLString;
    }

    /**
     * Returns the title associated with the page hosted by the specified PagedDoc control
     * @param pageControl PagedDocControl identifying active page
     * @return The title associated with the page hosted by the specified PagedDoc control
     */
    protected static String getPageTitle(PagedDocControl pageControl) {
        
        String pageTitle;
        DocumentDataSource dataSource = pageControl.dataSource();
        if( !(dataSource instanceof DocumentExtendedDataSource) ) {
            pageTitle = "";            
        } else {
            pageTitle = ((DocumentExtendedDataSource)dataSource).titleForPageNumber(pageControl.pageNumber());
            // A null title becomes an empty string so that template replacement never receives
            // null.
            pageTitle = pageTitle == null ? "" : pageTitle;
        }
        
        return pageTitle;
    }

    /**
     * Returns the summary associated with the page hosted by the specified PagedDoc control
     * @param pageControl PagedDocControl identifying active page
     * @return The summary associated with the page hosted by the specified PagedDoc control
     */
    protected static String getPageSummary(PagedDocControl pageControl) {
        
        String pageSummary;
        DocumentDataSource dataSource = pageControl.dataSource();
        if( !(dataSource instanceof DocumentExtendedDataSource) ) {
            pageSummary = "";
        } else {
            pageSummary = ((DocumentExtendedDataSource)dataSource).summaryForPageNumber(pageControl.pageNumber());
            // A null summary becomes an empty string, so "%summary%" is removed rather than
            // failing.
            pageSummary = pageSummary == null ? "" : pageSummary;
        }
        
        return pageSummary;
    }

    /**
     * The flag is separate from the Uri so that a failed snapshot (null Uri) is also cached and
     * not retried for every target app.
     */
    static private boolean hasCachedImageUri = false;
    static private Uri cachedImageUri = null;
    
    static void resetCachedImage() {
        hasCachedImageUri = false;
        cachedImageUri = null;
    }
    
    /**
     * Returns a Uri to a PNG snapshot of the page hosted by the specified PagedDoc control.
     * The result is cached until resetCachedImage() is called.
     * @param pageControl PagedDocControl identifying active page
     * @return A Uri to the page snapshot, or null if none could be written
     */
    protected static Uri getPageSnapshotUri(PagedDocControl pageControl) {
        
        // Every intent built during one share reuses a single snapshot file; ShareManager.share()
        // clears the cache first so that each share takes a fresh snapshot.
        if( hasCachedImageUri ) {
            return cachedImageUri;
        }
        hasCachedImageUri = true;
        
        Uri imageUri = null;
        int pageOrientation = pageControl.orientationForSize(new Size(pageControl.getWidth(), pageControl.getHeight()));
        if( pageControl.paneManager().hasSnapshotsForPageNumber(pageControl.pageNumber(), pageOrientation) ) {
            
            Bitmap bitmapImage = pageControl.imageStore().imageForPageNumber(pageControl.pageNumber(), currentImageVariant(pageControl));
            
            String sharingPath = FileSharingProvider.getSharedFilePath();
            if( sharingPath != null ) {
                // The old file is removed before writing so that a failed write cannot leave the
                // previous page's image behind.
                FileManager.removeItemAtPath(sharingPath);
                if( BitmapUtils.writeToFile(bitmapImage, sharingPath, Bitmap.CompressFormat.PNG, 100) ) {
                    // The cached Uri is set only when the write succeeds; on failure it stays null
                    // and the method keeps returning null until reset.
                    imageUri = cachedImageUri = FileSharingProvider.getSharedFileUri();
                }
            }
            
        }
        
        return imageUri;
    }
    
    /**
     * Returns the result of replacing the %<target>% or %<target>:<sizeLimit>% patterns
     * with the specified text string
     * @param source Original string containing the patterns for which the replacement will be performed
     * @param target Token identifying the pattern to be replaced
     * @param replacement Substitute string
     * @param defaultSizeLimit If >0 limits the size of all replacements (unless replaced with another size limit)
     */
    protected static String stringReplaceWithSizeLimit(String source, String target, String replacement, int defaultSizeLimit) {
        StringBuffer result = new StringBuffer();
        
        // Matches %target% or %target:n% with up to five digits; "%title:%" also matches and takes
        // the default limit. The target is not quoted, so regex metacharacters in it act as regex.
        Pattern srcPattern = Pattern.compile("%" + target + "(:\\d{0,5}+)?%");
        Matcher srcMatcher = srcPattern.matcher(source);
        
        while( srcMatcher.find() ) {
            int clipLength = -1;
            String len = srcMatcher.group(1);
            // Group 1 includes the colon, so a length above 1 means at least one digit follows it.
            if( len != null && len.length() > 1) {
                try {
                    clipLength = Integer.parseInt(len.substring(1));
                } catch (NumberFormatException nfe) {
                }
            }
            
            // An explicit limit wins over the default. For example, with default 1024,
            // "%summary:50%" clips to 50 and "%summary%" clips to 1024. A default of 0 means no
            // limit.
            clipLength = (clipLength == -1 && defaultSizeLimit > 0) ? defaultSizeLimit : clipLength;            

            String clippedReplacement = replacement;
            if( clipLength != -1 ) {

                // Limit predefined to replacement length
                int replacementClipLength = clipLength > clippedReplacement.length() ? clippedReplacement.length() : clipLength; 
                
                // Select substring
                clippedReplacement = clippedReplacement.substring(0, replacementClipLength);
            }

            // Replace
            srcMatcher.appendReplacement(result, Matcher.quoteReplacement(clippedReplacement));
        }

        srcMatcher.appendTail(result);

        return result.toString();
    }

}
