/*
 * Wraps android.util.Log under one tag, and each level writes only when its flag was true at
 * construction. A disabled level drops the message silently.
 */
package dranozo.sdk.utilities;

/**
 * Tagged logging with each level switched on or off per tag.
 */
public class Log {
    private final String tag;
    private final boolean debug;
    private final boolean info;
    private final boolean error;

    public Log(String tag, boolean debug, boolean info, boolean error) {
        this.tag = tag;
        this.debug = debug;
        this.info = info;
        this.error = error;
    }

    public void debug(String message) {
        if (debug) {
            android.util.Log.d(tag, message);
        }
    }

    public void info(String message) {
        if (info) {
            android.util.Log.i(tag, message);
        }
    }

    public void error(String message) {
        // Passes a null throwable, so only the message is logged.
        error(message, null);
    }

    public void error(String message, Throwable throwable) {
        if (error) {
            android.util.Log.e(tag, message, throwable);
        }
    }
}
