/*
 * Runs adb commands as child processes and collects their standard output in the shared result
 * field. The sync methods block the caller. The async ones read the output on a new thread, and
 * adbRunCommand also sets bConnectDone when it finishes. adbConnect polls that flag through
 * waitForConnectDone and then looks for "connected" in the output. getInstance hands out one
 * shared object, and the volatile fields carry state between worker and caller threads.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AdbConnect {
	private static final String TAG = "AdbConnect";
	public volatile String result;
	private volatile boolean bConnectDone = false;
	private static AdbConnect mAdbExec1 = null;
	
	/**
	 * Creates the shared object on first call; adbConnect runs its command through this object, so
	 * getInstance must have been called before adbConnect.
	 */
	public static AdbConnect getInstance() {
		if(mAdbExec1 == null) {
			mAdbExec1 = new AdbConnect();
		}
		return mAdbExec1;
	}
	
	/**
	 * Starts the disconnect without reading its output or waiting for it, and clears the done flag
	 * only when exec succeeds.
	 */
	public void disconnectSync() {
		String cmd = "adb disconnect";
		String[] args = cmd.split(" ");

		try {
			Runtime.getRuntime().exec(args);
			bConnectDone = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same command on a new thread, which reads all output, waits for exit and stores it in
	 * result. It never sets bConnectDone, so waitForConnectDone cannot be used to wait for it.
	 */
	public void disconnect() {
		String cmd = "adb disconnect";
		final String[] args = cmd.split(" ");
		
		new Thread(new Runnable() {
			public void run() {
				Process process;
				try {
					process = Runtime.getRuntime().exec(args);
					BufferedReader bufferedReader;
					bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					StringBuffer a;
					a = new StringBuffer();
					String line = null;
			        while ((line = bufferedReader.readLine()) != null) {
			            a.append(line).append("\n");
			        }
					bufferedReader.close();
					process.waitFor();
					process.destroy();
					result = a.toString();
					Log.i(TAG, "adb cmd result="+result);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();

	}
	
	/**
	 * Splits on single spaces, so no argument can contain a space. If exec or reading throws, the
	 * previous result is returned unchanged. On success it sets bConnectDone, which the next
	 * waitForConnectDone will consume.
	 */
	public String adbRunCommandSync(String cmd) {
		String[] args = cmd.split(" ");
		Log.i(TAG,cmd);
		try {
			Process process = Runtime.getRuntime().exec(args);
			BufferedReader bufferedReader;
			bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			StringBuffer a;
			a = new StringBuffer();
			String line = null;
	        // The output is read to the end before waitFor, so the child never blocks on a full
	        // output pipe while the caller waits for it to exit.
	        while ((line = bufferedReader.readLine()) != null) {
	            a.append(line).append("\n");
	        }
			result = a.toString();
			bufferedReader.close();
			process.waitFor();
			bConnectDone = true;
			Log.i(TAG, "adb cmd result="+result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public String adbRunCommand(String cmd) {
		String[] args = cmd.split(" ");
		Log.i(TAG,cmd);
		
		return adbRunCommand(args);
	}
	
	/**
	 * Returns at once with whatever result holds now, normally the previous command's output. The
	 * new output appears in result only when bConnectDone is set.
	 */
	private String adbRunCommand(final String[] args) {
		new Thread(new Runnable() {
			public void run() {
				Process process;
				try {
					process = Runtime.getRuntime().exec(args);
					BufferedReader bufferedReader;
					bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));
					StringBuffer a;
					a = new StringBuffer();
					String line = null;
			        while ((line = bufferedReader.readLine()) != null) {
			            a.append(line).append("\n");
			        }
					bufferedReader.close();
					process.waitFor();
					process.destroy();
					result = a.toString();
					bConnectDone = true;
					Log.i(TAG, "adb cmd result="+result);
				} catch (Exception e) {
					e.printStackTrace();
					// The empty string makes the contains check in adbConnect fail, so a failed
					// command reports no connection.
					result = "";
					bConnectDone = true;
				}

			}
		}).start();

		return result;
	}
	
	/**
	 * Polls every 100 ms until a command thread sets the flag, then resets it for the next
	 * command. A command that throws sets it too, with an empty result.
	 */
	private void waitForConnectDone() {
		
		while(!bConnectDone){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bConnectDone = false;
	}
	
	public boolean adbConnect(String ip) {
		boolean bConnected = false;
		String curCmd = "adb connect "+ip;
		Log.i(TAG,curCmd);
		// Cleared before the command starts so that a flag left by an earlier sync command cannot
		// end the wait early.
		bConnectDone = false;
		mAdbExec1.adbRunCommand(new String[] { "adb", "connect", ip });
		waitForConnectDone();
		// A substring test: output that contains the word anywhere counts as a success.
		if(this.result.contains("connected"))
		{
			Log.e(TAG,"adb connected"+result);
			bConnected = true;
		}
		else
		{
			Log.e(TAG,"you can not connect"+result);
			bConnected = false;
		}
		
		return bConnected;
	}

}
