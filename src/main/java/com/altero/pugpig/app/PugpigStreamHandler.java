package com.altero.pugpig.app;

import android.content.res.AssetManager;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;

/**
 * URL handler for the app's own schemes. pugpig://command/... and mailto: URLs only need to parse
 * (they are dispatched as commands), so they cannot be opened. For file URLs,
 * file:///android_asset/path opens the asset at path and any other file URL is opened by the JDK's
 * file handler.
 */
public class PugpigStreamHandler extends java.net.URLStreamHandler {
    private static final String ASSET_PREFIX = "/android_asset/";

    public PugpigStreamHandler() {
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        if ("file".equalsIgnoreCase(u.getProtocol())) {
            String path = Uri.decode(u.getPath());
            if (path.startsWith(ASSET_PREFIX)) {
                return new AssetConnection(u, path.substring(ASSET_PREFIX.length()));
            }
            return new URL(PugpigStreamHandlerFactory.jdkFileURL, u.toExternalForm()).openConnection();
        }
        throw new UnknownServiceException(u.getProtocol() + " URLs are commands and cannot be opened");
    }

    /**
     * Reads an asset of the app.
     */
    private static class AssetConnection extends URLConnection {
        private final String assetPath;
        private InputStream stream;

        AssetConnection(URL url, String assetPath) {
            super(url);
            this.assetPath = assetPath;
        }

        @Override
        public void connect() throws IOException {
            if (!connected) {
                AssetManager assets = Application.assets();
                if (assets == null) {
                    throw new FileNotFoundException(url + " (application not initialised)");
                }
                stream = assets.open(assetPath);
                connected = true;
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            return stream;
        }

        @Override
        public String getContentType() {
            return guessContentTypeFromName(assetPath);
        }
    }
}
