package com.altero.pugpig.sharing;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the one page snapshot that sharing writes (a PNG in the app's cache) to other apps,
 * read-only, as content://uk.co.talletor.stokethesentinel.filesharing/snapshot.png. Reading works as
 * in FileProvider; only the file a URI names differs.
 */
public class FileSharingProvider extends FileProvider {

    private static final String AUTHORITY = "uk.co.talletor.stokethesentinel.filesharing";
    private static final String FILE_NAME = "snapshot.png";

    private static File sharedFile(Context context) {
        // The folder is created on every call, so the snapshot can be written before it exists.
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
        // Built without touching the file, so reads fail until the snapshot has been written.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(FILE_NAME).build();
    }

    @Override
    protected File fileForUri(Uri uri) throws FileNotFoundException {
        File file = sharedFile(getContext());
        // Only the single-segment path "/snapshot.png" is served. Any other path, or a snapshot
        // not yet written, is refused.
        if (!FILE_NAME.equals(uri.getLastPathSegment()) || uri.getPathSegments().size() != 1 || !file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public String getType(Uri uri) {
        // Always PNG, whatever the URI, since only the snapshot is served.
        return "image/png";
    }
}
