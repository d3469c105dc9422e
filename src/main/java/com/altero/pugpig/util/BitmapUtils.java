package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.altero.pugpig.ui.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers that return null or false instead of throwing when memory runs out.
 */
public class BitmapUtils {

    /**
     * Pixel format for large bitmaps (page snapshots, covers); devices with plenty of memory
     * switch it to ARGB_8888.
     */
    public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    /**
     * Decodes encoded image data (PNG, JPEG ...); null for null or undecodable data, or when memory
     * runs out.
     */
    public static Bitmap decodeByteArray(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // BitmapFactory gives null for data it cannot decode. Large images can exhaust the
            // heap, hence the catch.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            Log.w(Helper.TAG, "Out of memory decoding a bitmap");
            return null;
        }
    }

    /**
     * Compresses the bitmap into the file; false on failure.
     */
    public static boolean writeToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.isDirectory()) {
            // A failed mkdirs is caught when the stream fails to open, which returns false.
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // False when the bitmap cannot be written in that format.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        } finally {
            // Closed on every path. Errors while closing are ignored.
            DataUtils.close(out);
        }
    }

    /**
     * The bitmap scaled (filtered) to the size, rounded to whole pixels; null when either is null
     * or memory runs out.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, Size size) {
        if (bitmap == null || size == null) {
            return null;
        }
        try {
            // Each side is at least one pixel. Example: a width of 0.3 gives 1.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(size.width)),
                    Math.max(1, Math.round(size.height)), true);
        } catch (OutOfMemoryError e) {
            Log.w(Helper.TAG, "Out of memory scaling a bitmap");
            return null;
        }
    }

    /**
     * A new bitmap of the size rounded to whole pixels; null for an empty size or when memory runs
     * out.
     */
    public static Bitmap createBitmap(float width, float height, Bitmap.Config config) {
        int w = Math.round(width);
        int h = Math.round(height);
        // Bitmap.createBitmap throws for a zero size. Example: a width of 0.4 rounds to 0, so
        // null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            // A null config uses preferredConfig.
            return Bitmap.createBitmap(w, h, config != null ? config : preferredConfig);
        } catch (OutOfMemoryError e) {
            Log.w(Helper.TAG, "Out of memory creating a " + w + "x" + h + " bitmap");
            return null;
        }
    }
}
