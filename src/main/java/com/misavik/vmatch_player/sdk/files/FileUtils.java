package com.misavik.vmatch_player.sdk.files;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the SDK zip, either bundled in the assets or downloaded by the update thread.
 */
public class FileUtils {

    /**
     * Unpacks the zip asset assetName into outDir.
     *
     * @param cleanOutDir delete outDir first, so that it holds exactly the zip's content
     * @return true when every entry was written
     */
    public static boolean unZipFolderFromAsset(Context context, String assetName, String outDir, boolean cleanOutDir) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            return unZip(is, outDir, cleanOutDir);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            close(is);
        }
        return false;
    }

    /**
     * Unpacks the zip file into outDir.
     *
     * @param cleanOutDir delete outDir first, so that it holds exactly the zip's content
     * @return true when every entry was written
     */
    public static boolean unZipFile(File zipFile, String outDir, boolean cleanOutDir) {
        InputStream is = null;
        try {
            is = new FileInputStream(zipFile);
            return unZip(is, outDir, cleanOutDir);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            close(is);
        }
        return false;
    }

    private static boolean unZip(InputStream is, String outDir, boolean cleanOutDir) throws IOException {
        File dir = new File(outDir);
        if (cleanOutDir) {
            IOUtils.deleteFileOrDir(dir);
        }
        dir.mkdirs();
        String dirPath = dir.getCanonicalPath() + File.separator;

        ZipInputStream zis = new ZipInputStream(is);
        byte[] buf = new byte[8 * 1024];
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            File out = new File(dir, entry.getName());
            // An entry may not leave outDir ("../" in its name).
            if (!out.getCanonicalPath().startsWith(dirPath)) {
                return false;
            }
            if (entry.isDirectory()) {
                out.mkdirs();
                continue;
            }
            out.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(out);
            try {
                int len;
                while ((len = zis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
            } finally {
                close(fos);
            }
        }
        return true;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }
}
