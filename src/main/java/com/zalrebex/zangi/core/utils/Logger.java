/*
 * Static logging facade that sends each message both to Android's Log, prefixed with the calling
 * method, file and line, and to a text file per weekday in the app directory. Every level method
 * checks the enabled flag, builds the caller prefix from the stack, and then calls writeToFile.
 * writeToFile serialises file access through one lock and appends a timestamped line without the
 * caller prefix. Because the file name holds only the weekday, the same seven files are reused
 * every week, and cleanOversizedLogs and deleteNextDayLog trim them under the same lock.
 */
package com.zalrebex.zangi.core.utils;

import android.util.Log;

import com.zalrebex.zangi.core.services.impl.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Logger {
    /**
     * When false, every level method returns 0 and writes neither to Log nor to the file.
     */
    public static boolean enabled = true;
    /**
     * Checked inside writeToFile under the lock, so it gates only the file copy; Log output still
     * follows enabled.
     */
    public static boolean fileLoggingEnabled = true;
    /**
     * Guards file appends and deletions, so lines from different threads do not interleave and
     * cleanup cannot delete a file in the middle of a write.
     */
    private static final Object lock = new Object();
    /**
     * Produces the three-letter English weekday, e.g. Mon, so log_Mon.txt is appended to every
     * Monday.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE", Locale.ENGLISH);
    /**
     * SimpleDateFormat is not thread-safe; this instance is only used inside writeToFile's lock.
     */
    private static final SimpleDateFormat timestampFormat =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    public static int debug(String tag, String msg) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            // Index 0 is this method, where the exception is built, and index 1 is its caller, so
            // calls routed through d, log or the other wrappers report the wrapper.
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        // A null msg here is written to the file as "null"; error and info first replace null
        // with a placeholder.
        writeToFile(tag, msg);
        return Log.d(tag, info + " " + msg);
    }

    public static int error(String tag, String msg) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        if (null == msg) {
            msg = "NullPointerException";
        }
        writeToFile(tag, msg);
        return Log.e(tag, info + " " + msg);
    }

    public static int info(String tag, String msg) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        if (null == msg) {
            msg = "NullPointerException";
        }

        writeToFile(tag, msg);
        return Log.i(tag, info + " " + msg);
    }

    public static int verbose(String tag, String msg) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }
        writeToFile(tag, msg);
        return Log.v(tag, info + " " + msg);
    }

    public static int warning(String tag, String msg) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }

            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        writeToFile(tag, msg);
        return Log.w(tag, info + " " + msg);
    }

    /**
     * Appends one line holding the timestamp, tag and message to today's file, and returns without
     * touching the disk when fileLoggingEnabled is false.
     */
    public static void writeToFile(String tag, String msg) {
        synchronized (lock) {
            if (!fileLoggingEnabled) return;

            FileWriter fw = null;
            try {
                try {
                    // Opens in append mode, so earlier lines in the weekday file are kept.
                    fw = new FileWriter(currentLogPath(), true);
                } catch (FileNotFoundException e) {
                    File f = new File(currentLogPath()).getParentFile();
                    if (!f.exists()) f.mkdirs();
                    fw = new FileWriter(currentLogPath(), true);
                }

                // String.valueOf turns a null message into "null" instead of throwing.
                String finalMsg = String.valueOf(msg);

                // A newline is added only when it is missing, e.g. "hi" becomes "hi\n" while
                // "hi\n" is left as is.
                if (!finalMsg.endsWith("\n")) finalMsg = finalMsg + "\n";

                // The prefix is the date and time to the millisecond, then the tag, separated by
                // spaces.
                finalMsg = timestampFormat.format(new Date()) + " " + tag + " " + finalMsg;

                fw.write(finalMsg);
                fw.flush();
                fw.close();
            } catch (IOException e) {
                // I/O failures are printed rather than rethrown, so the calling log method still
                // returns its Log result.
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as debug(tag, msg), but the throwable also goes to Log, which appends its stack trace;
     * the file gets only the message.
     */
    public static int debug(String tag, String msg, Throwable tr) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }
        writeToFile(tag, msg);
        return Log.d(tag, info + " " + msg, tr);
    }

    public static int error(String tag, String msg, Throwable tr) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        if (null == msg) {
            msg = "NullPointerException";
        }
        writeToFile(tag, msg);
        return Log.e(tag, info + " " + msg, tr);
    }

    public static int info(String tag, String msg, Throwable tr) {
        if (!enabled) {
            return 0;
        }

        StackTraceElement caller;
        String info = "";
        try {
            caller = new Exception().getStackTrace()[1];
            String fileName = caller.getFileName();
            if (fileName == null) {
                fileName = "";
            }
            info = caller.getMethodName() + " (" + fileName + ":" + caller.getLineNumber() + ")";
        } catch (Exception e) {
            //might throw stack trace exception
        }

        writeToFile(tag, msg);
        return Log.i(tag, info + " " + info + " " + msg, tr);
    }

    /**
     * Deletes any log file over the size limit among the files of the next five days, walking
     * forward from tomorrow.
     */
    public static void cleanOversizedLogs() {
        Calendar calendar = Calendar.getInstance();

        synchronized (lock) {
            // The calendar advances cumulatively, so on a Monday the checks cover Tuesday through
            // Saturday, leaving today's file and Sunday's alone.
            for (int i = 0; i <= 4; i++) {
                calendar.add(Calendar.DATE, 1);
                String filePath = StoragePaths.INSTANCE.getAppDir() + "/log_" + dayFormat.format(calendar.getTime()) + ".txt";
                if (isOversized(filePath)) {
                    deleteFile(filePath);
                }
            }
        }
    }

    /**
     * Removes tomorrow's weekday file, which still holds last week's lines and would otherwise be
     * appended to.
     */
    public static void deleteNextDayLog() {
        synchronized (lock) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 1);
            deleteFile(StoragePaths.INSTANCE.getAppDir() + "/log_" + dayFormat.format(calendar.getTime()) + ".txt");
        }
    }

    /**
     * Recomputed on each call, e.g. appDir + "/log_Tue.txt", so writes move to the next file once
     * the local weekday changes.
     */
    public static String currentLogPath() {
        return StoragePaths.INSTANCE.getAppDir() + "/log_" + dayFormat.format(new Date()) + ".txt";
    }

    public static boolean isOversized(String path) {
        File file = new File(path);
        // The limit is 2 * 1024 * 1024 = 2,097,152 bytes; a missing file counts as not oversized.
        return file.exists() && file.length() > 2 * 1024 * 1024;
    }

    public static void deleteFile(String path) {
        File file = new File(path);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Joins the parts and logs them at info level; the recorded caller is this method, not whoever
     * called it.
     */
    public static void log(String tag, String... parts) {
        String info = joinWithSpaces(parts);
        Logger.info(tag, info);
    }

    private static String joinWithSpaces(String... items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            // Each item is followed by a space, so ("a", "b") gives "a b " with a trailing space,
            // and a null item is written as "null".
            builder.append(item).append(" ");
        }
        return builder.toString();
    }


    /** The short names some callers use. */
    public static int d(String tag, String msg) {
        // Like every short-name wrapper below, this puts its own name in the caller prefix, since
        // the level method reads the frame just above itself.
        return debug(tag, msg);
    }

    public static int i(String tag, String msg) {
        return info(tag, msg);
    }

    public static int e(String tag, String msg) {
        return error(tag, msg);
    }

    public static int warn(String tag, String msg) {
        return warning(tag, msg);
    }

    public static int errorMessage(String tag, String msg) {
        return error(tag, msg);
    }
}
