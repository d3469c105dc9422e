package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.SparseArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentType;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One edition. It keeps what the OPDS feed says about it in a property list at filePath() and its
 * downloaded content in its newsstand Issue's directory (a URL cache under "cache", other files
 * under "files", reader state under "config").
 * <p>
 * States: 0 not downloaded, 1 downloaded with an update available, 2 authorising / queued,
 * 3 downloading, 4 unpacking, 5 ready, 6 being cleared or removed. authoriseAndDownload goes
 * 2 → 3 → 4 → 5; a failure ends in 0 with downloadFailed() true; a document that requires
 * authorisation and that no provider grants goes back to the state it had. Observers of the keys
 * "state", "downloadProgress", "coverImage" and "dataSource" are told of changes on the main
 * thread; all public methods except coverImage(Size) are for the main thread.
 */
public class Document implements Observable {

    /** Largest cover bitmap decoded; -1 x -1 means no limit. */
    public static Size coverImageSizeLimit = new Size(-1, -1);

    /**
     * These rels are compared ignoring case, and only on links whose type is the source type.
     */
    private static final String SAMPLE_REL = "http://opds-spec.org/acquisition/sample";
    private static final String BUY_REL = "http://opds-spec.org/acquisition/buy";

    int state;
    DocumentCache cache;
    URL sourceURL;

    private String uuid;
    private String uniqueName;
    private String name;
    private String description;
    private String author;
    private String sourceType;
    private URL coverImageURL;
    private URL contentURL;
    private Date updatedDate;
    private Date issueDate;
    private Date lastDownloadedDate;
    private Date contentUpdatedDate;
    /**
     * Raw lists of Dictionary; the whole list goes into the property list as it is.
     */
    private ArrayList categories = new ArrayList();
    private ArrayList links = new ArrayList();
    private boolean draft;
    private boolean requiresAuthorisation;
    private boolean interrupted;
    private boolean downloadFailed;
    private float downloadProgress;

    private String filePath;
    private boolean dirty;
    private boolean coverModified;
    private byte[] coverData;
    private Bitmap coverImage;
    private boolean fetchingCover;

    private Issue issue;
    private DocumentDataSource dataSource;
    private DocumentImageStore imageStore;
    private DocumentPaneManagement paneManager;
    /** Bumped when a download starts or the content is cleared; late results of older work are dropped. */
    private int generation;

    private final Observable.ObservationManager observers = new Observable.ObservationManager(this);

    public Document() {
    }

    /** A new, not yet downloaded document; null without a uuid. */
    public Object initWithUuid(String uuid, Date issued) {
        if (uuid == null) {
            return null;
        }
        this.uuid = uuid;
        // 40 lowercase hex digits of the SHA-1 of the uuid, so any uuid gives a valid file name.
        this.uniqueName = uniqueNameForUuid(uuid);
        this.issueDate = issued;
        initIssue();
        // Dirty so that the first synchronize() with a file path writes the file.
        dirty = true;
        return this;
    }

    /** The document saved at path by synchronize(); null when the file is missing or unreadable. */
    public Object initWithContentsOfFile(String path) {
        Dictionary d = new File(path).isFile() ? Dictionary.withContentsOfFile(path) : null;
        // The uuid and uniqueName must be present; the other keys may be missing and come back
        // null.
        if (d == null || d.stringForKey("uuid") == null || d.stringForKey("uniqueName") == null) {
            return null;
        }
        uuid = d.stringForKey("uuid");
        uniqueName = d.stringForKey("uniqueName");
        name = d.stringForKey("name");
        description = d.stringForKey("description");
        author = d.stringForKey("author");
        sourceType = d.stringForKey("sourceType");
        sourceURL = URLUtils.URLWithString(d.stringForKey("sourceURL"));
        contentURL = URLUtils.URLWithString(d.stringForKey("contentURL"));
        coverImageURL = URLUtils.URLWithString(d.stringForKey("coverImageURL"));
        // A value of another type under these keys throws ClassCastException.
        updatedDate = (Date) d.objectForKey("updatedDate");
        issueDate = (Date) d.objectForKey("issueDate");
        lastDownloadedDate = (Date) d.objectForKey("lastDownloadedDate");
        contentUpdatedDate = (Date) d.objectForKey("contentUpdatedDate");
        if (d.objectForKey("categories") instanceof ArrayList) {
            categories = (ArrayList) d.objectForKey("categories");
        }
        if (d.objectForKey("links") instanceof ArrayList) {
            links = (ArrayList) d.objectForKey("links");
        }
        draft = d.boolForKey("draft");
        requiresAuthorisation = d.boolForKey("requiresAuthorisation");
        state = d.intForKey("state");
        if (state == 2 || state == 3 || state == 4) {
            // The app stopped during a download: nothing usable is there; resumeDownloads restarts it.
            interrupted = true;
            state = 0;
        }
        filePath = path;
        // Called after the state is read, because it resets a ready state to 0 when the library
        // has no issue for the uuid.
        initIssue();
        return this;
    }

