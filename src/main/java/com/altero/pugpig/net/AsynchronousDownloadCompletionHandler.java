package com.altero.pugpig.net;

/**
 * Called once on the main thread when an {@link AsynchronousDownloader} finishes: with the data on
 * success, or with an error (and null data) on failure.
 */
public interface AsynchronousDownloadCompletionHandler {
    /**
     * response is never null; it holds no connection when the request failed before one was read.
     */
    void run(URLResponse response, byte[] data, Exception error);
}
