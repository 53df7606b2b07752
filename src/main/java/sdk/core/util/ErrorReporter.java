/*
 * Sends an error as an analytics event named after it. The form that takes a throwable also logs
 * it, but only the name reaches analytics.
 */
package sdk.core.util;

import app.tracking.AnalyticsLogger;

import android.util.Log;

/**
 * Reports an error as an analytics event.
 */
public class ErrorReporter {
    public static void report(String name) {
        AnalyticsLogger.logEvent(name);
    }

    public static void report(String name, Throwable e) {
        Log.e("ErrorReporter", name, e);
        report(name);
    }
}
