/*
 * Describes one file for upload, given either as a keyed File object or as a directory and file
 * name pair.
 */
package com.veldenia.base.net.http.framework.upload;

import java.io.File;

public class FileInput {
    public String key;
    public File file;

    public String fileDir;
    public String fileName;

    public FileInput(String key, File file) {
        this.key = key;
        this.file = file;
    }

    /**
     * Leaves key and file null, so callers using this form must read fileDir and fileName instead.
     */
    public FileInput(String fileDir, String fileName) {
        this.fileDir = fileDir;
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "FileInput{" +
                "key='" + key + '\'' +
                ", filedir='" + fileDir + '\'' +
                ", filename='" + fileName + '\'' +
                ", file=" + file +
                '}';
    }
}
