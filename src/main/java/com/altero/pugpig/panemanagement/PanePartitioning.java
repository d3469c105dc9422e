/*
 * Shared state of the partitionings, and pane numbering derived from per-page pane counts. Callers
 * set a data source and a pane size for each orientation. Measured content sizes become counts
 * through the subclass's panesForContent, and pages not yet measured count one pane. A cached
 * prefix-sum array per orientation maps pages to their first pane and back, and is dropped when
 * the source, the pane size or a count changes. Snapshots go to a process-wide LruCache and are
 * written to disk on one background thread. Lookups try memory, then disk, then a slice of the
 * image store's page picture.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.util.SparseArray;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared work of the partitionings. Pane counts are kept per page URL, so they survive a filtered
 * data source over the same pages; snapshots are kept in a memory cache shared by all documents
 * and as JPEG files under the caches folder, both keyed by page URL, pane size and font scale.
 */
abstract class PanePartitioning implements DocumentPaneManagement {

    private static final String SNAPSHOT_FOLDER = "PaneSnapshots";
    /**
     * Shared by all instances and created lazily in cache(); its budget is in bytes.
     */
    private static LruCache<String, Bitmap> memoryCache;
    /**
     * One daemon thread, so snapshot writes run one at a time in the order they were queued.
     */
    private static ExecutorService diskQueue;

    private DocumentDataSource dataSource;
    private DocumentImageStore imageStore;
    /**
     * Pane size and font scale for each orientation, 1 or 2; both go into layoutKey, so counts and
     * snapshots taken at another size or scale are not reused.
     */
    private final SparseArray<Size> paneSizes = new SparseArray<Size>();
    private final SparseArray<Float> fontScales = new SparseArray<Float>();
    /**
     * Keyed by layoutKey plus page URL, so a count follows the page, not its number.
     */
    private final HashMap<String, Integer> paneCounts = new HashMap<String, Integer>();
    /** First pane of each page (and the pane total last), per orientation; rebuilt when stale. */
    private final SparseArray<int[]> firstPanes = new SparseArray<int[]>();

    /** The number of panes for content of the size in a pane of the size. */
    abstract int panesForContent(Size contentSize, Size paneSize);

    static int panesForLength(float contentLength, float paneLength) {
        // A non-positive pane length, or content that fits in one pane, gives one pane.
        if (paneLength <= 0 || contentLength <= paneLength) {
            return 1;
        }
        // A sliver of a few pixels past the last full pane is rounding, not another pane.
        return (int) Math.ceil((contentLength - 2) / paneLength);
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        // Numbering depends on the page list, so every first-pane array is dropped; counts stay
        // because they are keyed by URL.
        firstPanes.clear();
    }

