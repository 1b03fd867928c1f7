package logging;

import android.util.Log;

/**
 * The app's log helper: a logger handed to the sync tasks, with the lowest level it keeps
 * (android.util.Log priorities), and static helpers that write to the Android log.
 */
public final class LogHelper {
    public final int level;

    public LogHelper(int level) {
        this.level = level;
    }

    public final boolean isLoggable(int priority) {
        return priority >= level;
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void warn(String message, Throwable throwable) {
        Log.w("LogHelper", message, throwable);
    }
}
