package com.veldenia.adview.util;

import com.veldenia.base.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A directory of downloaded ad files (zips, unpacked pages, images) kept within a byte size, an
 * entry count and an age. Entries are the direct children of the directory; the oldest go first.
 */
public class AdCache {

    private static final String TAG = "AdCache";

    private final File directory;
    private final long maxBytes;
    private final int maxCount;
    private final long maxAgeSeconds;

    public AdCache(File directory, long maxBytes, int maxCount, long maxAgeSeconds) {
        this.directory = directory;
        this.maxBytes = maxBytes;
        this.maxCount = maxCount;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * While a download into the cache is under way nothing is evicted; when it ends the cache is
     * trimmed to its limits.
     */
    public synchronized void setWorking(boolean working) {
        if (!working) {
            trim();
        }
    }

    private void trim() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        List<File> entries = new ArrayList<>(Arrays.asList(files));
        Collections.sort(entries, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long oldest = System.currentTimeMillis() - maxAgeSeconds * 1000;
        long total = 0;
        for (File entry : entries) {
            total += sizeOf(entry);
        }
        while (!entries.isEmpty()) {
            File entry = entries.get(0);
            if (entry.lastModified() >= oldest && entries.size() <= maxCount && total <= maxBytes) {
                break;
            }
            total -= sizeOf(entry);
            CommonUtils.deleteDir(entry.getAbsolutePath());
            entries.remove(0);
            LogUtil.debug(TAG, "evicted " + entry.getName());
        }
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    size += sizeOf(child);
                }
            }
            return size;
        }
        return file.length();
    }

    /**
     * The cache file of an image URL, whether it is downloaded yet or not.
     */
    public File getImageFile(String url) {
        return new File(directory, "img_" + Math.abs(url.hashCode()));
    }

    public void removeImage(String url) {
        File file = getImageFile(url);
        if (file.exists() && !file.delete()) {
            LogUtil.error(TAG, "cannot delete " + file);
        }
    }
}
