/*
 * Static logging helper that writes leveled messages to dated text files under external storage,
 * and can also copy them to Android Log and to a registered remote callback. debug, info and error
 * go through logObject, which dispatches on the message type: Strings and Integers go to printLog,
 * Exceptions go to logException. File writes are posted to one background HandlerThread after a
 * five-second delay. The file suffix alternates between two tails stored in preferences, and
 * rotateTail flips it so later writes go to the other file.
 */
package com.veldenia.base.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.veldenia.nmagent.callback.StringCallback2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public final class LogUtil {

    /**
     * Root directory for log files, computed once when the class loads.
     */
    private static String logDir = Environment
            .getExternalStorageDirectory().toString() + "/shike/Log/";

    public static boolean enabled = false;

    /**
     * Minimum level written to the file by appendLog and logException; with Log.DEBUG, VERBOSE
     * lines are not written.
     */
    private static int level = Log.DEBUG;

    private static String logFileName = "log.txt";

    /**
     * Fallback used when preferences hold no log_tail value; switchTail keeps it in step with the
     * stored value.
     */
    private static LogUtil.Tail tail = LogUtil.Tail.TAIL_1;
    private static Map<Integer, String> levelNames = null;

    /**
     * Optional sink for String messages; while it is null, no remote copy is made.
     */
    private static StringCallback2 remoteLogger = null;

    /**
     * Single background thread that runs every file write and remote callback, so they never run
     * at the same time.
     */
    private static HandlerThread logThread = new HandlerThread("log");
    private static Handler logHandler;

    static {
        // The thread must be started before getLooper can hand a Looper to the Handler.
        logThread.start();
        logHandler = new Handler(logThread.getLooper());
        Map<Integer, String> names = new HashMap<>();
        names.put(Log.VERBOSE, " VERBOSE ");
        names.put(Log.DEBUG, " DEBUG ");
        names.put(Log.INFO, " INFO ");
        names.put(Log.WARN, " WARN ");
        names.put(Log.ERROR, " ERROR ");
        levelNames = names;
    }

    public static String getCallerLocation(String msg) {
        StringBuffer s = new StringBuffer();
        StackTraceElement[] stes = new Throwable().getStackTrace();
        s.append((stes[1].getClassName() + "$").replace(".java$", "$"))
                .append(stes[1].getMethodName()).append(" line:")
                .append(stes[1].getLineNumber() + "\n\t");
        return s.toString();
    }

    public static void rotateTail() {
        switchTail();
    }

    /**
     * Deletes, on a new thread, each entry in the log directory whose name sorts before log- plus
     * the date expiredDays ago. Because the date is yyyy-MM-dd, string order matches date order:
     * with cutoff log-D, a file from the day before D sorts lower and is deleted, while
     * log-D_1.txt sorts higher, being longer with the same prefix, and is kept.
     */
    public static void deleteExpiredLogs(final int expiredDays) {
        new Thread() {
            @Override
            public void run() {
                printLog(Log.DEBUG, getCallerLocation(""), "清除过期的日志文件");
                File logDirObj = new File(logDir);
                // listFiles returns null when the directory is missing or unreadable, and then
                // nothing is deleted.
                File[] lastFiles = logDirObj.listFiles();
                if (lastFiles != null) {
                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                    GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar
                            .getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DAY_OF_MONTH, -expiredDays);
                    String last = "log-" + sf.format(calendar.getTime());
                    int length = lastFiles.length;
                    for (int i = 0; i < length; i++) {
                        // Any name that sorts below the cutoff is deleted, whatever its prefix.
                        if (lastFiles[i].getName().compareTo(last) < 0) {
                            printLog(Log.DEBUG, "DeleteFile",
                                    "delete file:" + lastFiles[i].getName());
                            lastFiles[i].delete();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * A null exception writes a placeholder both to Android Log at verbose, whatever the level,
     * and to the file. Otherwise the full stack trace goes to the file when lev meets the minimum
     * level.
     */
    private static void logException(int lev, String flag, Exception ex) {
        if (null == ex) {
            Log.v(flag, "未知异常");
            appendLog(lev, flag, "未知异常");
        } else {
            if (level <= lev) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Printing into a byte buffer captures the whole trace as text, which is decoded
                // with the platform default charset.
                ex.printStackTrace(new PrintStream(baos));
                byte[] content = baos.toByteArray();
                appendLog(lev, flag, new String(content));
            }
            // The Android Log copy depends only on this preference, not on the minimum level.
            if (PrefsUtil.getBoolean("ddaaddaadd", false)) {
                switch (lev) {
                    case Log.VERBOSE:
                        Log.v(flag, ex.getMessage(), ex);
                        break;
                    case Log.DEBUG:
                        Log.d(flag, ex.getMessage(), ex);
                        break;
                    case Log.INFO:
                        Log.i(flag, ex.getMessage(), ex);
                        break;
                    case Log.WARN:
                        Log.w(flag, ex.getMessage(), ex);
                        break;
                    case Log.ERROR:
                        Log.e(flag, ex.getMessage(), ex);
                        break;
                }
            }
        }
    }

    /**
     * Logs the number's decimal text; logObject never passes null here because instanceof rejects
     * null.
     */
    private static void logInteger(int level, String tag, Integer integer) {
        printLog(level, tag, String.valueOf(integer));
    }

    /**
     * Dispatches on the runtime type; null and any other type, such as Long, are dropped without
     * output. Only String messages are sent on to the remote logger.
     */
    private static void logObject(final int level, final String tag,
                                  final Object message) {
        if (message instanceof Integer) {
            logInteger(level, tag, (Integer) message);
        } else if (message instanceof String) {
            printLog(level, tag, (String) message);
            if (remoteLogger != null) {
                // Runs on the log thread without the five-second delay used for file writes. The
                // remote line has time, process id and level label but no tag, and any exception
                // from the callback is swallowed so it never reaches the caller.
                logHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String remote = formatDateTime(new Date())
                                    + " ( " + android.os.Process.myPid() + " ) "
                                    + levelNames.get(level) + "-> " + message;
                            remoteLogger.onResult(remote);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } else if (message instanceof Exception) {
            logException(level, tag, (Exception) message);
        }
    }

    /**
     * Replaces any earlier callback; only one remote logger is kept at a time.
     */
    public static void setRemoteLogger(StringCallback2 callback) {
        remoteLogger = callback;
    }

    public static void clearRemoteLogger() {
        remoteLogger = null;
    }

    /**
     * Replaces empty or null text with a placeholder so a line is still produced. The file copy is
     * still filtered by the minimum level inside appendLog. The Android Log copy depends only on
     * the preference, and ASSERT is sent there as an error.
     */
    private static void printLog(int level, String tag, String log) {
        if (TextUtils.isEmpty(log)) {
            log = "未知异常";
        }
        appendLog(level, tag, log);
        if (PrefsUtil.getBoolean("ddaaddaadd", false)) {
            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, log);
                    break;
                case Log.DEBUG:
                    Log.d(tag, log);
                    break;
                case Log.INFO:
                    Log.i(tag, log);
                    break;
                case Log.WARN:
                    Log.w(tag, log);
                    break;
                case Log.ERROR:
                    Log.e(tag, log);
                    break;
                case Log.ASSERT:
                    Log.e(tag, log);
                    break;
            }
        }
    }

    /**
     * Uses DEBUG, which equals the minimum level, so these messages reach the file.
     */
    public static void debug(String flag, Object message) {
        logObject(Log.DEBUG, flag, message);
    }

    public static void info(String flag, Object message) {
        logObject(Log.INFO, flag, message);
    }

    public static void error(String flag, Object message) {
        logObject(Log.ERROR, flag, message);
    }


    /**
     * Builds the path of today's log file without creating it. wTail 1 picks the tail stored in
     * preferences, 2 picks its opposite, and any other value returns null. For example, with
     * _2.txt stored, 1 gives log-<today>_2.txt and 2 gives log-<today>_1.txt.
     */
    public static File getLogFile(int wTail) {
        String current = PrefsUtil.getString("log_tail", tail.toString());
        LogUtil.Tail welcome = null;
        if (LogUtil.Tail.TAIL_1.toString().equals(current)) {
            welcome = LogUtil.Tail.TAIL_1;
        } else {
            welcome = LogUtil.Tail.TAIL_2;
        }
        File file = null;
        String name = "log-" + formatDate(new Date());
        if (wTail == 1) {
            file = new File(logDir, name + welcome);
        } else if (wTail == 2) {
            file = new File(logDir, name + welcome.opposite());
        }
        return file;
    }

    /**
     * mkdirs also creates missing parent directories; the File is returned whether or not creation
     * worked.
     */
    private static File ensureDirectory(String directoryName) {
        File root = new File(directoryName);
        if (!root.exists()) {
            root.mkdirs();
        }
        return root;
    }

    private static String formatDateTime(Date now) {
        long time = now.getTime();
        // A new SimpleDateFormat per call, since that class is not thread-safe and this runs both
        // on callers' threads and on the log thread.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return s.format(new Date(time));
    }

    private static String formatDate(Date now) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        return s.format(now);
    }

    private static void writeBytes(File file, String content, boolean append)
            throws IOException {
        // With append false the file is truncated; the stream is closed in finally even when the
        // write throws.
        FileOutputStream fos = new FileOutputStream(file, append);
        try {
            fos.write(content.getBytes());
        } finally {
            fos.close();
        }
    }

    private static void writeToFile(String rootPath, String name,
                                    String content, boolean append) {
        // Skips all file output when an interceptor exists and blocks FILE_LOG.
        if (LogInterceptor.getInstance() != null && LogInterceptor.getInstance().isBlocked(LogFlags.FILE_LOG)) {
            return;
        }
        try {
            ensureDirectory(rootPath);
            File file = new File(rootPath + "/" + name);
            // With append false an existing file is recreated empty; with append false and no
            // file, no branch matches and nothing is written.
            if (!append && file.exists()) {
                file.delete();
                file.createNewFile();
                writeBytes(file, content, append);
            } else if (append && file.exists()) {
                // 10*1024*1024 is 10485760 bytes; deleting the file first makes the append stream
                // start a fresh one.
                if (file.length() > (10*1024*1024)) { // 10M
                    file.delete();
                }
                writeBytes(file, content, append);
            } else if (append && !file.exists()) {
                // Reached only when the day's file for the current tail does not exist yet, so the
                // cleanup starts at most once per new file.
                deleteExpiredLogs(30); // delete logs older than 30 days
                file.createNewFile();
                writeBytes(file, content, append);
            }
        } catch (Exception ex) {
            // Failures go only to Android Log and never reach the caller.
            Log.e("LogUtil", ex.getMessage());
        }
    }

    /**
     * Builds the line on the caller's thread so its timestamp is the logging time, then writes it
     * five seconds later on the log thread. For example, DEBUG text ok from tag Net becomes CRLF,
     * timestamp, ( pid ), the DEBUG label, then Net-> ok.
     */
    private static void appendLog(int level, String tag, String msg) {
        try {
            if (LogUtil.level <= level) {

                final String line = "\r\n" + formatDateTime(new Date()) + " ( "
                        + android.os.Process.myPid() + " ) " + levelNames.get(level) + tag + "-> "
                        + msg;
                // The date is fixed now, so a line logged just before midnight still goes to that
                // day's file even if the write runs after midnight.
                final String fileName = "log-" + formatDate(new Date());
                logFileName = fileName;
                logHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The tail is read when the write runs, so a rotation during the
                        // five-second delay sends lines already queued to the new tail.
                        String current = PrefsUtil.getString("log_tail",
                                LogUtil.tail.toString());
                        LogUtil.Tail welcome = null;
                        // Any stored value other than the first tail's suffix counts as the second
                        // tail, as in getLogFile.
                        if (LogUtil.Tail.TAIL_1.toString().equals(current)) {
                            welcome = LogUtil.Tail.TAIL_1;
                        } else {
                            welcome = LogUtil.Tail.TAIL_2;
                        }
                        writeToFile(logDir, fileName + welcome, line,
                                true);
                    }
                }, 5 * 1000);
            }
        } catch (Exception ex) {
            Log.e("LogUtil", ex.getMessage());
        }
    }

    /**
     * Reads the stored tail, falling back to the in-memory one, flips it, and saves it before
     * updating the field, so later writes and getLogFile calls follow the new tail.
     */
    private static void switchTail() {
        LogUtil.Tail current = LogUtil.Tail.TAIL_1.toString().equals(
                PrefsUtil.getString("log_tail", tail.toString()))
                ? LogUtil.Tail.TAIL_1 : LogUtil.Tail.TAIL_2;
        LogUtil.Tail next = current.opposite();
        PrefsUtil.putString("log_tail", next.toString());
        tail = next;
    }

    /**
     * The two alternating file-name suffixes; toString returns the suffix, which is the value
     * saved in preferences and appended to file names.
     */
    public static enum Tail {
        TAIL_1("_1.txt"), TAIL_2("_2.txt");

        private String suffix;

        private Tail(String suffix) {
            this.suffix = suffix;
        }

        /**
         * The switch covers both constants, so the result is never null.
         */
        public LogUtil.Tail opposite() {
            LogUtil.Tail another = null;
            switch (this) {
                case TAIL_1:
                    another = TAIL_2;
                    break;
                case TAIL_2:
                    another = TAIL_1;
                    break;
            }
            return another;
        }

        @Override
        public String toString() {
            return this.suffix;
        }
    }
}
