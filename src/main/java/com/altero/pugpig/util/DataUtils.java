package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DataUtils {

    private static final String ASSET_PREFIX = "/android_asset/";

    /**
     * The bytes at the URL, or null when it cannot be read. file:///android_asset/... URLs are read
     * from the app's assets, other file: URLs from disk, anything else through the URL's handler.
     */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = openStream(url);
            return readFully(in);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Opens the URL for reading (assets and file: URLs as dataWithContentsOfURL describes).
     */
    static InputStream openStream(URL url) throws IOException {
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            // The path is percent-decoded, so escaped names such as %20 match the names on disk.
            String path = Uri.decode(url.getPath());
            if (path.startsWith(ASSET_PREFIX)) {
                Context context = context();
                if (context == null) {
                    throw new IOException("No context for " + url);
                }
                return context.getAssets().open(path.substring(ASSET_PREFIX.length()));
            }
            return new FileInputStream(new File(path));
        }
        return url.openStream();
    }

    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Application.context(), or null before the application is initialised.
     */
    static Context context() {
        try {
            // Application.context() throws NullPointerException before initialisation.
            return Application.context();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
