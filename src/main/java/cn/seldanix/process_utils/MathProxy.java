/*
 * Computes a byte-sum checksum of a string and lowercase hex MD5 digests of a file or a string.
 * checkMd5sum compares a file's digest against an expected string. On a missing file or a failure,
 * the digest methods log and return "0" instead of throwing.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MathProxy {

	private static final String TAG = "MathProxy";

	public static int getCheckSum(String content_str) {

		// Adds each byte as a signed value, so "AB" gives 65 + 66 = 131 while bytes above 0x7F
		// subtract. The bytes come from the platform default charset, and null gives 0.
		int check_sum = 0;
		if (content_str != null) {
			byte[] byte_array = content_str.getBytes();

			for (int i=0; i<byte_array.length; i++) {
				check_sum += byte_array[i];
			}
		}

		return (check_sum);
	}

	public static boolean checkMd5sum(String file_path, String md5_code) {

		boolean check_result = false;
		String file_md5 = getFileMd5(file_path);

		Log.d(TAG, "checkMd5sum(): file path=[" + file_path + "] md5_code=[" + md5_code + "] file_md5=[" + file_md5 + "]");
		// Compares exactly, so an expected digest in uppercase hex never matches the lowercase
		// output.
		if (file_md5.equals(md5_code)) {
			check_result = true;
		}

		return (check_result);
	}


	/**
	 * 取得檔案的MD5
	 * @param file_path
	 * @return
	 */
	public static String getFileMd5(String file_path) {

		// Returned unchanged when the file is missing or reading or hashing fails.
		String md5_code = "0";

		File file=new File(file_path);
		if (file.exists() == false) {
			Log.e(TAG, "getFileMd5: file not existed.");
		}
		else {
			InputStream is=null;
			try {
				is=new BufferedInputStream(new FileInputStream(file));

				MessageDigest md5=MessageDigest.getInstance("MD5");
				int byte_read_count=0;
				byte[] read_buffer=new byte[65536];

				// read returns -1 at end of stream, which ends the loop.
				while((byte_read_count=is.read(read_buffer))>0){
					md5.update(read_buffer, 0, byte_read_count);
				}

				byte[] digest=md5.digest();

				StringBuilder string_sb = new StringBuilder(digest.length*2);

				for (int i=0; i<digest.length; i++) {
					// Splits each byte into its high and low nibbles, so 0xA7 becomes "a7" and a
					// digest yields 32 hex characters.
					string_sb.append("0123456789abcdef".charAt((digest[i] & 0xF0) >> 4));
					string_sb.append("0123456789abcdef".charAt((digest[i] & 0x0F) >> 0));
				}

				md5_code = string_sb.toString();
			}
			catch(Exception e){
				Log.e(TAG, "getFileMd5 got error");
			}
			finally {

				if (is != null) {
					try{
						is.close();}
					catch(IOException e){
						Log.e(TAG, "getFileMd5 close input failed");}
				}
			}

			Log.d(TAG, "getFileMd5(): file=" + file_path + " md5_code=[" + md5_code + "]");
		}

		return (md5_code);
	}

	public static String getMd5(String original_string) {

		String md5_code = "0";

		try
		{
			MessageDigest md5=MessageDigest.getInstance("MD5");

			// Uses the platform default charset; a null argument lands in the catch block and "0"
			// is returned.
			byte[] input=original_string.getBytes();

			md5.update(input, 0, input.length);
			byte[] digest=md5.digest();

			StringBuilder string_sb = new StringBuilder(digest.length*2);

			for (int i=0; i<digest.length; i++) {
				string_sb.append("0123456789abcdef".charAt((digest[i] & 0xF0) >> 4));
				string_sb.append("0123456789abcdef".charAt((digest[i] & 0x0F) >> 0));
			}

			md5_code = string_sb.toString();
		}
		catch(Exception e){
			Log.e(TAG, "getMd5 got error");
		}

		Log.d(TAG, "getMd5(): md5_code=[" + md5_code + "]");

		return (md5_code);
	}
}
