/*
 * Sends each log call to logcat and, depending on a stored level, to a size-capped file that
 * rotates into numbered archives. init must run first: until app is set, isLoggable is false so
 * nothing reaches the file, and every call goes to logcat. The level is kept in preferences under
 * LOG_LEVEL, default 3, with thresholds error 1, warn 2, info 3 and debug 4. setVerbose switches
 * between 3 and 4 and resizes the file cap, and file writes are serialized on the class lock.
 */
package app.log;

import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import app.prefs.PrefUtils;
import app.security.StreamUtils;

public final class LogUtil {
    private static Application app;
    private static String logDir;
    /**
     * Byte cap for the live log.txt: 1000 KiB by default and 2000 KiB after setVerbose(true). It
     * is not persisted, so the static initializer restores 1000 KiB when the class loads again,
     * even if LOG_LEVEL is still 4.
     */
    private static int maxLogSize;
    private static boolean useInternalStorage;

    static {
        maxLogSize = 1000 * 1024;
    }

    /**
     * Logcat output happens only at stored level 4, or before init. File output also needs a
     * stored level of at least 4.
     */
    public static void debug(String tag, String message) {
        if (shouldLogToLogcat()) {
            Log.d(tag, prefixThreadName(message));
        }
        if (isLoggable(4)) {
            writeToFile(formatLogLine("D", tag, message));
        }
    }

    public static void debugException(String tag, Throwable throwable) {
        debug(tag, messageWithStackTrace(throwable));
    }

    public static void debugWithCause(String tag, String message, Throwable throwable) {
        debug(tag, withStackTrace(message, throwable));
    }

    /**
     * The threshold is 1, so errors reach the file at any stored level of 1 or more, while logcat
     * still gets them only at level 4.
     */
    public static void error(String tag, String message) {
        if (shouldLogToLogcat()) {
            Log.e(tag, prefixThreadName(message));
        }
        if (isLoggable(1)) {
            writeToFile(formatLogLine("E", tag, message));
        }
    }

    public static void errorWithCause(String tag, String message, Throwable throwable) {
        error(tag, withStackTrace(message, throwable));
    }

    public static void errorException(String tag, Throwable throwable) {
        error(tag, messageWithStackTrace(throwable));
    }

    // Another form that callers use for errorWithCause.
    public static void error(String tag, String message, Throwable throwable) {
        errorWithCause(tag, message, throwable);
    }

