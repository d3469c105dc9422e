package com.altero.pugpig.net;

import android.net.Uri;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

/**
 * Garbage collector responsible for deleting unnecessary files
 */
public class GarbageCollector {
    
    private static GarbageCollector sharedInstance = null;
    
    private ConditionLock gcLock;
    private ArrayList<Document> gcDocumentList;
    private int gcDocumentOffset;
    
    /**
     * Returns shared instance of GarbageCollector
     * 
     * @return  the shared instance
     */
    public static GarbageCollector sharedGarbageCollector() {
        if (sharedInstance == null) {
            sharedInstance = new GarbageCollector();
            NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Issue.DownloadCompletedNotification, null);
            
            // Start GC thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sharedInstance.gcThread();
                }
            }).start();   
        }
        
        return sharedInstance;
    }
    
    /** 
     * Constructor for a garbage collector object
     */
    public GarbageCollector() {
        gcLock = new ConditionLock();
        gcDocumentList = new ArrayList<Document>();
    }

    /** 
     * Runs garbage collection when a download is completed
     * 
     * @param notification download notification
     */
    void downloadCompleted(Notification notification) {
        Issue issue  = (Issue)notification.object();
        Document doc = DocumentManager.sharedManager().documentWithUuid(issue.name());
        if (doc != null)
            gc(doc);
    }
    
    /** 
     * Runs garbage collection for a document
     * 
     * @param doc document to collect garbage for
     */
    public void gc(Document doc) {
        // Only documents in state 5 are queued. They stay in state 5 (6 means "being removed" to
        // DocumentManager); being in the list is the collecting flag, so a second call for the same
        // document does nothing until the main-thread step at the end of the pass removes it.
        if (doc.state() == 5) {
            gcLock.lock();
            // The contains check keeps a document from being queued twice while it is still
            // waiting or being processed.
            if (!gcDocumentList.contains(doc)) {
                gcDocumentList.add(doc);
                gcLock.signalAll();
            }
            gcLock.unlock();
        }
    }
    
    /**
     * Recursively collects the canonical paths of every regular file under base; a missing or
     * unreadable directory yields an empty set.
     */
    private HashSet<String> buildCachedFileList(String base) {
        HashSet<String> fileSet = new HashSet<String>();
    
        File baseFile = new File(base);
        File files[] = baseFile.listFiles();
        if (files == null) {
            return fileSet;
        }

        for (File f : files) {
            
            String thisPath = null;
            try {
                // Files whose canonical path cannot be resolved are skipped, so they are never
                // candidates for deletion.
                thisPath = f.getCanonicalPath();
            } catch (IOException ioe) {
                
            }
            if (thisPath != null) {
                if (f.isDirectory()) {
                    fileSet.addAll(buildCachedFileList(thisPath));
                } else {
                    fileSet.add(thisPath);
                }
            }
        }
        
        return fileSet;
    }
    
    private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
        URL baseURL = URLUtils.URLWithString("http:///");
        URL baseCacheURL = cache.cacheURLForURL(baseURL);
        String basePath = baseCacheURL.getPath();
        String urlPath = url.getPath();
        String path = urlPath.substring(basePath.length());
        
        return URLUtils.URLWithString(path, baseURL);
    }
    
    /**
     * Returns the local paths one page depends on: the page itself, its cache manifest with every
     * asset it lists, and its zip enclosures. Anything not in this set may be deleted.
     */
    private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {
        HashSet<String> requirements = new HashSet<String>();
                
        try {
            // Like every other path collected here, the page path keeps its percent-escapes;
            // canonicalPaths decodes them once. If the URL cannot become a URI, its path is used.
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).toURI().getRawPath());    
        } catch (URISyntaxException use) {
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).getPath());
        }
        
        if (document.dataSource() instanceof AtomFeedDataSource) {        
            AtomEntry entry = ((AtomFeedDataSource)document.dataSource()).entryForPageNumber(pageNumber);
            URL manifestUrl = entry.relatedLinkOfType("text/cache-manifest");
            if (manifestUrl != null) {
                requirements.add(manifestUrl.getPath());
                
                HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(manifestUrl);
                
                // Convert the manifest url to a remote one, so that we can find the correct offline mapping
                URL remoteManifestURL = remoteURLForCacheURL(manifestUrl, document.cache());
                // The manifest is read from its cached URL but resolved against the remote base,
                // so each listed asset maps to the same cache location it was stored under.
                if (manifest != null)
                    manifest.setBaseURL(remoteManifestURL);
                
                if (manifest != null && manifest.cacheURLs() != null) {
                    for (URL assetURL : (ArrayList<URL>) manifest.cacheURLs()) {
                        // Strip the scheme of the cache url to get the local path
                        requirements.add(pathWithoutScheme(document.cache().cacheURLForURL(assetURL)));
                    }
                }
            }
            
            HashSet<String> enclosures = enclosuresForPageNumber(pageNumber, (AtomFeedDataSource)document.dataSource());
            requirements.addAll(enclosures);
        }
    
        return requirements;
    }
    
    /**
     * Collects the paths of the zip enclosure links on the page's Atom entry; an entry with no
     * such links gives an empty set.
     */
    private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
        String query = "atom:link[@rel='enclosure' and @type='application/zip']";
        HashSet<String> enclosures = new HashSet<String>();
        
        AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = entry.feed();
        
        Node[] enclosureNodes = feed.nodesFromQuery(query, entry.node());
        if (enclosureNodes != null) {
            for (Node node : enclosureNodes) {
                URL href = feed.urlFromQuery("@href", node);
                enclosures.add(href.getPath());
            }
        }
        
        return enclosures;
    }
    
    /**
     * Drops the scheme and its colon, keeping the rest of the URL string as written. For example,
     * "file:/a%20b" becomes "/a%20b".
     */
    private String pathWithoutScheme(URL url) {
        // Big hack to get the file path to work properly
        return url.toString().substring(url.getProtocol().length() + 1);
    }
    
    /**
     * The canonical forms of the paths, percent-escapes decoded; a path that cannot be resolved is
     * kept as it is.
     */
    private static HashSet<String> canonicalPaths(HashSet<String> paths) {
        HashSet<String> canonical = new HashSet<String>();
        for (String path : paths) {
            try {
                canonical.add(new File(Uri.decode(path)).getCanonicalPath());
            } catch (IOException ioe) {
                canonical.add(path);
            }
        }
        return canonical;
    }
    
    // This method runs on a background thread
    private void gcThread() {
        // The worker never exits. It waits on the lock until an unprocessed document sits at
        // gcDocumentOffset, then works on it without holding the lock.
        while (true) {
            gcLock.lock();
            while (gcDocumentOffset >= gcDocumentList.size()) {
                gcLock.await();
            }
            
            // Get document from list
            final Document doc = gcDocumentList.get(gcDocumentOffset);
            gcLock.unlock();
            
            // A document whose pages cannot be read is left alone: nothing is known to be unneeded
            final boolean readable = doc.dataSource() != null;
            
            // Get document cache
            DocumentCache docCache = doc.cache;
        
            // List every file in the cache
            URL cacheBase = docCache.cacheURLForURL(URLUtils.URLWithString("http:///"));        
            HashSet<String> cachedPaths = buildCachedFileList(cacheBase.getPath());
            
            HashSet<String> neededPaths = new HashSet<String>();
            neededPaths.add(docCache.cacheURLForURL(doc.sourceURL).getPath());
            
            // Collect the files every page needs
            for (int i = 0; readable && i < doc.dataSource().numberOfPages(); i++) {
                neededPaths.addAll(assetsForPageNumber(i, doc));
            }
            // Compare like with like: the cached list holds canonical paths
            neededPaths = canonicalPaths(neededPaths);
            
            // Build a set of paths who exist locally but are not required - we can delete these
            cachedPaths.removeAll(neededPaths);
        
            // But make sure we never delete the plists which we use to route our html files
            for (String neededPath : neededPaths) {
                cachedPaths.remove(StringUtils.stringByAppendingPathExtension(neededPath, "plist"));
            }
            
            // Do the work of deleting
            if (!readable) {
                cachedPaths.clear();
            }
            for (String pathToDelete : cachedPaths) {    
                FileManager.removeItemAtPath(pathToDelete);
            }
            
            // Advance past this document
            gcLock.lock();
            // The offset moves past the finished document before the main-thread callback removes
            // it from the list.
            gcDocumentOffset++;
            gcLock.unlock();
            
            // Switch back to mainthread to announce the state
            // The state is announced and the list entry removed on the main queue, so a gc call for
            // the same document is accepted again only after that runs.
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    // Announce the ready state again for observers waiting on the collection; a
                    // document that has left state 5 meanwhile keeps its state
                    if (doc.state() == 5) {
                        doc.setState(5);
                    }
                    
                    // Remove document from list
                    gcLock.lock();
                    int offset = gcDocumentList.indexOf(doc);
                    if (offset != -1) {
                        gcDocumentList.remove(offset);
                        // Removing an entry before the offset shifts the later entries down, so
                        // the offset is decremented to keep pointing at the same next document.
                        if (offset < gcDocumentOffset)
                            gcDocumentOffset--;
                    
                        gcLock.signalAll();
                    }
                    gcLock.unlock();
                }
            });
            
            // End of work for this document
        }
    }
}
