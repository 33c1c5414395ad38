package com.pelvetra.amocrm.utils.log;

import android.content.Context;

import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * File log of the app, written only while enabled (a setting). Lines go to LOG_FILE in the
 * LOG_FOLDER of the app's storage; rotate() moves it to OLD_LOG_FILE, so one previous log is
 * kept. Call tracking has a file of its own.
 */
public class Log {
    private static final String LOG_FOLDER = "log";
    private static final String LOG_FILE = "app.log";
    private static final String OLD_LOG_FILE = "app.old.log";
    private static final String CALL_LOG_FILE = "call.log";

    /**
     * Levels of W(int, String): 0 sync trace, 1 database writes, 2 warnings, 3 service.
     */
    private static final String[] LEVELS = {"SYNC", "DB", "WARN", "SERVICE"};

    /**
     * While false, every write and rotate() return at once and no file is opened, so a disabled
     * log leaves no file behind.
     */
    public static boolean enabled = false;

    /**
     * Opened lazily by getWriter() and kept open between lines; only close() drops it. Every
     * method that touches it holds the class lock.
     */
    private static PrintWriter sWriter;

    public static boolean Enabled() {
        return enabled;
    }

    public static synchronized void W(Throwable e) {
        PrintWriter writer = getWriter();
        if (writer != null) {
            writer.println(getTime() + " [ERROR] " + e);
            // The stack trace goes on the lines after the header line.
            e.printStackTrace(writer);
            // Flushed after each entry so the file already holds it if the process dies right
            // after.
            writer.flush();
        }
    }

    public static synchronized void W(String msg, Throwable e) {
        PrintWriter writer = getWriter();
        if (writer != null) {
            writer.println(getTime() + " [ERROR] " + msg);
            e.printStackTrace(writer);
            writer.flush();
        }
    }

    public static synchronized void W(int level, String msg) {
        PrintWriter writer = getWriter();
        if (writer != null) {
            // level must be 0..3, an index into LEVELS; any other value throws
            // ArrayIndexOutOfBoundsException.
            writer.println(getTime() + " [" + LEVELS[level] + "] " + msg);
            writer.flush();
        }
    }

    /**
     * Closes the open log file; the next line written opens it again.
     */
    public static synchronized void close() {
        if (sWriter != null) {
            sWriter.close();
            sWriter = null;
        }
    }

    /**
     * Starts a new log file, keeping the current one as the previous log.
     */
    public static synchronized void rotate() {
        if (!enabled) {
            return;
        }
        // Closed first so no writer still points at the file while it is renamed; the next line
        // written opens a fresh LOG_FILE.
        close();
        File dir = getLogDir();
        if (dir != null) {
            File current = new File(dir, LOG_FILE);
            if (current.exists()) {
                File old = new File(dir, OLD_LOG_FILE);
                // The previous log is removed first, since renameTo is not required to replace an
                // existing target.
                old.delete();
                current.renameTo(old);
            }
        }
    }

    public static synchronized void writeCallLog(String msg) {
        if (!enabled) {
            return;
        }
        File dir = getLogDir();
        if (dir == null) {
            return;
        }
        PrintWriter writer = null;
        try {
            // Append mode, opened and closed for every line, so the call log holds no file open
            // between calls.
            writer = new PrintWriter(new FileWriter(new File(dir, CALL_LOG_FILE), true));
            writer.println(getTime() + " " + msg);
        } catch (IOException e) {
            android.util.Log.w(Log.class.getSimpleName(), e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Log files that exist now: the current, the previous and the call log.
     */
    public static ArrayList<File> getLogFiles(Context context) {
        // Takes the caller's context rather than the app's, and lists whatever exists whether or
        // not logging is enabled.
        File dir = new File(SharedPreferencesHelper.getInstance(context).getStoragePath(LOG_FOLDER));
        ArrayList<File> files = new ArrayList<File>();
        for (String name : new String[]{LOG_FILE, OLD_LOG_FILE, CALL_LOG_FILE}) {
            File f = new File(dir, name);
            if (f.exists()) {
                files.add(f);
            }
        }
        return files;
    }

    private static PrintWriter getWriter() {
        if (!enabled) {
            return null;
        }
        if (sWriter == null) {
            File dir = getLogDir();
            if (dir == null) {
                return null;
            }
            try {
                // Append mode: after close() or a restart, lines continue the same file. If
                // opening fails, sWriter stays null, this line is dropped and the next write tries
                // again.
                sWriter = new PrintWriter(new FileWriter(new File(dir, LOG_FILE), true));
            } catch (IOException e) {
                android.util.Log.w(Log.class.getSimpleName(), e);
            }
        }
        return sWriter;
    }

    private static File getLogDir() {
        Context context = amocrmApp.getContext();
        // No app context yet: getWriter() and writeCallLog() write nothing.
        if (context == null) {
            return null;
        }
        return new File(SharedPreferencesHelper.getInstance(context).getStoragePath(LOG_FOLDER));
    }

    private static String getTime() {
        // Local time to the millisecond; Locale.US keeps the digits ASCII whatever the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
