/*
 * Wraps one private SharedPreferences file and fetches it from AppContextHolder.appContext on
 * every call, so no call may come before XSBusi.init sets the context.
 */
package sdk.core.store;

import sdk.analytics.AppContextHolder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences, read and written through static calls once the app context is set.
 */
public class PrefStore {
    private static final String NAME = "xsbusi_prefs";

    private static SharedPreferences prefs() {
        return AppContextHolder.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A key must always be read with the type it was written with; SharedPreferences throws
     * ClassCastException otherwise.
     */
    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk later, so a read right
        // after the write sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
