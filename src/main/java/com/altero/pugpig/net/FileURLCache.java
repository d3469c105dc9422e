/*
 * Keeps a copy of each remote URL's body at a fixed path under the base directory, plus a ".plist"
 * sidecar holding the URL, its validators, its expiry and its MIME type. fetchURL is the only
 * method here that writes a body: when a cached copy exists it sends conditional headers, it
 * stores a new body through a ".part" file that is then renamed into place, and it recomputes the
 * expiry even on a 304. dataForURL and isURLStale only read the body and its sidecar, and
 * downloadURL runs fetchURL on a new thread. initWithPath must run first: until basePath is set,
 * fileForURL returns null, so lookups give null, stale or false.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A {@link DocumentCache} of plain files under a base directory. A remote URL
 * http://host:port/a/b.html is kept at base/host_port/a/b.html; a URL without a host (such as
 * "http:///a") at base/a. Beside each file a ".plist" sidecar records the remote URL, its
 * Last-Modified date, ETag, expiry and MIME type.
 */
public class FileURLCache implements DocumentCache {

    /**
     * Finds the first "max-age=N" directive. Only digits match, so a negative value is ignored. A
     * number too long for a long makes parseLong throw, and fetchURL's catch turns that into
     * false.
     */
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)");

    /**
     * An absolute path, null until initWithPath runs. fileForURL compares it against file: URL
     * paths and prefixes it to every mapped path.
     */
    private String basePath;

    public FileURLCache() {
    }

    @Override
    public Object initWithPath(String path) {
        // The path is made absolute so that file: URLs for cache files, whose paths are always
        // absolute, can be recognised by prefix in fileForURL.
        basePath = new File(path).getAbsolutePath();
        FileManager.createDirectoryAtPath(basePath, true);
        return this;
    }

    @Override
    public URL cacheURLForURL(URL remote) {
        File file = fileForURL(remote);
        try {
            // Null only when fileForURL cannot map the URL, for example before initWithPath or
            // when the URL has no path.
            return file == null ? null : file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public byte[] dataForURL(URL remote) {
        File file = fileForURL(remote);
        // isFile rejects both missing paths and directories, so the root or a host folder never
        // reads as data. readFile also gives null if reading fails.
        return file != null && file.isFile() ? readFile(file) : null;
    }

    @Override
    public boolean isURLStale(URL remote) {
        File file = fileForURL(remote);
        if (file == null || !file.isFile()) {
            return true;
        }
        Dictionary info = infoForFile(file);
        Date expires = info == null ? null : (Date) info.objectForKey("Expires");
        // A missing sidecar or a missing expiry counts as stale, and so does the expiry instant
        // itself: with expires at 12:00:00 and now at 12:00:00, before() is false, so the copy is
        // stale.
        return expires == null || !new Date().before(expires);
    }

    @Override
    public void downloadURL(final URL remote, final RunnableWith<Boolean> done) {
        // Each call starts its own thread. The callback may be null, and it is still posted to the
        // main queue after the fetch.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = fetchURL(remote);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (done != null) {
                            done.run(ok);
                        }
                    }
                });
            }
        }, "FileURLCache").start();
    }

    @Override
    public boolean fetchURL(URL remote) {
        File file = fileForURL(remote);
        if (file == null) {
            return false;
        }
        // The sidecar is consulted only when the body file exists, so a sidecar without a body
        // never leads to a conditional request.
        Dictionary info = file.isFile() ? infoForFile(file) : null;
        URLRequest request = new URLRequest(remote);
        // The manager sees the request before any conditional headers are added below.
        DocumentManager.sharedManager().willSendRequest(request);
        if (info != null) {
            // Revalidate what is already here instead of fetching it again.
            request.setHTTPHeaderField("If-None-Match", info.stringForKey("ETag"));
            Date lastModified = (Date) info.objectForKey("LastModified");
            if (lastModified != null) {
                // RFC 1123 form in GMT. Locale.US keeps the day and month names in English
                // whatever the device locale is.
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
                request.setHTTPHeaderField("If-Modified-Since", format.format(lastModified));
            }
        }
        URLResponse response = new URLResponse();
        try {
            byte[] data = AsynchronousDownloader.sendSynchronousRequest(request, response);
            // A 304 keeps the existing body. Any other response that gets this far replaces the
            // body.
            if (response.statusCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                FileManager.createDirectoryAtPath(file.getParent(), true);
                // Writing under a temporary name means an interrupted write never leaves a
                // truncated file under the real name.
                File partial = new File(file.getPath() + ".part");
                writeFile(partial, data);
                if (!partial.renameTo(file)) {
                    throw new IOException("Cannot store " + file);
                }
                // The sidecar is rebuilt from this response alone, so a validator the new response
                // lacks is dropped.
                info = new Dictionary();
                info.setObject(remote.toString(), "URL");
                info.setObject(response.dateForHTTPHeaderField("Last-Modified"), "LastModified");
                info.setObject(response.valueForHTTPHeaderField("ETag"), "ETag");
                info.setObject(response.valueForHTTPHeaderField("Content-Type"), "MIMEType");
            } else if (info == null) {
                return false;
            }
            // Reached both for a new body and for a 304, so a successful revalidation extends
            // freshness.
            info.setObject(expiryDate(response), "Expires");
            info.writeToFile(infoPathForFile(file));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Removes the cached copy of the remote URL and its sidecar. */
    public void removeURL(URL remote) {
        File file = fileForURL(remote);
        if (file != null) {
            FileManager.removeItemAtPath(file.getPath());
            FileManager.removeItemAtPath(infoPathForFile(file));
        }
    }

    /** The Last-Modified date recorded for the remote URL, or null when unknown. */
    public Date lastModifiedDateForURL(URL remote) {
        File file = fileForURL(remote);
        Dictionary info = file == null ? null : infoForFile(file);
        return info == null ? null : (Date) info.objectForKey("LastModified");
    }

    /** Records a Last-Modified date for the remote URL (null clears it). */
    public void setLastModifiedDate(Date date, URL remote) {
        File file = fileForURL(remote);
        if (file == null) {
            return;
        }
        // With no sidecar yet, a new one is started with only the URL. isURLStale still reports
        // true until a body exists.
        Dictionary info = infoForFile(file);
        if (info == null) {
            info = new Dictionary();
            info.setObject(remote.toString(), "URL");
        }
        info.setObject(date, "LastModified");
        info.writeToFile(infoPathForFile(file));
    }

    /** The MIME type the server gave for a cached file (by its disk path), or null. */
    static String mimeTypeForFile(File file) {
        // Takes the disk file itself, so it works for paths taken from cacheURLForURL.
        Dictionary info = infoForFile(file);
        return info == null ? null : info.stringForKey("MIMEType");
    }

    /** The local file for a remote URL; a file: URL already inside the cache is its own file. */
    File fileForURL(URL remote) {
        if (remote == null || basePath == null) {
            return null;
        }
        String path;
        try {
            // normalize folds "a/./b" to "a/b" and "a/b/../c" to "a/c". Leading ".." segments
            // survive it and are stripped further down.
            path = remote.toURI().normalize().getPath();
        } catch (URISyntaxException e) {
            path = remote.getPath();
        }
        if (path == null) {
            return null;
        }
        // A file: URL already under the base maps to itself, so passing a cache URL back in gives
        // the same file.
        if ("file".equals(remote.getProtocol()) && (path.equals(basePath) || path.startsWith(basePath + "/"))) {
            return new File(path);
        }
        String host = remote.getHost() == null ? "" : remote.getHost();
        StringBuilder relative = new StringBuilder();
        if (host.length() > 0) {
            relative.append('/').append(host);
            if (remote.getPort() != -1) {
                relative.append('_').append(remote.getPort());
            }
        }
        // Segments that would climb out of the cache are dropped.
        path = path.replaceAll("(^|/)\\.\\.(?=/|$)", "");
        // "../x" becomes "/x" after the strip, and this line makes sure a slash separates it from
        // the host folder.
        relative.append(path.startsWith("/") ? path : "/" + path);
        if (host.length() > 0 && relative.charAt(relative.length() - 1) == '/') {
            relative.append("index.html");
        }
        // The query is kept in the file name, so "?p=1" and "?p=2" are cached as separate files.
        if (remote.getQuery() != null) {
            relative.append('?').append(remote.getQuery());
        }
        return new File(basePath + relative);
    }

    private static String infoPathForFile(File file) {
        return file.getPath() + ".plist";
    }

    private static Dictionary infoForFile(File file) {
        String infoPath = infoPathForFile(file);
        return new File(infoPath).isFile() ? Dictionary.withContentsOfFile(infoPath) : null;
    }

    private static Date expiryDate(URLResponse response) {
        String cacheControl = response.valueForHTTPHeaderField("Cache-Control");
        if (cacheControl != null) {
            Matcher m = MAX_AGE.matcher(cacheControl);
            if (m.find()) {
                // max-age wins even when no-cache is also present. For example, max-age=60 gives
                // now plus 60000 ms.
                return new Date(System.currentTimeMillis() + 1000L * Long.parseLong(m.group(1)));
            }
            if (cacheControl.contains("no-cache") || cacheControl.contains("no-store")) {
                // A null expiry makes isURLStale always report stale.
                return null;
            }
        }
        // Used when Cache-Control is absent or has neither directive. It is null when the header
        // is missing.
        return response.dateForHTTPHeaderField("Expires");
    }

    static byte[] readFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from the length at open time. The loop stops once the buffer is
            // full or read returns zero or less.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                offset += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    static void writeFile(File file, byte[] data) throws IOException {
        // The stream is closed in the finally block even when write throws, and the exception
        // still reaches the caller.
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
