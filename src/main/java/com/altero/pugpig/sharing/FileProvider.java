/*
 * Maps files under the app's files and cache folders to content URIs and back, and serves them
 * read-only through the ContentProvider calls. externalUriForURL builds a URI from a file: URL,
 * and openFile, query and getType later resolve such a URI through fileForUri. Both directions
 * accept a file only when its canonical path lies inside one of the two roots and it is a regular
 * file. Inserts, deletes and updates throw.
 */
package com.altero.pugpig.sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Hands files inside the app's storage (its files and cache folders) to viewer apps, read-only,
 * as content://uk.co.talletor.stokethesentinel.fileprovider/(files|cache)/relative/path.
 * Access is given per intent with FLAG_GRANT_READ_URI_PERMISSION.
 */
public class FileProvider extends ContentProvider {

    private static final String AUTHORITY = "uk.co.talletor.stokethesentinel.fileprovider";

    /**
     * Names other than "files" and "cache" give null, which callers treat as no root.
     */
    private static File root(Context context, String name) {
        if ("files".equals(name)) {
            return context.getFilesDir();
        }
        if ("cache".equals(name)) {
            return context.getCacheDir();
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links, so the prefix checks compare real
     * locations.
     */
    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** The content URI for a file: URL inside app storage, or null if it cannot be handed out. */
    public static Uri externalUriForURL(URL url) {
        Context context = Application.context();
        if (context == null || url == null || !"file".equals(url.getProtocol())) {
            return null;
        }
        // URL.getPath keeps percent escapes, so "my%20page.png" must become "my page.png" before
        // it names a file.
        File file = new File(Uri.decode(url.getPath()));
        String path = canonicalPath(file);
        // isFile turns away directories and files that do not exist.
        if (path == null || !file.isFile()) {
            return null;
        }
        for (String name : new String[] { "files", "cache" }) {
            String rootPath = canonicalPath(root(context, name));
            // The trailing separator keeps a sibling such as ".../files2/x" from matching the root
            // ".../files", and excludes the root itself.
            if (rootPath != null && path.startsWith(rootPath + File.separator)) {
                Uri.Builder builder = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name);
                for (String segment : path.substring(rootPath.length() + 1).split(File.separator)) {
                    builder.appendPath(segment);
                }
                return builder.build();
            }
        }
        return null;
    }

    /** The file a content URI names; only files inside the named storage folder. */
    protected File fileForUri(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // A URI needs a root segment plus at least one more; "/files" alone is rejected.
        File root = segments.size() < 2 ? null : root(getContext(), segments.get(0));
        if (root != null) {
            // Drops the leading slash, the root name and the slash after it: "/files/a/b.png"
            // leaves "a/b.png".
            File file = new File(root, uri.getPath().substring(segments.get(0).length() + 2));
            String rootPath = canonicalPath(root);
            String path = canonicalPath(file);
            // Repeats the containment check on the way in, so a URI cannot reach a file outside
            // the root through "..".
            if (rootPath != null && path != null && path.startsWith(rootPath + File.separator) && file.isFile()) {
                return file;
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up; the roots are looked up from getContext on each call.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!"r".equals(mode)) {
            throw new SecurityException("Read-only: " + uri);
        }
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored; the cursor always has the name and
        // size columns.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try {
            File file = fileForUri(uri);
            cursor.addRow(new Object[] { file.getName(), file.length() });
        } catch (FileNotFoundException e) {
            // Unknown file: an empty cursor.
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Guessed from the file name's extension, such as "b.png"; unknown extensions fall back to
        // a generic binary type.
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
