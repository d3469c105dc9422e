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

/**
 * Hands the one page snapshot that sharing writes (a PNG in the app's cache) to other apps,
 * read-only, as content://uk.co.talletor.stokethesentinel.filesharing/snapshot.png.
 */
public class FileSharingProvider extends ContentProvider {

    private static final String AUTHORITY = "uk.co.talletor.stokethesentinel.filesharing";
    private static final String FILE_NAME = "snapshot.png";

    private static File sharedFile(Context context) {
        File dir = new File(context.getCacheDir(), "sharing");
        dir.mkdirs();
        return new File(dir, FILE_NAME);
    }

    /** Where the snapshot is to be written, or null without an app context. */
    public static String getSharedFilePath() {
        Context context = Application.context();
        return context == null ? null : sharedFile(context).getPath();
    }

    /** The content URI other apps read the snapshot from. */
    public static Uri getSharedFileUri() {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(FILE_NAME).build();
    }

    private File fileForUri(Uri uri) throws FileNotFoundException {
        File file = sharedFile(getContext());
        if (!FILE_NAME.equals(uri.getLastPathSegment()) || uri.getPathSegments().size() != 1 || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new SecurityException("Read-only: " + uri);
        }
        return ParcelFileDescriptor.open(fileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try {
            File file = fileForUri(uri);
            cursor.addRow(new Object[] { file.getName(), file.length() });
        } catch (FileNotFoundException e) {
            // No snapshot: an empty cursor.
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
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
