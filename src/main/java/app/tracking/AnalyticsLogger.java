/*
 * Tags and sends the SDK's analytics. It gives each install a stored A/B group, builds the
 * user-agent suffix and the device line that requests carry, and passes events on to
 * FirebaseReporter. The group comes from PrefStore and the device values from DeviceInfo, so init
 * and the getters need AppContextHolder.appContext set first.
 */
package app.tracking;

import sdk.analytics.AppContextHolder;
import sdk.analytics.FirebaseReporter;
import sdk.core.store.PrefStore;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Random;

/**
 * Analytics events of the SDK, sent on to Firebase, and the values that tag its requests.
 */
public class AnalyticsLogger {
    private static final int BIZ_ID = 1;
    private static final String KEY_AB_GROUP = "AB_GROUP";

    /**
     * Puts the install in an A/B group once; the group tags every event and withdrawal.
     */
    public static void init() {
        // An empty stored value means no group yet; once one is written, later starts keep it, so
        // each install stays in one group.
        if (TextUtils.isEmpty(PrefStore.getString(KEY_AB_GROUP, ""))) {
            PrefStore.putString(KEY_AB_GROUP, new Random().nextBoolean() ? "A" : "B");
        }
    }

    public static int getBizId() {
        return BIZ_ID;
    }

    public static String getAbGroup() {
        return PrefStore.getString(KEY_AB_GROUP, "");
    }

    public static String getUserAgentSuffix() {
        // The leading space lets this be appended to an existing agent string; package a.b at
        // version 1.0 gives " a.b/1.0".
        return " " + AppContextHolder.appContext.getPackageName() + "/" + DeviceInfo.getVersionName();
    }

    public static String getMobileInfo() {
        return DeviceInfo.getDeviceBrand() + " " + DeviceInfo.getDeviceModel() + " Android " + DeviceInfo.getSystemVersion();
    }

    public static void logEvent(String name) {
        FirebaseReporter.logEvent(name);
    }

    /**
     * Sends the event with the members of a JSON object as its parameters.
     */
    public static void logEventData(String name, String json) {
        Bundle params = new Bundle();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into text, so {"n":1} sends n as "1". Malformed json
                // is caught before any key is read, so the event is still sent, with empty params.
                params.putString(key, obj.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FirebaseReporter.logEventWithParams(name, params);
    }
}
