package com.altero.pugpig.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps a collection of sharing classes (services) that implement DocumentSharingDelegate. Its responsibilities are to:
 * - Filter out any unsupported sharing actions from the set of services registered with the manager
 * - Share any remaining sharing actions with the system share controller
 */
public class ShareManager {
    
    private ArrayList<DocumentSharingDelegate> services;
    private String chooserTitle;
        
    /**
     * Basic default constructor for the sharing manager
     * @param title Title of the menu to be displayed when listing all the sharing services
     */
    public ShareManager(String title) {
        
        // Holds only the services whose canShare() returned true when they were added.
        chooserTitle = title;
        services = new ArrayList<DocumentSharingDelegate>();
    }

    /**
     * Register a sharing service (instance of a DocumentSharingDelegate)
     */    
    public void addSharingService(DocumentSharingDelegate service) {
        // canShare() is called here because it also resolves the target packages that getIntents()
        // needs later.
        if( service.canShare() ) {
            services.add(service);
        }
    }

    /** 
     * Shares from the application's top activity
     */
    public void share() {
        
        share(Application.topActivity());
    }

    /** 
     * Appends relevant share items to the main share intent queue
     * @param parent Activity where the sharing action is made
     */
    public void share(Activity parent) {

        // Clears the snapshot cache so that this share captures the current page and all services
        // share one file.
        DocumentSharingBase.resetCachedImage();
        List<Intent> targetedShareIntents = new ArrayList<Intent>();

        for(DocumentSharingDelegate service : services) {
            targetedShareIntents.addAll(service.getIntents());
        }

        if( targetedShareIntents.size() > 0 ) {
            // The chooser needs one primary intent; the rest are passed as extra initial intents,
            // and nothing is shown when there are no intents.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), chooserTitle);
            chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
            parent.startActivity(chooserIntent);
        }
    }

}