    /**
     * logDir must end with a slash for these concatenations, which init guarantees.
     */
    private static synchronized void writeToFile(String line) {
        String fileName = "log.txt";
        File dir = new File(logDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(logDir + fileName);
        try {
            if (!file.exists()) {
                // With internal storage, the empty file is created through openFileOutput in
                // private mode.
                if (useInternalStorage) {
                    StreamUtils.closeQuietly(app.openFileOutput(fileName, Context.MODE_PRIVATE));
                } else {
                    file.createNewFile();
                }
            }
            // The check uses the size after the append. With the 1,024,000-byte cap, a
            // 1,023,990-byte file cannot take a 20-byte line and is rotated instead. getBytes uses
            // the platform charset, and the newline is not counted.
            if (file.length() + line.getBytes().length < maxLogSize) {
                FileWriter fileWriter = new FileWriter(file, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                try {
                    bufferedWriter.append(line);
                    bufferedWriter.newLine();
                } finally {
                    StreamUtils.closeQuietly(bufferedWriter);
                    StreamUtils.closeQuietly(fileWriter);
                }
            } else {
                // Log file full: archive it as log_N.txt, keeping at most ten archives
                int count = PrefUtils.getInt("LOG_FILE_COUNT", 1);
                // When count reaches 11, log_1 through log_10 exist. log_1 is deleted, log_2 to
                // log_10 each move down one, and log.txt takes the freed name log_10, since count
                // - 1 is 10. The stored count stays 11 from then on.
                if (count + 1 > 11) {
                    new File(logDir + "log_1.txt").delete();
                    for (int i = 2; i < 11; i++) {
                        new File(logDir + "log_" + i + ".txt").renameTo(new File(logDir + "log_" + (i - 1) + ".txt"));
                    }
                    file.renameTo(new File(logDir + "log_" + (count - 1) + ".txt"));
                    // After the rename log.txt is missing, so this recursive call recreates it and
                    // appends the line. It re-enters the class lock it already holds, which Java
                    // monitors allow.
                    writeToFile(line);
                } else {
                    // LOG_FILE_COUNT is the number for the next archive, starting at 1. With count
                    // 3, log.txt becomes log_3.txt, the line goes into a fresh log.txt, and 4 is
                    // then stored.
                    file.renameTo(new File(logDir + "log_" + count + ".txt"));
                    writeToFile(line);
                    PrefUtils.setInt("LOG_FILE_COUNT", count + 1);
                }
            }
        } catch (IOException e) {
            Log.w("LogUtil", "Error writing to log file ");
            e.printStackTrace();
        }
    }

    private static String prefixThreadName(String message) {
        return "(" + Thread.currentThread().getName() + ")" + message;
    }

    private static String formatLogLine(String level, String tag, String message) {
        // Produces level, UTC timestamp, thread id, thread name, tag and message joined by commas.
        // Commas or CR/LF inside the message, such as from stack traces, are written unchanged.
        return level + "," + currentTimestamp() + "," + Process.myTid() + "," + Thread.currentThread().getName() + "," + tag + "," + message;
    }

    private static String messageWithStackTrace(Throwable throwable) {
        return throwable.getMessage() + "\r\n" + Log.getStackTraceString(throwable);
    }

    private static String withStackTrace(String message, Throwable throwable) {
        return message + "\r\n" + throwable.getMessage() + "\r\n" + Log.getStackTraceString(throwable);
    }

    public static int getLogLevel() {
        return PrefUtils.getInt("LOG_LEVEL", 3);
    }

    private static String currentTimestamp() {
        // Building a formatter per call means no SimpleDateFormat, which is not thread-safe, is
        // shared between logging threads. Pattern Z prints +0000 for UTC.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(new Date());
    }

    public static boolean isLoggable(int level) {
        // False before init, which keeps writeToFile from building a File from a null logDir.
        return app != null && getLogLevel() >= level;
    }

    public static void init(Application application, String dir, boolean internalStorage) {
        app = application;
        logDir = dir;
        useInternalStorage = internalStorage;
        // A null dir falls back to the app's internal files directory. A supplied dir gets a
        // trailing slash so that logDir plus a file name forms a path.
        if (dir == null) {
            logDir = app.getFilesDir() + "/";
        } else if (!dir.endsWith("/")) {
            logDir += "/";
        }
    }

    public static void info(String tag, String message) {
        if (shouldLogToLogcat()) {
            Log.i(tag, prefixThreadName(message));
        }
        if (isLoggable(3)) {
            writeToFile(formatLogLine("I", tag, message));
        }
    }

    public static void infoWithCause(String tag, String message, Throwable throwable) {
        info(tag, withStackTrace(message, throwable));
    }

    /**
     * Shares the class lock with writeToFile, so the cap cannot change in the middle of a write.
     */
    public static synchronized void setVerbose(boolean verbose) {
        if (verbose) {
            PrefUtils.setInt("LOG_LEVEL", 4);
            maxLogSize = 2000 * 1024;
        } else {
            PrefUtils.setInt("LOG_LEVEL", 3);
            maxLogSize = 1000 * 1024;
        }
    }

    /**
     * Before init it returns true and logs a warning on every call. After init it returns true
     * only at stored level 4.
     */
    private static boolean shouldLogToLogcat() {
        if (app == null) {
            Log.w("LogUtil", "Application context is null");
            return true;
        }
        if (getLogLevel() == 4) {
            return true;
        }
        return false;
    }

    public static void warn(String tag, String message) {
        if (shouldLogToLogcat()) {
            Log.w(tag, prefixThreadName(message));
        }
        if (isLoggable(2)) {
            writeToFile(formatLogLine("W", tag, message));
        }
    }

    public static void warnException(String tag, Throwable throwable) {
        warn(tag, messageWithStackTrace(throwable));
    }

    public static void warnWithCause(String tag, String message, Throwable throwable) {
        warn(tag, withStackTrace(message, throwable));
    }
}
