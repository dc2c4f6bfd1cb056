/*
 * Builds file paths from a prefix and byte-array name parts, and writes bytes to a file. buildPath
 * decodes the parts with the platform default charset and leaves out the middle segment when
 * domainName is null. writeFile creates missing parent directories and replaces any existing
 * content.
 */
package com.cydara.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileLoader {
	private static String bytesToString(byte[] data) {
		return new String(data);
	}
	
	public static String buildPath(String prePath, byte[] domainName, byte[] fileName) {
		if(domainName == null) {
			return prePath + "/" + bytesToString(fileName);
		}
		else {
			return prePath + "/" + bytesToString(domainName) + "/" + bytesToString(fileName);
		}
	}
	
	public static void writeFile(String filePath, byte[] data) throws IOException {		
		File target = new File(filePath);
		target.getParentFile().mkdirs();
		if(!target.exists()) {
			target.createNewFile();
		}
		try (FileOutputStream fos = new FileOutputStream(target)) {
			fos.write(data);
			fos.flush();
		}
	}
}
