/*
 * Reads the values that describe this install: a persisted random id, the app's version name from
 * the package manager, and the Build fields for brand, model, release and device. The id and the
 * version need AppContextHolder.appContext set.
 */
package app.tracking;

import sdk.analytics.AppContextHolder;
import sdk.core.store.PrefStore;

import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Facts about the device and the app that tag each analytics event.
 */
public class DeviceInfo {
    private static final String KEY_UUID = "DEVICE_UUID";

    /**
     * A random id made on first use and kept for the install.
     */
    public static String getUuid() {
        String uuid = PrefStore.getString(KEY_UUID, "");
        // Empty means no id has been made yet; the new one is stored, so every later call returns
        // the same id.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            PrefStore.putString(KEY_UUID, uuid);
        }
        return uuid;
    }

    public static String getVersionName() {
        try {
            return AppContextHolder.appContext.getPackageManager()
                    .getPackageInfo(AppContextHolder.appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A failed lookup gives an empty version instead of an exception, so the user-agent
            // suffix then ends in a slash.
            return "";
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }
}
