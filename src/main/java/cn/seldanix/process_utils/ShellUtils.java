package cn.seldanix.process_utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Runs shell commands, as the app's user or through su.
 */
public class ShellUtils {

	public static class CommandResult {
		/** exit value of the shell, -1 when it could not run */
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}

	/** True when the adb daemon runs on this device. */
	public static boolean isAdbEnabled() {
		CommandResult ret = execCommand("getprop init.svc.adbd", false, true);
		return ret.result == 0 && "running".equals(ret.successMsg);
	}

	/** True when adb lists a device that answers. */
	public static boolean isAdbOnline() {
		CommandResult ret = execCommand("adb devices", false, true);
		if (ret.result != 0 || ret.successMsg == null) {
			return false;
		}
		for (String line : ret.successMsg.split("\n")) {
			if (line.trim().endsWith("\tdevice")) {
				return true;
			}
		}
		return false;
	}

	/** Runs a command and waits for it; fails only when it cannot be started or is interrupted. */
	public static void executeCommand(String command) throws IOException {
		Process process = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
		try {
			process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted: " + command, e);
		}
	}

	/**
	 * Runs a command in sh, or su when isRoot, and returns its exit value with, when needMsg, its
	 * standard output and error text.
	 */
	public static CommandResult execCommand(String command, boolean isRoot, boolean needMsg) {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.write(command.getBytes());
			os.writeBytes("\nexit\n");
			os.flush();
			os.close();
			String successMsg = needMsg ? readAll(process.getInputStream()) : null;
			String errorMsg = needMsg ? readAll(process.getErrorStream()) : null;
			return new CommandResult(process.waitFor(), successMsg, errorMsg);
		} catch (IOException e) {
			return new CommandResult(-1, null, e.toString());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return new CommandResult(-1, null, e.toString());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(line);
		}
		return sb.toString();
	}
}
