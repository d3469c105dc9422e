package com.altero.pugpig.net;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

/**
 * Provides several utility methods to interact with Document and DocumentManager objects
 */
public class PPDocumentUtils {
    
    /* Public methods */
    
    /**
     * Checks whether download fails for a document
     * 
     * @param document document to check
     * 
     * @return  YES if download has failed and NO otherwise
     */
    public static boolean downloadFailed(Document document) {
        // A null document counts as a failed download.
        return (document == null || document.downloadFailed());
    }
    
    /**
     * Sets data source cache for a document 
     * 
     * @param document document to set data source cache for
     * @param dataSource data source
     */
    public static void setDataSourceCache(Document document, DocumentDataSource dataSource) {
        document.setDataSourceCache(dataSource);
    }
    
    /**
     * Sets whether a document requires authorisation
     * 
     * @param document document to set
     * @param requiresAuthorisation set to YES if authorisation is required
     */
    public static void setRequiresAuthorisation(Document document, boolean requiresAuthorisation) {
        document.setRequiresAuthorisation(requiresAuthorisation);
    }
    
    /**
     * Checks whether a document has a sample link of its own source type
     * 
     * @param document document to check
     *
     * @return YES if a matching sample link exists and NO otherwise
     */
    public static boolean hasPreview(Document document) {
        // Returns true only when a link has the OPDS sample rel and a type equal to the document's
        // source type; both comparisons ignore case.
        if (document != null) {
            for (Object obj : document.links()) {
                Dictionary attrs = (Dictionary) obj;
                if (attrs != null) {
                    if ("http://opds-spec.org/acquisition/sample".equalsIgnoreCase((String)attrs.objectForKey("rel"))) {
                        if (document.sourceType().equalsIgnoreCase((String)attrs.objectForKey("type"))) {
                            return true; 
                        }
                    }
                }
            }
        }
    
        return false;
    }
    
    /**
     * Buys and authorises access for a document
     * 
     * @param document document to authorise and buy
     */
    public static void buyDocument(Document document) {
        if (document != null) {
            PPAnalyticsManager.sharedInstance().trackBuyAction(document);
            
            int state = document.state();
            // A document already in state 5 is only authorised, not downloaded again; its state is
            // 1 while authorisation runs and is restored to the saved value in the callback,
            // whatever the result.
            if (state == 5) {
                // Only authorise, then restore the previous state
                document.setState(1);
                document.authoriseWithClass(null , new RunnableWith<Boolean>() {
                    
                    @Override
                    public void run(Boolean object) {
                        document.setState(state);
                    }
                });
            } else {
                document.authoriseAndDownload();
            }        
        }
    }
    
    /**
     * Return a list of authorisation providers
     * 
     * @return list of provider identifiers
     */
    public static ArrayList authProviders() {
        return DocumentManager.sharedManager().authProviders();        
    }
    
}
