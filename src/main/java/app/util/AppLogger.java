/*
 * Mirrors every log call to logcat and into an in-memory list of the latest lines, each stamped
 * with epoch milliseconds, level and tag. export snapshots that list and sends it out according to
 * exportMode, and any value other than 0 or 1 takes the logcat branch. requestStoragePermission
 * checks the write permission before exporting. The list is static and shared across threads, and
 * every access to it locks the list itself.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Writes to logcat and keeps the last lines it logged, so the debug tile can export them in
 * exportMode: 0 shares them, 1 stores them in the storage folder, 2 prints them on ADB.
 */
public class AppLogger {
    /**
     * Request code handed to requestPermissions, so the activity can tell this request apart in
     * its result callback.
     */
    public static final int STORAGE_PERMISSION_REQUEST = 1;
    /**
     * Capacity of the kept history: once 1000 lines are held, each new line first evicts the
     * oldest.
     */
    private static final int MAX_LINES = 1000;
    private static final ArrayList<String> lines = new ArrayList<>();
    public static int exportMode = 0;

    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null"; the concatenation in keep
        // gives the same text, so logcat and the kept line agree.
        Log.d(tag, String.valueOf(message));
        keep("D", tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        keep("I", tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        keep("W", tag, message);
    }

    public static void warnWithThrowable(String tag, String message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
        // The stack trace is appended on a new line, so the exported text carries the trace that
        // logcat prints on its own.
        keep("W", tag, message + "\n" + Log.getStackTraceString(t));
    }

    public static void errorWithThrowable(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
        keep("E", tag, message + "\n" + Log.getStackTraceString(t));
    }

    /** Logs the message with the stack trace of the call. */
    public static void errorWithTrace(String tag, String message) {
        // A fresh Throwable captures the current stack: its top frame is this method, followed by
        // the caller.
        errorWithThrowable(tag, message, new Throwable());
    }

    /**
     * Formats and stores one line; for example, time 1000, level W, tag Net and message timeout
     * give "1000 W/Net: timeout".
     */
    private static void keep(String level, String tag, String message) {
        synchronized (lines) {
            // Checking for equality is enough because lines are only added here, one at a time, so
            // the size never passes MAX_LINES.
            if (lines.size() == MAX_LINES) {
                lines.remove(0);
            }
            lines.add(System.currentTimeMillis() + " " + level + "/" + tag + ": " + message);
        }
    }

    /**
     * Exports at once when the storage permission is granted; otherwise asks for it, and the
     * activity's permission result exports.
     */
    public static void requestStoragePermission(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            export(activity);
        } else {
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    public static void export(Context context) {
        ArrayList<String> copy;
        // The lines are copied under the lock, and the join and the slow share or write run
        // without it. Logging from other threads is therefore not held up, and neither is the warn
        // call in the catch block.
        synchronized (lines) {
            copy = new ArrayList<>(lines);
        }
        // An empty history exports as an empty string.
        String text = String.join("\n", copy);
        try {
            if (exportMode == 0) {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(send, "Share log"));
            } else if (exportMode == 1) {
                FileUtils.writeFile(new File(StorageUtils.getStorageDir(), "kiosk.log").getAbsolutePath(), text);
            } else {
                // Log.i is called directly instead of info, so dumping the history does not add
                // the dumped lines back into it.
                for (String line : copy) {
                    Log.i("7PK-LOG", line);
                }
            }
        } catch (Exception e) {
            // Any failure of the chosen branch ends here. Examples are no activity able to handle
            // the share, or a failed write. Because warn is used, the failure itself is kept, and
            // a null exception message reads as "export failed:null".
            warn("7PK-LOG", "export failed:" + e.getMessage());
        }
    }
}
