package com.altero.pugpig.net;

import com.altero.pugpig.util.RunnableWith;

import java.net.URL;

/**
 * A per-document store of remote files on disk. Each remote URL has a fixed local file whose file:
 * URL is cacheURLForURL (its path is the disk path); cacheURLForURL(new URL("http:///")) is the
 * cache's root directory, and every other cache URL lies below it. The class used for documents is
 * DocumentManager.cacheClass(), created with its no-argument constructor and initWithPath.
 */
public interface DocumentCache {

    /** Uses the directory (created if missing) as the cache root; returns this. */
    Object initWithPath(String path);

    /** The file: URL where the remote URL's data is (or would be) kept. */
    URL cacheURLForURL(URL remote);

    /** The cached data for the remote URL, or null when it is not cached. */
    byte[] dataForURL(URL remote);

    /** True when the remote URL is not cached or its cached copy has outlived its expiry. */
    boolean isURLStale(URL remote);

    /** Fetches the remote URL into the cache off the main thread; done(success) runs on the main thread. */
    void downloadURL(URL remote, RunnableWith<Boolean> done);

    /** Fetches the remote URL into the cache on the calling thread (never the main thread); true on success. */
    boolean fetchURL(URL remote);
}
