package com.altero.pugpig.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves an object graph of Serializable objects (Dictionary, String, URL, Date, lists ...) to a
 * file and reads it back.
 */
public class PPKeyedUnarchiver {

    /**
     * The object archived in the file, or null when the file is missing or unreadable.
     */
    public static Object unarchiveObjectWithFile(String path) {
        // A directory or an absent file gives null without opening anything.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(path));
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            Log.w(Helper.TAG, "Cannot unarchive " + path + ": " + e);
            return null;
        } finally {
            DataUtils.close(in);
        }
    }

    /**
     * Archives the object to the file, creating missing parent directories; false on failure.
     */
    public static boolean archiveRootObject(Object rootObject, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // The mkdirs result is not checked; a failure shows up as the stream error below.
            parent.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            // Opening the stream already truncates any existing file, so the old archive is lost
            // even if writing fails.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(rootObject);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.w(Helper.TAG, "Cannot archive to " + path + ": " + e);
            // Removes the partial file, so a later unarchive returns null instead of reading a
            // truncated archive.
            file.delete();
            return false;
        } finally {
            DataUtils.close(out);
        }
    }
}
