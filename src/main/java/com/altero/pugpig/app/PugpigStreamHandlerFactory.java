package com.altero.pugpig.app;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Locale;

/**
 * The process's URLStreamHandlerFactory: maps URL schemes to handler classes and creates each
 * handler when java.net.URL first asks for it. Unregistered schemes get null, so the JDK keeps
 * serving http, https, jar and the like. "file" is registered from the start with
 * PugpigStreamHandler, which serves file:///android_asset/... from the app's assets and passes
 * every other file URL to the JDK's own file handler.
 */
public class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {
    private static final PugpigStreamHandlerFactory instance = new PugpigStreamHandlerFactory();

    /**
     * A file URL made before this factory is installed, so it carries the JDK's file handler;
     * file URLs resolved against it use that handler.
     */
    static final URL jdkFileURL = jdkFileURL();

    private final HashMap<String, Class<? extends URLStreamHandler>> handlerClasses = new HashMap<String, Class<? extends URLStreamHandler>>();
    private final HashMap<String, URLStreamHandler> handlers = new HashMap<String, URLStreamHandler>();

    private PugpigStreamHandlerFactory() {
        handlerClasses.put("file", PugpigStreamHandler.class);
    }

    public static PugpigStreamHandlerFactory getInstance() {
        return instance;
    }

    /**
     * URLs of the scheme are handled by a new instance of cls (public no-argument constructor).
     * java.net.URL keeps a handler once it has been used, so this takes effect for schemes not
     * yet used.
     */
    public static void registerProtocolHandler(String scheme, Class<? extends URLStreamHandler> cls) {
        synchronized (instance) {
            String key = scheme.toLowerCase(Locale.ROOT);
            instance.handlerClasses.put(key, cls);
            instance.handlers.remove(key);
        }
    }

    public static void unregisterProtocolHandler(String scheme) {
        synchronized (instance) {
            String key = scheme.toLowerCase(Locale.ROOT);
            instance.handlerClasses.remove(key);
            instance.handlers.remove(key);
        }
    }

    @Override
    public synchronized URLStreamHandler createURLStreamHandler(String protocol) {
        String key = protocol.toLowerCase(Locale.ROOT);
        URLStreamHandler handler = handlers.get(key);
        Class<? extends URLStreamHandler> cls = handlerClasses.get(key);
        if (handler == null && cls != null) {
            try {
                handler = cls.getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the " + protocol + " handler", e);
            }
            handlers.put(key, handler);
        }
        return handler;
    }

    private static URL jdkFileURL() {
        try {
            return new URL("file:///");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
