package diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Crash diagnostics. init installs (once per process) a handler for uncaught exceptions that logs
 * the crash and keeps a short record of it in the preferences, then hands the exception on to the
 * handler that was there before.
 */
public class Diagnostics {

    private static final String TAG = "Diagnostics";
    private static final String PREFERENCES = "diagnostics";
    public static final String KEY_LAST_CRASH = "last_crash";
    public static final String KEY_LAST_CRASH_TIME = "last_crash_time";

    /**
     * Guards against wrapping the handler twice. A second install would take this one as previous,
     * and every crash would then be logged and recorded twice.
     */
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // The application context is used because the handler lives for the whole process.
        final Context appContext = context.getApplicationContext();
        // Captured before it is replaced, so a crash still reaches the earlier handler after being
        // recorded.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "Uncaught exception in thread " + thread.getName(), error);
                // commit, not apply: the process is about to end.
                getPreferences(appContext).edit()
                        .putString(KEY_LAST_CRASH, error.toString())
                        .putLong(KEY_LAST_CRASH_TIME, System.currentTimeMillis())
                        .commit();
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
        initialized = true;
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
