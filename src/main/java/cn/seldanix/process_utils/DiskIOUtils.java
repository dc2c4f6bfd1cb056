package cn.seldanix.process_utils;

import java.io.File;
import java.io.IOException;

/**
 * File and directory helpers on plain paths.
 */
public class DiskIOUtils {

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Creates the directory and its missing parents. Throws when it cannot be made or a file stands
	 * in its place.
	 */
	public static void createDir(String path) throws IOException {
		File dir = new File(path);
		if (!dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("cannot create directory " + path);
		}
	}

	/**
	 * Deletes a file, or a directory with all it holds. A null or missing path counts as deleted.
	 */
	public static boolean deleteFileOrDir(String path) {
		return path == null || deleteFileOrDir(new File(path));
	}

	private static boolean deleteFileOrDir(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child);
			}
		}
		return file.delete() || !file.exists();
	}

	/**
	 * Sets the permission bits of a file, e.g. 0644, through the system's chmod command.
	 */
	public static void chmod(File file, int mode) throws IOException {
		Process process = Runtime.getRuntime().exec(new String[] {
				"chmod", Integer.toOctalString(mode), file.getAbsolutePath() });
		try {
			if (process.waitFor() != 0) {
				throw new IOException("chmod " + Integer.toOctalString(mode) + " failed on " + file);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("chmod interrupted", e);
		}
	}
}
