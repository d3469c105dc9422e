/*
 * Keeps the app's list of downloadable documents, ordered newest issue date first and capped at
 * maximumDocuments when that is nonzero, and links each document to a library Issue whose name
 * equals the document's uuid. Documents come from files already in the KGDocuments caches folder
 * when init runs, and from OPDS feeds that are fetched asynchronously and turned into entries.
 * Removing a document queues its issue on clearIssueList. A background thread started in init
 * drains that queue under clearIssueLock: it deletes the issue's content off-thread, then on the
 * main queue drops the issue from the library and resets any matching document. init must run
 * before any other call, and sharedManager does that on first use.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class DocumentManager {
	/**
	 * Set only by the first init call, so instances created later never replace the shared one.
	 */
	private static DocumentManager StaticSharedManager = null;
	/**
	 * Written once: cacheClass() falls back to FileURLCache, and setCacheClass is ignored once any
	 * value is set.
	 */
	private static Class StaticCacheClass = null;
	private static boolean StaticUseCacheAge = false;

	/**
	 * Holds Document objects, newest issue date first; addDocument and removeOldDocuments keep
	 * that order and the size cap.
	 */
	protected ArrayList documents;
	/**
	 * Zero means no cap, both in addDocument and in removeOldDocuments.
	 */
	protected int maximumDocuments;
	protected String userAgent;
	protected Object downloadDelegate;
	protected String docDirectory;
	protected ArrayList authProviders;
	/**
	 * Number of requests in flight; the network indicator shows while this is above zero.
	 */
	protected int networkActivityCount;
	protected ConditionLock clearIssueLock;
	/**
	 * Issues queued for clearing, guarded by clearIssueLock; the worker has already deleted the
	 * content of entries before clearIssueOffset, and entries from clearIssueOffset onward still
	 * wait.
	 */
	protected ArrayList clearIssueList;
	protected int clearIssueOffset;
	/**
	 * Delegate hooks found by reflection in setDownloadDelegate; each is null when the delegate
	 * lacks that method.
	 */
	private Method willSendRequest;
	private Method connectionDidFailWithError;
	private Method shouldDisplayError;
	
	public static String OPDSChangedNotification = "OPDSChangedNotification";
	
	public Object init() {
		if (this != null) {
			if (StaticSharedManager == null) {
				StaticSharedManager = this;
			}
			// Document files live in the KGDocuments subfolder of the caches directory, which is
			// created if missing.
			String path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGDocuments");
			FileManager.createDirectoryAtPath(path, true);
			setDocDirectory(path);
			
			setDocuments(new ArrayList());
			setAuthProviders(new ArrayList());
			setClearIssueLock(new ConditionLock());
			setClearIssueList(new ArrayList());
			setClearIssueOffset(0);
			
			// The worker loops for the life of the process, sleeping on clearIssueLock until
			// clearIssue queues something.
			new Thread(new Runnable() {
				public void run() {
					clearIssueThread();
				}}).start();
			// Built from a fixed library version, the app version and the device, for example
			// "PugpigNetwork 2.5.2, 1.0 (Maker Phone, Android 21)".
			setUserAgent(String.format(
				"PugpigNetwork %s, %s (%s %s, Android %d)", "2.5.2", 
				Application.versionName(), Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)); 
			
			// The observer method is named as a string, so renaming downloadCompletedNotification
			// breaks delivery.
			NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);
			
			addExistingDocs();
			// Runs after addExistingDocs so issues that still have a stored document are kept; in
			// the other order, every library issue would look orphaned and be cleared.
			clearOrphanedIssues();
		}
		
		return this;
	}
	
	void setDocuments(ArrayList newDocuments) {
		documents = newDocuments;
	}
	
	public ArrayList documents() {
		return documents;
	}
	
	public void setMaximumDocuments(int newMaximumDocuments) {
		// Lowering the cap trims at once, deleting the oldest documents and their files.
		if (maximumDocuments != newMaximumDocuments) {
			maximumDocuments = newMaximumDocuments;
			removeOldDocuments();
		}
	}
	
	public int maximumDocuments() {
		return maximumDocuments;
	}
	
	public void setCurrentlyReadingDocument(Document currentlyReadingDocument) {
		// The current document comes from the library's reading issue, so only the library stores
		// it; the document being left loses its data source cache.
		Document document = currentlyReadingDocument();
		if (currentlyReadingDocument != document) {
			if (document != null) {
				document.setDataSourceCache(null);
			}
			if (currentlyReadingDocument != null) {
				currentlyReadingDocument.checkIssueStatus();
			}
			Library.sharedLibrary().setCurrentlyReadingIssue(currentlyReadingDocument != null ? currentlyReadingDocument.issue() : null);
		}
	}
	
	public Document currentlyReadingDocument() {
		Issue readingIssue = Library.sharedLibrary().currentlyReadingIssue();
		return (readingIssue != null ? documentWithUuid(readingIssue.name()) : null);
	}
	
	public void setUserAgent(String newUserAgent){
		userAgent = newUserAgent;
	}
	
	public String userAgent() {
		return userAgent;
	}
	
	public void setDownloadDelegate(Object newDownloadDelegate) {
		downloadDelegate = newDownloadDelegate;
		// A missing method is not an error: the hook stays null and the defaults in
		// willSendRequest, connectionDidFailWithError and shouldDisplayError apply.
		try {
			willSendRequest = Dispatch.method(downloadDelegate.getClass(), "willSendRequest", URLRequest.class, false);
		}
		catch (java.lang.NoSuchMethodError e) { 
			willSendRequest = null;
		}
		try {
			connectionDidFailWithError = Dispatch.method(downloadDelegate.getClass(), "connectionDidFailWithError", 
				new Class[]{AssetURLConnection.class, Exception.class});
		}
		catch (java.lang.NoSuchMethodError e) { 
			connectionDidFailWithError = null;
		}
		try {
			shouldDisplayError = Dispatch.method(downloadDelegate.getClass(), "shouldDisplayError", 
				Exception.class, String.class, String.class);
		}
		catch (java.lang.NoSuchMethodError e) { 
			shouldDisplayError = null;
		}
	}
	
	public Object downloadDelegate() {
		return downloadDelegate;
	}
	
	void setDocDirectory(String newDocDirectory) {
		docDirectory = newDocDirectory;
	}
	
	String docDirectory() {
		return docDirectory;
	}
	
	void setAuthProviders(ArrayList newAuthProviders) {
		authProviders = newAuthProviders;
	}
	
	ArrayList authProviders() {
		return authProviders;
	}
	
	void setNetworkActivityCount(int newNetworkActivityCount) {
		networkActivityCount = newNetworkActivityCount;
	}
	
	int networkActivityCount() {
		return networkActivityCount;
	}
	
	void setClearIssueLock(ConditionLock newClearIssueLock) {
		clearIssueLock = newClearIssueLock;
	}
	
	ConditionLock clearIssueLock() {
		return clearIssueLock;
	}
	
	void setClearIssueList(ArrayList newClearIssueList) {
		clearIssueList = newClearIssueList;
	}
	
	ArrayList clearIssueList() {
		return clearIssueList;
	}
	
	void setClearIssueOffset(int newClearIssueOffset) {
		clearIssueOffset = newClearIssueOffset;
	}
	
	int clearIssueOffset() {
		return clearIssueOffset;
	}
	
	public static DocumentManager sharedManager() {
		if (StaticSharedManager == null) {
			// init stores the new instance in StaticSharedManager, which is then returned.
			new DocumentManager().init();
		}
		return StaticSharedManager;
	}
	
	public void addAuthorisation(Authorisation auth) {
		authProviders.add(auth);
	}
	
	public void resumeDownloads() {
		for (int i = 0; i < documents.size(); i++) {
			Document doc = (Document) documents.get(i);
			doc.resumeDownloads();
		}
	}
	
	/**
	 * Linear scan that returns the first document with this uuid, or null.
	 */
	public Document documentWithUuid(String uuid) {
		for (int i = 0; i < documents.size(); i++) {
			Document document = (Document) documents.get(i);
			if (document.uuid().equals(uuid)) {
				return document;
			}
		}
		
		return null;
	}
	
	/**
	 * An existing document is returned unchanged, ignoring date; a new one is stored under
	 * docDirectory plus its unique name, and null is returned when addDocument rejects it for
	 * being beyond the cap.
	 */
	public Document addDocumentWithUuid(String uuid, Date date) {
		Document doc = documentWithUuid(uuid);
		
		if (doc == null) {
			doc = (Document) new Document().initWithUuid(uuid, date);
			if (doc != null) {
				String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, doc.uniqueName());
				doc.setFilePath(docPath);
				
				if (!addDocument(doc)) {
					doc.setDirty(false);
					doc = null;
				}
			}
		}
		
		return doc;
	}
		
	/**
	 * Deletes the stored file, marks the document with state 6 (which clearOrphanedIssues treats
	 * like a missing document), and queues its issue so the worker deletes the downloaded content.
	 */
	public void removeDocument(Document document) {
		FileManager.removeItemAtPath(document.filePath());
		document.setFilePath(null);
		document.setState(6);
		document.setCoverModified(false);
		document.setDirty(false);
		
		documents.remove(document);
		
		clearIssue(document.issue());
	}
	
	public void removeAllDocuments() {
		// Iterates over a copy because removeDocument shrinks documents during the loop.
		ArrayList copy = (ArrayList)documents.clone();
		
		for (int i = 0; i < copy.size(); i++) {
			Document document = (Document) copy.get(i);
			removeDocument(document);
		}
	}
	
	public void downloadMostRecentDocument() {
		Document doc = null;
		
		if (documents.size() != 0) {
			// The first entry is the newest issue, because of the order addDocument keeps.
			doc = (Document) documents.get(0);
		}
		
		// Only a document in state 0 that is free or already purchased starts downloading;
		// anything else is left alone.
		if (doc != null && doc.state() == 0 && 
				(!doc.requiresAuthorisation() || doc.isPurchased())) {
			doc.authoriseAndDownload();
		}
	}
	
	public Document mostRecentDownloadedDocument() {
		ArrayList docs = documents();
		for (int i = 0; i < docs.size(); i++) {
			Document document = (Document) docs.get(i);
			// Given the ordering, this is the newest document in state 5.
			if (document.state() == 5) {
				return document;
			}
		}
		return null;
	}

	public ArrayList supportedTypes() {
		return DocumentTypeManager.sharedManager().registeredTypes();
	}
	
	public void clearRenderState() {
		ArrayList docs = documents();
		
		for (int i = 0; i < docs.size(); i++) {
			Document document = (Document) docs.get(i);
			document.clearRenderState();
		}
	}
	
	public static Class cacheClass() {
		if (StaticCacheClass == null) {
			StaticCacheClass = FileURLCache.class;
		}
		return StaticCacheClass;
	}
	
	public static void setCacheClass(Class cacheClass) {
		if (StaticCacheClass == null) {
			StaticCacheClass = cacheClass;
		}
	}
	
	public static boolean useCacheAge() {
		return StaticUseCacheAge;
	}
	
	public static void setUseCacheAge(boolean useCacheAge) {
		StaticUseCacheAge = useCacheAge;
	}
	
	Document documentWithUniqueName(String name) {
		for (int i = 0; i < documents.size(); i++) {
			Document document = (Document) documents.get(i);
			if (document.uniqueName().equals(name)) {
				return document;
			}
		}
		return null;
	}
	
	boolean addDocument(Document doc) {
		// index counts the documents not older than doc, so equal dates go after the existing
		// ones; with [day 9, day 7, day 5] and a new day 7, index ends at 2.
		int index = 0;
		
		// Keep documents ordered by issue date, newest first
		for (int i = 0; i < documents.size(); i++) {
			Document d = (Document) documents.get(i);
			if (d.issueDate().compareTo(doc.issueDate()) == -1) {
				break;
			}
			index++;
		}
		boolean added = false;
		// With a cap of 3 and index 3, the new document would be the oldest past the cap, so it is
		// rejected and false returned; otherwise it is inserted and the tail trimmed.
		if (maximumDocuments == 0 || index < maximumDocuments) {
			documents.add(index, doc);
			
			removeOldDocuments();
			added = true;
		}
		
		return added;
	}
	
	void addExistingDocs() {
		// A file is only taken when the loaded document's unique name matches its file name; other
		// files stay on disk and are ignored.
		ArrayList fileNames = FileManager.contentsOfDirectoryAtPath(docDirectory);
		
		for (int i = 0; i < fileNames.size(); i++) {
			String fileName = (String) fileNames.get(i);
			String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, fileName);
			Document doc = (Document) new Document().initWithContentsOfFile(docPath);
			if (doc != null && doc.uniqueName().equals(fileName)) {
				addDocument(doc);
			}
		}
	}
	
	void removeOldDocuments() {
		if (maximumDocuments != 0) {
			// Removes from the end, oldest first; with 5 documents and a cap of 3, indexes 4 and
			// then 3 go.
			for (int i = documents.size(); i > maximumDocuments; i--) {
				removeDocument((Document) documents.get(i - 1));
			}
		}
	}
	
	void downloadCompletedNotification(Notification notification) {
		Issue issue = (Issue) notification.object();
		
		// The issue's name is the uuid of the matching document.
		Document doc = documentWithUuid(issue.name());
		if (doc != null) {
			doc.downloadCompleteNotification();
		}
	}
	
	void startNetworkActivity() {
		// Calls must pair with endNetworkActivity: with two requests, the indicator appears on the
		// first start and hides on the second end.
		if (networkActivityCount++ == 0) {
			Application.setNetworkActivityIndicatorVisible(true);
		}
	}
	
	void endNetworkActivity() {
		if (--networkActivityCount == 0) {
			Application.setNetworkActivityIndicatorVisible(false);
		}
	}
	
	void willSendRequest(URLRequest request) {
		// The user agent is set before the delegate runs, so the delegate can still override it.
		if (userAgent != null) {
			request.setHTTPHeaderField("User-Agent", userAgent);
		}
		
		if (downloadDelegate != null && willSendRequest != null) {
			Dispatch.invokeMethod(willSendRequest, downloadDelegate, request);
		}
	}
	
	boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
		// Returns the delegate's answer, or false when there is no delegate or hook.
		return downloadDelegate != null && connectionDidFailWithError != null ? 
				(Boolean)Dispatch.invokeMethod(connectionDidFailWithError, downloadDelegate, connection, error) : false;
	}
	
	boolean shouldDisplayError(Exception error, String title, String message) {
		// Unlike the failure hook, this defaults to true, so errors are shown unless a delegate
		// says otherwise.
		return downloadDelegate != null && shouldDisplayError != null ?
				(Boolean) Dispatch.invokeMethod(shouldDisplayError, downloadDelegate, error, title, message) : true;
	}

	void clearOrphanedIssues() {
		Library lib = Library.sharedLibrary();
		ArrayList issues = lib.issues();
		Document doc;
		
		for (int i = 0; i < issues.size(); i++) {
			Issue issue = (Issue) issues.get(i);
			doc = documentWithUuid(issue.name());
			// An issue with no document, or whose document was removed (state 6), has content
			// nobody can reach, so it is queued for clearing.
			if (doc == null || doc.state() == 6) {
				clearIssue(issue);
			}
		}
	}
	
	void clearIssue(Issue issue) {
		clearIssueLock.lock();
		// An issue already queued is not added again, and only a new entry wakes the worker.
		if (!clearIssueList.contains(issue)) {
			clearIssueList.add(issue);
			clearIssueLock.signalAll();
		}
		clearIssueLock.unlock();
	}
	
	// Background worker: deletes the content of queued issues, then removes them from the library on the main queue
	void clearIssueThread() {
		for(;;) {
			clearIssueLock.lock();
			// Waits until some entry at or after the offset has not yet been processed.
			while (clearIssueOffset >= clearIssueList.size()) {
				clearIssueLock.await();
			}
			final Issue issue = (Issue) clearIssueList.get(clearIssueOffset);
			// The lock is released while files are deleted, so other threads can queue issues or
			// call clearingIssue meanwhile.
			clearIssueLock.unlock();
			
			ArrayList contents = FileManager.contentsOfDirectoryAtURL(issue.contentURL());
			
			if (contents != null) {
				for (int i = 0; i < contents.size(); i++) {
					URL url = (URL) contents.get(i);
					FileManager.removeItemAtURL(url);
				}
			}
			
			clearIssueLock.lock();
			// The entry stays in the list after the offset moves on, so clearingIssue keeps
			// answering true until the main queue removes it.
			clearIssueOffset++;
			clearIssueLock.unlock();
			
			Dispatch.mainQueue().post(new Runnable() {
				public void run() {
					String issueName = issue.name();
					Library lib = Library.sharedLibrary();
					
					// The issue is removed only if the library still holds it; a document that
					// matches is reset to state 0 with a fresh issue so it can be downloaded
					// again.
					if (lib.issueWithName(issueName) != null) {
						lib.removeIssue(issue);
						
						Document doc = documentWithUuid(issueName);
						if (doc != null) {
							doc.initIssue();
							doc.setState(0);
						}
					}
					
					clearIssueLock.lock();
					// Removing an entry before the offset shifts the rest down, so the offset
					// follows; with [A, B, C], offset 2 and A removed, the list becomes [B, C] and
					// the offset 1, still pointing at C.
					int offset = clearIssueList.indexOf(issue);
					if (offset != -1) {
						clearIssueList.remove(offset);
						if (offset < clearIssueOffset) {
							clearIssueOffset--;
						}
						clearIssueLock.signalAll();
					}
					clearIssueLock.unlock();
				}});
		}
	}
	
	/**
	 * True from the moment an issue is queued until the main queue removes its entry.
	 */
	boolean clearingIssue(Issue issue) {
		clearIssueLock.lock();
		boolean clearing = clearIssueList.contains(issue);
		clearIssueLock.unlock();
		
		return clearing;
	}
	
	public void addDocumentsFromOPDSFeedURL(URL url, RunnableWith<Integer> completion) {
		addDocumentsFromOPDSFeedURL(url, true, completion);
	}

	public void addDocumentsFromOPDSFeedURL(URL url, boolean download, final RunnableWith<Integer> completion) {
		URLRequest request = new URLRequest(url);

		// The request gets the user agent and delegate hook, and the activity count rises here and
		// falls in the callback, whatever the outcome.
		willSendRequest(request);
		startNetworkActivity();
		
		new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
			public void run(URLResponse response, byte[] data, Exception error) {
				endNetworkActivity();
				int newAdditions = 0;
				OPDSFeed feed = (error == null && data != null) ? (OPDSFeed) new OPDSFeed().initWithData(data) : null;
				
				if (error != null) {
					Helper.Log("OPDS %s: %s", url.toString(), error);
				}
				
				// An answer that is not a feed (an error page, say) adds nothing.
				else if (feed != null) {
					
					// The feed gets the response URL as its base, or the requested URL when the
					// response gives none.
					URL baseURL = response.URL();
					if (baseURL == null) {
						baseURL = url;
					}
					feed.setBaseURL(baseURL);
					
					newAdditions = addDocumentsFromOPDSFeed(feed, download);  
					// Observers hear of a change only when a feed was parsed, not after errors.
					NotificationCenter.postNotification(OPDSChangedNotification, feed);
				}
				
				if (completion != null) {
					// The completion always runs, with 0 on error, empty data or an answer that is not a feed.
					completion.run(newAdditions);
				}
			}});
	}

	public int addDocumentsFromOPDSFeed(OPDSFeed feed) {
		return addDocumentsFromOPDSFeed(feed, true);
	}
	
	public int addDocumentsFromOPDSFeed(OPDSFeed feed, boolean download) {
		int newCount = 0;
		
		for (int i = 0; i < feed.numberOfEntries(); i++) {
			OPDSEntry entry = feed.entryAtIndex(i);
			
			// A deletion entry removes the stored document it names, if any, and adds nothing to
			// the count.
			if (entry.deletedEntry()) {
				Document doc = documentWithUuid(entry.deletedUniqueId());
				if (doc != null) {
					removeDocument(doc);
				}
			}
			
			else {
				// Checked before addDocumentFromOPDSEntry, which would create the document and
				// make it look old.
				boolean alreadyExists = documentWithUuid(entry.uniqueId()) != null;
				Document doc = addDocumentFromOPDSEntry(entry, download);
				if (doc != null) {
					if (alreadyExists) {
						Date validityDate = entry.validityDate();
						// A stored copy that predates the entry's validity date is stale; if
						// downloaded on day 5 with validity day 10, its content is cleared.
						if ((doc.lastDownloadedDate() != null) && (validityDate != null) && doc.lastDownloadedDate().before(validityDate)) {
							doc.clearContent();
						}
					} else {
						// Only new documents are counted, and only free or purchased ones start
						// downloading, and only when download is set.
						newCount += 1;
						if (download && (!doc.requiresAuthorisation() || doc.isPurchased())) {
							doc.authoriseAndDownload();
						}
					}
				}
			}
		}
		
		return newCount;
	}
	
	public Document addDocumentFromOPDSEntry(OPDSEntry entry, boolean download) {
		String name = entry.title();
		String summary = entry.summary();
		String author = entry.author();
		URL coverURL = entry.imageLink();
		Date updated = entry.updatedDate();
		ArrayList categories = entry.attributesForNodeFromQuery("atom:category"); 
		ArrayList links = entry.attributesForNodeFromQuery("atom:link");
		boolean draft = entry.draft();

		Date issued = entry.issuedDate();
		
		// The issue date falls back from issued to published to updated date.
		if (issued == null) {
			issued = entry.publishedDate();
		}
		
		if (issued == null) {
			issued = updated;
		}
		
		String uuid = entry.uniqueId();
		Document document;
		
		ArrayList types = supportedTypes();
		// Types are tried in registered order, and a buy link wins over a plain acquisition link
		// and marks the document as needing authorisation.
		for (int j = 0; j < types.size(); j++) {
			String type = (String) types.get(j);
			
			boolean requiresAuth = true;
			URL sourceURL = entry.acquisitionBuyLinkOfType(type);
			
			if (sourceURL == null) {
				requiresAuth = false;
				sourceURL = entry.acquisitionLinkOfType(type);
			}
			
			if (sourceURL == null) {
				continue;
			}
			
			// Returns after the first type that has a link, even when addDocumentWithUuid gives
			// null because the cap rejected the document.
			document = addDocumentWithUuid(uuid, issued);
			if (document != null) {
				// Read before setIssueDate overwrites it; a new document was just created with
				// this date, so it only counts as changed for an existing one.
				boolean dateChanged = document.issueDate() != null && document.issueDate().compareTo(issued) != 0;
				
				document.setName(name);
				document.setDescription(summary);
				document.setAuthor(author);
				document.setCoverImageURL(coverURL);
				document.setSourceURL(sourceURL, type, requiresAuth);
				document.setUpdatedDate(updated);
				document.setIssueDate(issued);
				document.setCategories(categories);
				document.setLinks(links); 
				document.setDraft(draft);
				
				document.synchronize();
				
				// Re-insert so the list stays ordered by the new issue date
				if (dateChanged) {
					documents().remove(document);
					addDocument(document);
				}
			}
			return document;
		}
		// No registered type had a link in this entry, so nothing is added.
		return null;
	}
}