    // ----- identity and feed data -----

    public String uuid() {
        return uuid;
    }

    /** The file name of the document under the document directory. */
    public String uniqueName() {
        return uniqueName;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        dirty = true;
    }

    public String description() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        dirty = true;
    }

    public String author() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
        dirty = true;
    }

    public Date issueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
        dirty = true;
    }

    /** A ready document whose entry is updated after the content was fetched gets state 1. */
    public void setUpdatedDate(Date updatedDate) {
        // Compared before the new date is stored; contentUpdatedDate is the entry date taken when
        // the last download started.
        if (state == 5 && updatedDate != null && contentUpdatedDate != null && updatedDate.after(contentUpdatedDate)) {
            setState(1);
        }
        this.updatedDate = updatedDate;
        dirty = true;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
        dirty = true;
    }

    /** The entry's categories: Dictionaries with "scheme", "term" and "label". */
    public void setCategories(ArrayList categories) {
        // Null becomes an empty list, so categoryWithScheme and the saved file never see null.
        this.categories = categories != null ? categories : new ArrayList();
        dirty = true;
    }

    /** The term of the first category with the scheme, or null. */
    public String categoryWithScheme(String schemeURI) {
        for (Object o : categories) {
            // Every element must be a Dictionary, or this throws ClassCastException.
            Dictionary category = (Dictionary) o;
            if (schemeURI != null && schemeURI.equals(category.stringForKey("scheme"))) {
                String term = category.stringForKey("term");
                return term != null ? term : category.stringForKey("label");
            }
        }
        return null;
    }

    /** The entry's links (Dictionaries of their attributes: "rel", "type", "href", ...); never null. */
    public ArrayList links() {
        return links;
    }

    public void setLinks(ArrayList links) {
        this.links = links != null ? links : new ArrayList();
        dirty = true;
    }

    /** A different cover URL drops the cover kept so far. */
    public void setCoverImageURL(URL url) {
        // Null-safe inequality: null to null does nothing, null to a URL only records it, one URL
        // to another also drops the cover kept so far.
        if (url == null ? coverImageURL != null : !url.equals(coverImageURL)) {
            if (coverImageURL != null) {
                coverImage = null;
                coverData = null;
                FileManager.removeItemAtPath(coverFilePath());
            }
            coverImageURL = url;
            dirty = true;
        }
    }

    /** The edition's source: the acquisition link of its type. */
    public URL sourceURL() {
        return sourceURL;
    }

    /** The MIME type of the edition's source. */
    public String sourceType() {
        return sourceType;
    }

    /** A ready document whose source moves to another URL or type gets state 1. */
    public void setSourceURL(URL url, String mimeType, boolean requiresAuth) {
        // Only a change from a known source counts, so the first call never makes an update. Both
        // URL and type are compared.
        boolean moved = sourceURL != null && (!sourceURL.equals(url) || !String.valueOf(sourceType).equals(mimeType));
        if (moved && state == 5) {
            setState(1);
        }
        sourceURL = url;
        sourceType = mimeType;
        requiresAuthorisation = requiresAuth;
        dirty = true;
    }

    // ----- persistence -----

    public String filePath() {
        return filePath;
    }

    /** Where synchronize() saves the document; null (a removed document) also deletes its saved cover. */
    public void setFilePath(String path) {
        // Only a document that had a file path drops its cover.
        if (path == null && filePath != null) {
            FileManager.removeItemAtPath(coverFilePath());
        }
        filePath = path;
        dirty = true;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** Whether a newly fetched cover still has to be saved by synchronize(). */
    public void setCoverModified(boolean coverModified) {
        this.coverModified = coverModified;
        // The bytes are dropped once saved; storedCoverData() reads the file from then on.
        if (!coverModified) {
            coverData = null;
        }
    }

    /** Saves the document (when changed) and a newly fetched cover to disk. */
    public void synchronize() {
        // A document without a path is never written and stays dirty.
        if (filePath == null) {
            return;
        }
        if (dirty) {
            Dictionary d = new Dictionary();
            d.setObject(uuid, "uuid");
            d.setObject(uniqueName, "uniqueName");
            d.setObject(name, "name");
            d.setObject(description, "description");
            d.setObject(author, "author");
            d.setObject(sourceType, "sourceType");
            d.setObject(sourceURL != null ? sourceURL.toString() : null, "sourceURL");
            d.setObject(contentURL != null ? contentURL.toString() : null, "contentURL");
            d.setObject(coverImageURL != null ? coverImageURL.toString() : null, "coverImageURL");
            d.setObject(updatedDate, "updatedDate");
            d.setObject(issueDate, "issueDate");
            d.setObject(lastDownloadedDate, "lastDownloadedDate");
            d.setObject(contentUpdatedDate, "contentUpdatedDate");
            d.setObject(categories, "categories");
            d.setObject(links, "links");
            d.setBool(draft, "draft");
            d.setBool(requiresAuthorisation, "requiresAuthorisation");
            // A download in progress is saved as 3 so that the next launch knows it was interrupted.
            d.setObject(Integer.valueOf(state), "state");
            // dirty is cleared only on a successful write, so a failed write is tried again at the
            // next call.
            if (d.writeToFile(filePath)) {
                dirty = false;
            }
        }
        // The cover is written even when nothing else changed; a failed write keeps the bytes and
        // the flag for the next call.
        if (coverModified && coverData != null) {
            try {
                File file = new File(coverFilePath());
                FileManager.createDirectoryAtPath(file.getParent(), true);
                FileURLCache.writeFile(file, coverData);
                setCoverModified(false);
            } catch (IOException e) {
                Helper.Log("Document %s: cannot save cover: %s", uuid, e);
            }
        }
    }

    /** A writable folder for the reader's state of this document (cleared with the content). */
    public String configurationPath() {
        // The folder is created on every call, so it exists even after the content was cleared.
        File dir = new File(issueDirectory(), "config");
        FileManager.createDirectoryAtPath(dir.getPath(), true);
        return dir.getPath();
    }

    // ----- state -----

    public int state() {
        return state;
    }

    /** Sets the state and tells the observers, also when the state is set to the value it has. */
    public void setState(int newState) {
        // No equality check: observers hear of every call, and the document is marked dirty.
        willChangeValueForKey("state");
        state = newState;
        dirty = true;
        didChangeValueForKey("state");
    }

    /** 0..1 while downloading. */
    public float downloadProgress() {
        return downloadProgress;
    }

    private void setDownloadProgress(float progress) {
        willChangeValueForKey("downloadProgress");
        downloadProgress = progress;
        didChangeValueForKey("downloadProgress");
    }

    /** True when the last download attempt failed. */
    public boolean downloadFailed() {
        return downloadFailed;
    }

    public Date lastDownloadedDate() {
        return lastDownloadedDate;
    }

    private boolean isBusy() {
        // State 6 counts as busy, so no download can start while the content is being cleared.
        return state == 2 || state == 3 || state == 4 || state == 6;
    }

    // ----- authorisation -----

    public boolean requiresAuthorisation() {
        return requiresAuthorisation;
    }

    public void setRequiresAuthorisation(boolean requiresAuthorisation) {
        this.requiresAuthorisation = requiresAuthorisation;
        dirty = true;
    }

    /** True when a provider grants the document now. */
    public boolean hasAuthorisation() {
        ArrayList providers = DocumentManager.sharedManager().authProviders();
        // A null provider list means no provider grants.
        for (int i = 0; providers != null && i < providers.size(); i++) {
            if (((Authorisation) providers.get(i)).hasAuthorisationForDocument(this)) {
                return true;
            }
        }
        return false;
    }

    /** True when the document needs authorisation and a provider grants it now. */
    public boolean isPurchased() {
        return requiresAuthorisation && hasAuthorisation();
    }

    /**
     * Asks the providers (all of them, or those of class cls) in turn until one grants the
     * document; done(granted) runs on the main thread. A document that needs no authorisation is
     * granted at once.
     */
    public void authoriseWithClass(Class<?> cls, RunnableWith<Boolean> done) {
        ArrayList<Authorisation> providers = new ArrayList<Authorisation>();
        ArrayList all = DocumentManager.sharedManager().authProviders();
        for (int i = 0; all != null && i < all.size(); i++) {
            if (cls == null || cls.isInstance(all.get(i))) {
                providers.add((Authorisation) all.get(i));
            }
        }
        // Without authorisation done runs at once, before this method returns.
        if (!requiresAuthorisation) {
            done.run(true);
        } else {
            askProvider(providers, 0, done);
        }
    }

    private void askProvider(final ArrayList<Authorisation> providers, final int index, final RunnableWith<Boolean> done) {
        // Past the last provider, or with none (cls matched none), the answer is no.
        if (index >= providers.size()) {
            done.run(false);
            return;
        }
        RunnableWith<Boolean> answer = new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean granted) {
                // A null answer counts as a refusal and the next provider is asked.
                if (granted != null && granted) {
                    // done runs first; when it starts a download the state is 3 and the check
                    // below does nothing.
                    done.run(true);
                    // A content URL other than the source means the sample was downloaded.
                    if (state == 5 && contentURL != null && !contentURL.equals(sourceURL)) {
                        // Only the sample is here: the full edition is now an update.
                        setState(1);
                        synchronize();
                    }
                } else {
                    askProvider(providers, index + 1, done);
                }
            }
        };
        // Each provider is asked even when it grants already: the store notes (and announces) a
        // purchase it has on record only when asked.
        providers.get(index).authoriseDocument(this, answer);
    }

    /** Authorises (state 2), then downloads; does nothing while the document is busy. */
    public void authoriseAndDownload() {
        if (isBusy()) {
            return;
        }
        // Kept so that a refusal puts the document back where it was.
        final int previousState = state;
        final int startGeneration = generation;
        setState(2);
        authoriseWithClass(null, new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean granted) {
                // Dropped when clearContent or another download ran meanwhile, or the state left
                // 2.
                if (startGeneration != generation || state != 2) {
                    return;
                }
                if (granted) {
                    startDownload();
                } else {
                    Helper.Log("Document %s: not authorised", uuid);
                    setState(previousState);
                    synchronize();
                }
            }
        });
    }

    /**
     * Downloads without asking the providers. A document that requires authorisation and has none
     * is not downloaded. An edition that is paid for but not purchased downloads its sample (the
     * OPDS sample link of its type) when it has one.
     */
    public void download() {
        if (isBusy()) {
            return;
        }
        // No sample is fetched here when authorisation is required; that case returns before
        // downloadURL is asked.
        if (requiresAuthorisation && !isPurchased()) {
            Helper.Log("Document %s: requires authorisation", uuid);
            return;
        }
        startDownload();
    }

    /** Restarts a download the app was stopped in. */
    public void resumeDownloads() {
        // Cleared first, so a second call does not start a second download.
        if (interrupted) {
            interrupted = false;
            authoriseAndDownload();
        }
    }

    // ----- download -----

    private void startDownload() {
        final DocumentType type = DocumentTypeManager.sharedManager().typeForMIMEType(sourceType);
        final URL url = downloadURL();
        // A new generation makes the late results of any earlier download be dropped.
        final int downloadGeneration = ++generation;
        final DocumentManager manager = DocumentManager.sharedManager();
        downloadFailed = false;
        // Taken at the start, so an entry updated during the download makes the ready document
        // state 1.
        contentUpdatedDate = updatedDate;
        setDownloadProgress(0);
        setState(3);
        // Matched by exactly one endNetworkActivity, on the success path or in the catch.
        manager.startNetworkActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (type == null || url == null) {
                        // Thrown inside the try, so a missing type or URL ends like any failed
                        // download: state 0 with downloadFailed true.
                        throw new IOException("No document type for " + sourceType);
                    }
                    type.fetch(Document.this, url, new RunnableWith<Float>() {
                        @Override
                        public void run(final Float progress) {
                            onMainThread(downloadGeneration, new Runnable() {
                                @Override
                                public void run() {
                                    // Progress posted after the state left 3 (for instance after 4
                                    // was set) is ignored.
                                    if (state == 3) {
                                        // Clamped to 0..1: a reported 1.2 shows as 1, -0.1 as 0.
                                        setDownloadProgress(Math.max(0f, Math.min(1f, progress)));
                                    }
                                }
                            });
                        }
                    });
                    onMainThread(downloadGeneration, new Runnable() {
                        @Override
                        public void run() {
                            setDownloadProgress(1);
                            setState(4);
                        }
                    });
                    type.unpack(Document.this, url);
                    final DocumentDataSource newDataSource = type.dataSourceForContent(Document.this, url);
                    // No pages counts as a failure, so a ready document always has at least one
                    // page.
                    if (newDataSource == null || newDataSource.numberOfPages() == 0) {
                        throw new IOException("No pages in " + url);
                    }
                    endNetworkActivity(manager);
                    onMainThread(downloadGeneration, new Runnable() {
                        @Override
                        public void run() {
                            finishDownload(type, url, newDataSource);
                        }
                    });
                } catch (final Exception e) {
                    // A superseded download leaves the files alone, as newer work owns them; its
                    // network activity is still ended.
                    if (downloadGeneration == generation) {
                        removeContentFiles();
                    }
                    endNetworkActivity(manager);
                    onMainThread(downloadGeneration, new Runnable() {
                        @Override
                        public void run() {
                            failDownload(url, e);
                        }
                    });
                }
            }
        }, "Document download").start();
    }

    /** Runs on the main thread unless the work it belongs to has been superseded or the document is being removed. */
    private void onMainThread(final int workGeneration, final Runnable runnable) {
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                // State 6 also drops results, so nothing set here can undo a clear in progress.
                if (workGeneration == generation && state != 6) {
                    runnable.run();
                }
            }
        });
    }

    private static void endNetworkActivity(final DocumentManager manager) {
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                manager.endNetworkActivity();
            }
        });
    }

    private void finishDownload(DocumentType type, URL url, DocumentDataSource newDataSource) {
        contentURL = url;
        lastDownloadedDate = new Date();
        interrupted = false;
        // Dropped so that the next paneManagerWithClass builds one for the new pages.
        paneManager = null;
        setDataSourceCache(newDataSource);
        setState(5);
        // Saved before the type and the issue's listeners are told, so state 5 is on disk when
        // they react.
        synchronize();
        type.dataSourceDidBecomeReady(this);
        NotificationCenter.postNotification(Issue.DownloadCompletedNotification, issue);
    }

    private void failDownload(URL url, Exception error) {
        Helper.Log("Document %s: download of %s failed: %s", uuid, url, error);
        downloadFailed = true;
        setDataSourceCache(null);
        setDownloadProgress(0);
        setState(0);
        synchronize();
    }

    /** The source, or for a paid edition that is not purchased its sample when there is one. */
    private URL downloadURL() {
        // isPurchased() is false too for an edition that needs no authorisation, so such an
        // edition with a buy link of its type also gets its sample.
        if (!isPurchased() && linkHref(BUY_REL) != null) {
            URL sample = linkURL(linkHref(SAMPLE_REL));
            if (sample != null) {
                return sample;
            }
        }
        return sourceURL;
    }

    private String linkHref(String rel) {
        for (Object o : links) {
            Dictionary link = (Dictionary) o;
            if (rel.equalsIgnoreCase(link.stringForKey("rel")) && sourceType != null
                    && sourceType.equalsIgnoreCase(link.stringForKey("type"))) {
                return link.stringForKey("href");
            }
        }
        return null;
    }

    /**
     * Resolves a link href as the feed wrote it. The feed's base is recovered from the source link:
     * the source URL is its href resolved against that base.
     */
    private URL linkURL(String href) {
        if (href == null || sourceURL == null) {
            return null;
        }
        String sourceHref = linkHref(BUY_REL) != null ? linkHref(BUY_REL) : linkHref("http://opds-spec.org/acquisition");
        String source = sourceURL.toString();
        URL base = sourceURL;
        // An absolute href equal to the source, or one the source does not end with, leaves the
        // source URL itself as the base.
        if (sourceHref != null && !sourceHref.equals(source) && source.endsWith(sourceHref)) {
            base = URLUtils.URLWithString(source.substring(0, source.length() - sourceHref.length()));
        }
        return URLUtils.URLWithString(href, base != null ? base : sourceURL);
    }

    /** Empties the content folders (used after a failed download; the issue itself stays). */
    private void removeContentFiles() {
        File dir = issueDirectory();
        FileManager.removeItemAtPath(new File(dir, "cache").getPath());
        FileManager.removeItemAtPath(new File(dir, "files").getPath());
        // The cache folder is made again so the cache still has a directory to write into.
        if (cache != null) {
            FileManager.createDirectoryAtPath(new File(dir, "cache").getPath(), true);
        }
    }

    /** Deletes the downloaded content: state 6 until DocumentManager has cleared the issue, then 0. */
    public void clearContent() {
        // A second call while clearing does nothing.
        if (state == 6) {
            return;
        }
        // The bump drops pending download results and authorisation answers.
        generation++;
        paneManager = null;
        setDataSourceCache(null);
        setDownloadProgress(0);
        setState(6);
        synchronize();
        DocumentManager.sharedManager().clearIssue(issue);
    }

    /** Drops images held in memory. */
    public void clearRenderState() {
        coverImage = null;
        if (imageStore != null) {
            imageStore.releaseMemory();
        }
        if (paneManager != null) {
            paneManager.releaseMemory();
        }
    }

    // ----- newsstand issue -----

    public Issue issue() {
        return issue;
    }

    /** Attaches the document to its library issue (made if missing) and the issue's cache. */
    public void initIssue() {
        Library library = Library.sharedLibrary();
        // Issues are named by uuid, not by uniqueName.
        Issue existing = library.issueWithName(uuid);
        issue = existing != null ? existing : library.addIssueWithName(uuid, issueDate);
        // Only a document that had content is reset; a new one is already 0.
        if (existing == null && (state == 5 || state == 1)) {
            // The content this document had is gone.
            state = 0;
            dirty = true;
        }
        try {
            // The cache class needs a public no-argument constructor; failing that a FileURLCache
            // is used.
            cache = (DocumentCache) DocumentManager.cacheClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            cache = new FileURLCache();
        }
        cache.initWithPath(new File(issueDirectory(), "cache").getPath());
        // Both belong to the previous issue's content.
        imageStore = null;
        paneManager = null;
    }

    /** A ready document whose content can no longer be read goes back to state 0. */
    public void checkIssueStatus() {
        if ((state == 5 || state == 1) && dataSource() == null) {
            setState(0);
            synchronize();
        }
    }

    /** Told by DocumentManager that the issue's download completed: makes sure the document is ready and saved. */
    public void downloadCompleteNotification() {
        // A busy document is left alone so that a download or clear in progress keeps its state;
        // the document is saved either way.
        if (state != 5 && !isBusy()) {
            DocumentDataSource ds = loadDataSource();
            if (ds != null) {
                setDataSourceCache(ds);
                setState(5);
            }
        }
        synchronize();
    }

    private File issueDirectory() {
        try {
            // A content URL that is not a valid file URI falls back to its path.
            return new File(issue.contentURL().toURI());
        } catch (URISyntaxException | RuntimeException e) {
            return new File(issue.contentURL().getPath());
        }
    }

    // ----- content -----

    /** The per-document URL cache. */
    public DocumentCache cache() {
        return cache;
    }

    /** The pages of a downloaded document (read from disk when needed), or null. */
    public DocumentDataSource dataSource() {
        // A failed load leaves null, so it is tried again on the next call.
        if (dataSource == null && (state == 5 || state == 1)) {
            DocumentDataSource ds = loadDataSource();
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Observers are told on the main thread only; a background reader keeps it quietly.
                dataSource = ds;
            } else if (ds != null) {
                setDataSourceCache(ds);
            }
        }
        return dataSource;
    }

    /** Sets the data source kept in memory; null frees it (it is read again from disk on demand). */
    public void setDataSourceCache(DocumentDataSource newDataSource) {
        // The same instance is not announced again.
        if (newDataSource != dataSource) {
            willChangeValueForKey("dataSource");
            dataSource = newDataSource;
            didChangeValueForKey("dataSource");
        }
    }

    private DocumentDataSource loadDataSource() {
        DocumentType type = DocumentTypeManager.sharedManager().typeForMIMEType(sourceType);
        // The content URL comes first, since it may be the sample rather than the source.
        URL url = contentURL != null ? contentURL : sourceURL;
        if (type == null || url == null) {
            return null;
        }
        try {
            DocumentDataSource ds = type.dataSourceForContent(this, url);
            // Content without pages counts as unreadable.
            return ds != null && ds.numberOfPages() > 0 ? ds : null;
        } catch (Exception e) {
            Helper.Log("Document %s: content unreadable: %s", uuid, e);
            return null;
        }
    }

    /** Pre-rendered page images: the image an Atom page links as its "icon". */
    public DocumentImageStore imageStore() {
        if (imageStore == null) {
            imageStore = new PageImageStore();
        }
        return imageStore;
    }

    /** A pane manager of the class for this document's pages (kept while the class stays the same). */
    public DocumentPaneManagement paneManagerWithClass(Class cls) {
        if (cls == null) {
            return null;
        }
        // A manager of the same class is kept with its snapshots; another class replaces it.
        if (paneManager == null || paneManager.getClass() != cls) {
            try {
                paneManager = (DocumentPaneManagement) cls.newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
                Helper.Log("Document: cannot make pane manager %s: %s", cls.getName(), e);
                return null;
            }
        }
        // Set on every call so that a kept manager sees the current data source.
        paneManager.setDataSource(dataSource());
        paneManager.setImageStore(imageStore());
        return paneManager;
    }

    // ----- cover -----

    /** The cover, decoded within coverImageSizeLimit; null while it is being fetched ("coverImage" is announced then). */
    public Bitmap coverImage() {
        if (coverImage == null) {
            byte[] data = storedCoverData();
            if (data != null) {
                // A cover that does not decode leaves null, so it is decoded again on the next
                // call.
                coverImage = decodeCover(data, null);
            } else if (coverImageURL != null && !fetchingCover) {
                fetchingCover = true;
                final URL url = coverImageURL;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final byte[] fetched = fetchCover(url);
                        Dispatch.mainQueue().post(new Runnable() {
                            @Override
                            public void run() {
                                fetchingCover = false;
                                // A cover URL changed during the fetch discards the fetched bytes.
                                if (fetched != null && url.equals(coverImageURL)) {
                                    keepCover(fetched);
                                    willChangeValueForKey("coverImage");
                                    coverImage = decodeCover(fetched, null);
                                    didChangeValueForKey("coverImage");
                                }
                            }
                        });
                    }
                }, "Document cover").start();
            }
        }
        return coverImage;
    }

    /** The cover scaled down to about the size (within coverImageSizeLimit); for background threads; null on failure. */
    public Bitmap coverImage(Size size) {
        byte[] data = storedCoverData();
        final URL url = coverImageURL;
        // Fetched on the calling thread; the bytes are kept on the main thread only if the URL is
        // unchanged and no cover was stored meanwhile.
        if (data == null && url != null) {
            final byte[] fetched = fetchCover(url);
            if (fetched != null) {
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(coverImageURL) && storedCoverData() == null) {
                            keepCover(fetched);
                        }
                    }
                });
            }
            data = fetched;
        }
        return data == null ? null : decodeCover(data, size);
    }

    private void keepCover(byte[] data) {
        coverData = data;
        coverModified = true;
        synchronize();
    }

    private byte[] storedCoverData() {
        byte[] data = coverData;
        if (data == null && uniqueName != null) {
            File file = new File(coverFilePath());
            data = file.isFile() ? FileURLCache.readFile(file) : null;
        }
        return data;
    }

    private byte[] fetchCover(URL url) {
        try {
            URLRequest request = new URLRequest(url);
            DocumentManager.sharedManager().willSendRequest(request);
            byte[] data = AsynchronousDownloader.sendSynchronousRequest(request, new URLResponse());
            // An empty body, as a 304 gives, counts as no cover.
            return data != null && data.length > 0 ? data : null;
        } catch (IOException | RuntimeException e) {
            Helper.Log("Document %s: cover %s: %s", uuid, url, e);
            return null;
        }
    }

    /** Decodes the cover, sampled down while it stays at least as big as the size (and within the limit). */
    private static Bitmap decodeCover(byte[] data, Size size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // A limit of zero or less in a dimension means no limit in that dimension.
        float maxWidth = coverImageSizeLimit != null && coverImageSizeLimit.width > 0 ? coverImageSizeLimit.width : Float.MAX_VALUE;
        float maxHeight = coverImageSizeLimit != null && coverImageSizeLimit.height > 0 ? coverImageSizeLimit.height : Float.MAX_VALUE;
        if (size != null && size.width > 0 && size.height > 0) {
            maxWidth = Math.min(maxWidth, size.width);
            maxHeight = Math.min(maxHeight, size.height);
        }
        int sample = 1;
        // Example: a 2000x1500 cover with a 400x300 limit samples at 2, then 4 (500x375); 8 would
        // give 250 wide, below 400, so 4 is used. A cover whose bounds fail to decode gets 1.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = BitmapUtils.preferredConfig;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private String coverFilePath() {
        // Covers live under the caches directory, named by uniqueName, so clearing the content
        // keeps them.
        return new File(new File(String.valueOf(FileManager.cachesDirectoryPath()), "KGCovers"), String.valueOf(uniqueName)).getPath();
    }

    private static String uniqueNameForUuid(String uuid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uuid.getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 40 digits, as a leading zero byte would otherwise shorten the name.
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Characters that are not safe in a file name become underscores.
            return uuid.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }

    // ----- key-value observing -----

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }

    /**
     * Page images: the page's snapshot that the page control stored through the pane manager, for
     * the variant (orientation) asked; else each Atom entry's "icon" link, read from the document's cache.
     */
    private class PageImageStore implements DocumentImageStore {

        private final SparseArray<Bitmap> images = new SparseArray<Bitmap>();

        @Override
        public synchronized Bitmap imageForPageNumber(int pageNumber, String variant) {
            DocumentPaneManagement panes = paneManager;
            // The variant must be an integer string, or this throws NumberFormatException.
            int orientation = Integer.parseInt(variant);
            // A stored snapshot wins over the Atom icon.
            if (panes != null && panes.hasSnapshotsForPageNumber(pageNumber, orientation)) {
                return panes.snapshotForPaneNumber(panes.paneNumberForPageNumber(pageNumber, orientation), orientation, 0);
            }
            Bitmap image = images.get(pageNumber);
            DocumentDataSource ds = dataSource;
            if (image == null && ds instanceof AtomFeedDataSource) {
                AtomEntry entry = ((AtomFeedDataSource) ds).entryForPageNumber(pageNumber);
                URL url = entry == null ? null : entry.urlFromQuery("atom:link[@rel='icon']/@href");
                // The icon is read from the document's cache only, never from the network.
                byte[] data = url == null ? null : cache.dataForURL(url);
                image = data == null ? null : BitmapUtils.decodeByteArray(data);
                if (image != null) {
                    // Only decoded images are kept, so a miss is tried again on the next call.
                    images.put(pageNumber, image);
                }
            }
            return image;
        }

        @Override
        public synchronized void releaseMemory() {
            images.clear();
        }
    }
}
