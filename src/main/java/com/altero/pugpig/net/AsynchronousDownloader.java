package com.altero.pugpig.net;

import com.altero.pugpig.util.Dispatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

/**
 * Fetches a URL on a background thread and hands the result to a completion handler on the main
 * thread. An HTTP status of 400 or more counts as an error.
 */
public class AsynchronousDownloader {

    static final int CONNECT_TIMEOUT_MS = 15000;
    static final int READ_TIMEOUT_MS = 30000;

    public AsynchronousDownloader() {
    }

    /** Starts the download at once; returns this. */
    public Object initWithRequest(final URLRequest request, final AsynchronousDownloadCompletionHandler handler) {
        // Each call starts its own thread, and nothing here can stop it once started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The response is filled in on the worker thread before the post, so the handler
                // sees its connection whenever a status was read.
                final URLResponse response = new URLResponse();
                byte[] data = null;
                Exception error = null;
                try {
                    data = sendSynchronousRequest(request, response);
                } catch (Exception e) {
                    error = e;
                }
                final byte[] finalData = data;
                final Exception finalError = error;
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.run(response, finalData, finalError);
                        }
                    }
                });
            }
        }, "AsynchronousDownloader").start();
        return this;
    }

    /**
     * Sends the request on the calling thread and returns the body; fills in the response. A 304
     * (not modified) answer returns an empty body. Throws on a network failure or a status of 400
     * or more.
     */
    static byte[] sendSynchronousRequest(URLRequest request, URLResponse response) throws IOException {
        URLConnection connection = request.URL().openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        // Headers must be set before getResponseCode, which sends the request.
        for (Map.Entry<String, String> header : request.allHTTPHeaderFields().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        InputStream in = null;
        try {
            if (connection instanceof HttpURLConnection) {
                // response gets the connection before the status check, so a handler can inspect a
                // 400 or higher answer through it.
                int status = ((HttpURLConnection) connection).getResponseCode();
                response.setConnection(connection);
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " for " + request.URL());
                }
                // The empty body is how callers tell "not modified" apart; Document.fetchCover
                // treats it as no cover.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return new byte[0];
                }
            }
            in = connection.getInputStream();
            // For a non-HTTP connection the response is set only after the stream opened, so a
            // failed open leaves it without a connection.
            if (!(connection instanceof HttpURLConnection)) {
                response.setConnection(connection);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (in != null) {
                in.close();
            }
            // In finally so that the connection is also released on the 400-or-more throw and on
            // the 304 return.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
