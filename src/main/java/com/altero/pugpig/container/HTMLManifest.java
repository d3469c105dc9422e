package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An HTML5 application cache manifest: a "CACHE MANIFEST" header line, then entries in CACHE:,
 * NETWORK: and FALLBACK: sections (lines before any section header belong to CACHE; "#" starts a
 * comment). Only the CACHE entries are kept; they are resolved against the base URL on request.
 */
public class HTMLManifest {

    /**
     * Entries stay as raw strings and are resolved on each cacheURLs() call, so a later setBaseURL
     * takes effect.
     */
    private final ArrayList<String> cacheEntries = new ArrayList<String>();
    private URL baseURL;

    public HTMLManifest() {
    }

    /** Reads and parses the manifest at the URL, which becomes the base URL; null on failure. */
    public Object initWithContentsOfURL(URL url) {
        // The base URL is set only after parsing succeeds, so a failed read leaves it unchanged.
        if (url == null || initWithData(DataUtils.dataWithContentsOfURL(url)) == null) return null;
        baseURL = url;
        return this;
    }

    /** Parses the manifest text (UTF-8); null when the data is missing or lacks the header. */
    public Object initWithData(byte[] data) {
        if (data == null) return null;
        // Splitting on "\r\n" before "\r" or "\n" makes a CRLF one line break, so Windows, old Mac
        // and Unix endings all give the same lines.
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r\n|\r|\n");
        // A leading byte order mark is dropped first, or a manifest saved with one would fail the
        // header check.
        String header = lines[0].startsWith("\uFEFF") ? lines[0].substring(1) : lines[0];
        // The header must be exactly "CACHE MANIFEST" or go on with a space or tab (index 14 is
        // its length), so "CACHE MANIFESTX" is rejected.
        if (!header.startsWith("CACHE MANIFEST")
                || (header.length() > 14 && header.charAt(14) != ' ' && header.charAt(14) != '\t'))
            return null;
        boolean inCache = true;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            // Any word ending in ":" with no space is a section header; every header but "CACHE:"
            // (unknown ones too) stops collection until the next "CACHE:".
            if (line.endsWith(":") && line.indexOf(' ') < 0) {
                inCache = line.equals("CACHE:");
                continue;
            }
            if (inCache) {
                // The first token is the URL; its fragment is dropped.
                String url = line.split("[ \t]")[0];
                int hash = url.indexOf('#');
                // A fragment is cut off, so "a.html#top" is stored as "a.html".
                if (hash != 0) cacheEntries.add(hash < 0 ? url : url.substring(0, hash));
            }
        }
        return this;
    }

    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public URL baseURL() {
        return baseURL;
    }

    /** The CACHE entries as URLs resolved against the base URL (unresolvable entries are skipped). */
    public ArrayList cacheURLs() {
        ArrayList<URL> urls = new ArrayList<URL>();
        for (String entry : cacheEntries) {
            URL url = AtomFeed.resolve(entry, baseURL);
            if (url != null) urls.add(url);
        }
        return urls;
    }
}