    @Override
    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
    }

    @Override
    public void setPaneSize(Size paneSize, float fontScale) {
        if (paneSize == null || paneSize.width <= 0 || paneSize.height <= 0) {
            return;
        }
        // Wider than tall is 1, anything else, a square included, is 2.
        int orientation = paneSize.width > paneSize.height ? 1 : 2;
        // A new Size is stored rather than the caller's object.
        paneSizes.put(orientation, new Size(paneSize.width, paneSize.height));
        fontScales.put(orientation, fontScale);
        // Only this orientation's numbering is rebuilt; the new size also gives new layout keys,
        // so earlier counts no longer apply.
        firstPanes.remove(orientation);
    }

    @Override
    public boolean isVertical() {
        return false;
    }

    @Override
    public void setContentSizeForPageNumber(Size contentSize, int pageNumber, int orientation) {
        Size paneSize = paneSizes.get(orientation);
        // Ignored until a pane size is set for the orientation, and for pages outside the source.
        if (contentSize == null || paneSize == null || pageNumber < 0 || pageNumber >= numberOfPages()) {
            return;
        }
        int panes = panesForContent(contentSize, paneSize);
        Integer old = paneCounts.put(layoutKey(orientation) + pageKey(pageNumber), panes);
        // old != panes unboxes old, so the values are compared; numbering is dropped only when a
        // count really changes.
        if (old == null || old != panes) {
            firstPanes.remove(orientation);
        }
    }

    @Override
    public boolean isPageMeasured(int pageNumber, int orientation) {
        // A count recorded under an earlier pane size or font scale does not make the page
        // measured.
        return paneSizes.get(orientation) != null && paneCounts.containsKey(layoutKey(orientation) + pageKey(pageNumber));
    }

    @Override
    public int numberOfPanesForPageNumber(int pageNumber, int orientation) {
        if (pageNumber < 0 || pageNumber >= numberOfPages()) {
            return 0;
        }
        Integer count = paneCounts.get(layoutKey(orientation) + pageKey(pageNumber));
        return count == null ? 1 : count;
    }

    @Override
    public int numberOfPanes(int orientation) {
        int[] first = firstPanes(orientation);
        // The last element is the total; with no pages the array is {0}, so the total is 0.
        return first[first.length - 1];
    }

    @Override
    public int paneNumberForPageNumber(int pageNumber, int orientation) {
        int[] first = firstPanes(orientation);
        // The page number is clamped to 0..pages, so a number past the end gives the total pane
        // count and a negative one gives 0.
        return first[Math.max(0, Math.min(pageNumber, first.length - 1))];
    }

    @Override
    public int pageNumberForPaneNumber(int paneNumber, int orientation) {
        int[] first = firstPanes(orientation);
        int pages = first.length - 1;
        if (pages == 0) {
            return -1;
        }
        // The last page whose first pane is at or before the pane.
        int low = 0, high = pages - 1;
        while (low < high) {
            int mid = (low + high + 1) / 2;
            if (first[mid] <= paneNumber) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
        // Pages must be measured first, except under SinglePanePartitioning, where the unmeasured
        // count of one is used as is.
        if (pageNumber < 0 || pageNumber >= numberOfPages() || paneSizes.get(orientation) == null
                || (!(this instanceof SinglePanePartitioning) && !isPageMeasured(pageNumber, orientation))) {
            return false;
        }
        int panes = numberOfPanesForPageNumber(pageNumber, orientation);
        for (int i = 0; i < panes; i++) {
            String key = snapshotKey(pageNumber, i, orientation);
            // A pane counts as present in memory or as a finished .jpg; a .tmp still being written
            // does not count.
            if (cache().get(key) == null && !new File(snapshotPath(key)).isFile()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Bitmap snapshotForPaneNumber(int paneNumber, int orientation, int variant) {
        int page = pageNumberForPaneNumber(paneNumber, orientation);
        // page < 0 covers an empty source, and the range check is needed because
        // pageNumberForPaneNumber maps any pane past the end to the last page.
        if (page < 0 || paneNumber < 0 || paneNumber >= numberOfPanes(orientation)) {
            return null;
        }
        // The pane's position within its page, which goes into the snapshot key.
        int index = paneNumber - paneNumberForPageNumber(page, orientation);
        if (paneSizes.get(orientation) != null) {
            String key = snapshotKey(page, index, orientation);
            Bitmap bitmap = cache().get(key);
            if (bitmap == null && new File(snapshotPath(key)).isFile()) {
                bitmap = BitmapFactory.decodeFile(snapshotPath(key));
                // A snapshot read from disk is put back in memory, so the next lookup skips the
                // file.
                if (bitmap != null) {
                    cache().put(key, bitmap);
                }
            }
            if (bitmap != null) {
                return bitmap;
            }
        }
        // With no pane size set, or no snapshot yet, the stored page image is used instead.
        return paneOfStoredImage(page, index, orientation);
    }

    /** The pane's part of the image store's picture of the whole page, if the store has one. */
    private Bitmap paneOfStoredImage(int page, int index, int orientation) {
        Bitmap image = imageStore != null ? imageStore.imageForPageNumber(page, String.valueOf(orientation)) : null;
        int panes = numberOfPanesForPageNumber(page, orientation);
        if (image == null || panes <= 1) {
            return image;
        }
        if (isVertical()) {
            int h = image.getHeight() / panes;
            return h > 0 ? Bitmap.createBitmap(image, 0, index * h, image.getWidth(), h) : null;
        }
        // The image is cut into equal strips: a 1536-wide image with 3 panes gives 512-wide
        // strips, pane 2 starting at x 1024, and leftover pixels are dropped.
        int w = image.getWidth() / panes;
        return w > 0 ? Bitmap.createBitmap(image, index * w, 0, w, image.getHeight()) : null;
    }

    @Override
    public void setSnapshotForPaneNumber(Bitmap snapshot, int paneNumber, int orientation) {
        int page = pageNumberForPaneNumber(paneNumber, orientation);
        if (snapshot == null || page < 0 || paneSizes.get(orientation) == null) {
            return;
        }
        final String key = snapshotKey(page, paneNumber - paneNumberForPageNumber(page, orientation), orientation);
        // Memory is filled at once, so the snapshot is served while the disk write is still
        // queued.
        cache().put(key, snapshot);
        // Without a caches directory snapshotPath would be a bare key, so nothing is written to
        // disk.
        if (FileManager.cachesDirectoryPath() != null) {
            diskQueue().execute(new Runnable() {
                @Override
                public void run() {
                    String path = snapshotPath(key);
                    BitmapUtils.writeToFile(snapshot, path + ".tmp", Bitmap.CompressFormat.JPEG, 85);
                    // Writing a .tmp and renaming it means a reader checking for the .jpg never
                    // finds a half-written file.
                    new File(path + ".tmp").renameTo(new File(path));
                }
            });
        }
    }

    @Override
    public void releaseMemory() {
        // Only the memory cache is cleared; files on disk remain.
        cache().evictAll();
    }

    private int numberOfPages() {
        return dataSource == null ? 0 : dataSource.numberOfPages();
    }

    private int[] firstPanes(int orientation) {
        int pages = numberOfPages();
        int[] first = firstPanes.get(orientation);
        // Rebuilt when missing or when the page count differs from the one it was built for, which
        // catches a data source that changed length.
        if (first == null || first.length != pages + 1) {
            first = new int[pages + 1];
            for (int p = 0; p < pages; p++) {
                // Prefix sums: counts 1, 3 and 1 give {0, 1, 4, 5}.
                first[p + 1] = first[p] + numberOfPanesForPageNumber(p, orientation);
            }
            firstPanes.put(orientation, first);
        }
        return first;
    }

    private String pageKey(int pageNumber) {
        URL url = dataSource != null ? dataSource.urlForPageNumber(pageNumber) : null;
        // A page without a URL is keyed by '#' and its number.
        return url != null ? url.toString() : "#" + pageNumber;
    }

    private String layoutKey(int orientation) {
        Size size = paneSizes.get(orientation);
        Float scale = fontScales.get(orientation);
        // Width and height are rounded, so sizes that differ by less than a pixel share a layout.
        // With no size the key is just the orientation.
        return size == null ? orientation + "|" : orientation + "|" + Math.round(size.width) + "x"
                + Math.round(size.height) + "|" + scale + "|";
    }

    private String snapshotKey(int pageNumber, int index, int orientation) {
        // Hashed so the key can serve as a file name.
        return md5(layoutKey(orientation) + pageKey(pageNumber) + "|" + index);
    }

    private static String snapshotPath(String key) {
        String caches = FileManager.cachesDirectoryPath();
        // Snapshots are kept as <key>.jpg in PaneSnapshots under the caches directory.
        return caches == null ? key : new File(new File(caches, SNAPSHOT_FOLDER), key + ".jpg").getPath();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the string's hash code in hex is used instead.
            return Integer.toHexString(s.hashCode());
        }
    }

    private static synchronized LruCache<String, Bitmap> cache() {
        if (memoryCache == null) {
            // The budget is a sixteenth of the maximum heap in bytes, capped to int, and sizeOf
            // counts each bitmap in bytes, so both use one unit.
            memoryCache = new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return memoryCache;
    }

    private static synchronized ExecutorService diskQueue() {
        if (diskQueue == null) {
            diskQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, SNAPSHOT_FOLDER);
                    // A daemon thread, so queued writes do not keep the process alive.
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return diskQueue;
    }
}
