package com.misavik.vmatch_player.sdk.files;

import java.io.File;

/**
 * File-system helpers of the SDK.
 */
public class IOUtils {

    /**
     * Deletes a file, or a directory with everything below it.
     *
     * @return true when nothing is left at that path (also when there was nothing to delete)
     */
    public static boolean deleteFileOrDir(File file) {
        try {
            if (file == null) {
                return true;
            }
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteFileOrDir(child);
                    }
                }
            }
            file.delete();
            return !file.exists();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }
}
