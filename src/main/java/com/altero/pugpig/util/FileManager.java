package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * File system helpers; none throws checked exceptions.
 */
public class FileManager {

    /**
     * The app's cache directory.
     */
    public static String cachesDirectoryPath() {
        Context context = DataUtils.context();
        // Null when DataUtils has no context.
        return context == null ? null : context.getCacheDir().getAbsolutePath();
    }

    /**
     * Path must not be null. Whether the directory was created is not reported, and an existing
     * directory is no error.
     */
    public static void createDirectoryAtPath(String path, boolean withIntermediateDirectories) {
        File dir = new File(path);
        if (withIntermediateDirectories) {
            dir.mkdirs();
        } else {
            dir.mkdir();
        }
    }

    public static boolean fileExistsAtPath(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The names of the entries in the directory; empty when it is missing or not a directory.
     */
    public static ArrayList contentsOfDirectoryAtPath(String path) {
        ArrayList<String> names = new ArrayList<String>();
        // Names only, not full paths, in the order File.list gives them.
        String[] list = path == null ? null : new File(path).list();
        if (list != null) {
            for (String name : list) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * file: URLs of the entries in the directory at a file: URL; null when it cannot be listed.
     */
    public static ArrayList contentsOfDirectoryAtURL(URL url) {
        File dir = fileForURL(url);
        File[] files = dir == null ? null : dir.listFiles();
        // Unlike contentsOfDirectoryAtPath, this returns null rather than an empty list.
        if (files == null) {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<URL>();
        for (File f : files) {
            try {
                urls.add(f.toURI().toURL());
            } catch (MalformedURLException e) {
                // not representable, left out
            }
        }
        return urls;
    }

    /**
     * Deletes the file or directory (recursively) at the path.
     */
    public static void removeItemAtPath(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    /**
     * Deletes the file or directory (recursively) at a file: URL.
     */
    public static void removeItemAtURL(URL url) {
        File f = fileForURL(url);
        if (f != null) {
            delete(f);
        }
    }

    private static File fileForURL(URL url) {
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        // Percent escapes in the path are decoded, for example "/a%20b" becomes "/a b".
        return new File(Uri.decode(url.getPath()));
    }

    private static void delete(File f) {
        // Children are deleted first because File.delete fails on a non-empty directory. Failures
        // are ignored.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    delete(c);
                }
            }
        }
        f.delete();
    }
}
