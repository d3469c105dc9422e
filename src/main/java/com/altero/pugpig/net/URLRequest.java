package com.altero.pugpig.net;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request for a URL with the HTTP header fields to send with it.
 */
public class URLRequest {

    private final URL url;
    /**
     * Fields keep the order they were first set in. Setting an existing name replaces its value in
     * place. Names are case-sensitive here.
     */
    private final LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();

    public URLRequest(URL url) {
        this.url = url;
    }

    /** The URL requested. */
    public URL URL() {
        return url;
    }

    /** Sets (or, with a null value, removes) a header field. */
    public void setHTTPHeaderField(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    Map<String, String> allHTTPHeaderFields() {
        // This is the map itself, not a copy; changes made through it change the request.
        return headers;
    }
}
