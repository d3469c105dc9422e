package com.altero.pugpig.net;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.FileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves documents' cached files. Understood URLs:
 * <ul>
 * <li>kgdoccache:&lt;disk path&gt; (e.g. kgdoccache:/data/.../x.html): the file at that path, which
 * must lie in the app's caches folder;</li>
 * <li>file: URLs of files in the caches folder (the cache URLs documents hand out), so that
 * rewrites (PPRewritingFileURLCache.addRewrite) apply to them too;</li>
 * <li>http(s) URLs that a document's cache holds (the currently read document first).</li>
 * </ul>
 * Web views get them through responseForURL (null = load normally); java.net gets kgdoccache: URLs
 * through {@link Handler}.
 */
public class PugpigURLCacheProtocol {

    private static final String SCHEME = "kgdoccache";

    /** The URL stream handler registered for kgdoccache:. */
    public static class Handler extends URLStreamHandler {

        public Handler() {
        }

        @Override
        protected URLConnection openConnection(final URL url) throws IOException {
            // The file is resolved when the connection opens, so an unservable URL fails at
            // openConnection rather than at the first read.
            final File file = fileForURL(url);
            if (file == null) {
                throw new FileNotFoundException(url.toString());
            }
            return new URLConnection(url) {
                @Override
                public void connect() {
                    connected = true;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    // The file is read and rewritten again on every getInputStream call.
                    byte[] data = dataForFile(file);
                    if (data == null) {
                        throw new FileNotFoundException(url.toString());
                    }
                    return new ByteArrayInputStream(data);
                }

                @Override
                public String getContentType() {
                    return mimeTypeForFile(file);
                }

                @Override
                public int getContentLength() {
                    return (int) file.length();
                }
            };
        }
    }

    /** True when the URL is one this protocol may answer (see the class comment). */
    public static boolean canInitWithURL(URL url) {
        if (url == null) {
            return false;
        }
        String scheme = url.getProtocol();
        // file: and kgdoccache: URLs are answered only for existing files under the caches folder.
        // Any other URL with these schemes is left to normal loading.
        if (SCHEME.equals(scheme) || "file".equals(scheme)) {
            return fileForURL(url) != null;
        }
        // Other schemes are never answered.
        return ("http".equals(scheme) || "https".equals(scheme)) && cachedFileForRemoteURL(url) != null;
    }

    /** The cached file for the URL as a web response, or null when it is not cached. */
    public static WebResourceResponse responseForURL(URL url) {
        // fileForURL returns null for http(s), so those URLs fall through to the document caches.
        File file = fileForURL(url);
        if (file == null) {
            file = cachedFileForRemoteURL(url);
        }
        byte[] data = file == null ? null : dataForFile(file);
        if (data == null) {
            return null;
        }
        String mimeType = mimeTypeForFile(file);
        // Text, XML and script types are declared UTF-8, the charset that rewrite writes them back
        // in. Other types, such as images, get no encoding.
        String encoding = mimeType.startsWith("text/") || mimeType.contains("xml") || mimeType.contains("javascript") ? "UTF-8" : null;
        return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
    }

    /** The existing file a kgdoccache: or file: URL names, when it lies in the caches folder. */
    static File fileForURL(URL url) {
        String scheme = url.getProtocol();
        if (!SCHEME.equals(scheme) && !"file".equals(scheme)) {
            return null;
        }
        String path;
        try {
            // URI.getPath decodes escapes (%20 becomes a space), which URL.getPath does not. The
            // raw path is used only when the string is not a valid URI.
            path = new java.net.URI(url.toString()).getPath();
        } catch (URISyntaxException e) {
            path = url.getPath();
        }
        String caches = FileManager.cachesDirectoryPath();
        if (path == null || caches == null) {
            return null;
        }
        try {
            File file = new File(path);
            // The canonical path resolves ".." and symbolic links, so a path that climbs out of
            // the caches folder is refused.
            String canonical = file.getCanonicalPath();
            // The appended separator stops a sibling folder such as "caches2" from passing the
            // prefix test. The uncanonical file is what gets returned.
            if (file.isFile() && canonical.startsWith(new File(caches).getCanonicalPath() + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            // not servable
        }
        return null;
    }

    /** The file a document's cache holds for a remote URL; the currently read document is asked first. */
    static File cachedFileForRemoteURL(URL url) {
        // Called from web view threads: the main thread's lists are read as snapshots.
        ArrayList<Object> documents = new ArrayList<Object>();
        try {
            DocumentManager manager = DocumentManager.sharedManager();
            Document current = manager.currentlyReadingDocument();
            if (current != null) {
                documents.add(current);
            }
            // toArray copies the list in one call, so the loop below never reads the live list.
            // The current document may appear twice; the first hit wins.
            documents.addAll(java.util.Arrays.asList(manager.documents().toArray()));
        } catch (RuntimeException e) {
            // the list changed under us; what was collected is searched
        }
        for (Object doc : documents) {
            DocumentCache cache = ((Document) doc).cache();
            URL cacheURL = cache == null ? null : cache.cacheURLForURL(url);
            if (cacheURL != null) {
                try {
                    // File(URI) throws IllegalArgumentException for non-file URIs, or ones with a
                    // query or fragment; those entries are skipped.
                    File file = new File(cacheURL.toURI());
                    if (file.isFile()) {
                        return file;
                    }
                } catch (URISyntaxException | IllegalArgumentException e) {
                    // not a file URL
                }
            }
        }
        return null;
    }

    /** The file's data after the rewrite rules. */
    static byte[] dataForFile(File file) {
        return PPRewritingFileURLCache.rewrite(file.getName(), FileURLCache.readFile(file));
    }

    static String mimeTypeForFile(File file) {
        String mimeType = FileURLCache.mimeTypeForFile(file);
        if (mimeType != null) {
            // Parameters are dropped ("text/html; charset=utf-8" gives "text/html") because
            // WebResourceResponse takes the encoding separately.
            int semicolon = mimeType.indexOf(';');
            return (semicolon < 0 ? mimeType : mimeType.substring(0, semicolon)).trim();
        }
        String name = file.getName().toLowerCase(Locale.US);
        // For example, "a.min.js" gives "js". A name without a dot gives an empty extension.
        String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(name);
        }
        if (mimeType == null) {
            // Last resort for types the platform tables may not know.
            mimeType = extension.equals("css") ? "text/css" : extension.equals("js") ? "application/javascript"
                    : extension.equals("svg") ? "image/svg+xml" : "application/octet-stream";
        }
        return mimeType;
    }
}
