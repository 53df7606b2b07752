/*
 * Only logs calls; getAttribution is always null, and getGoogleAdId gives a fresh random UUID, not
 * the device's advertising id.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Adjust attribution SDK, which the package registries here do not serve. There is
 * no attribution server here, so no attribution is ever known; events and ad revenue are written
 * to the log under the tag "Adjust", and the advertising id is a stand-in made for each call.
 */
public class Adjust {
    public static void onCreate(AdjustConfig config) {
        Log.i("Adjust", "started for app " + config.appToken + " in " + config.environment);
    }

    public static AdjustAttribution getAttribution() {
        return null;
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "event " + event.eventToken);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "ad revenue " + adRevenue.revenue + " " + adRevenue.currency + " from " + adRevenue.source
                + " network " + adRevenue.network + " unit " + adRevenue.unit + " placement " + adRevenue.placement);
    }

    public static void getGoogleAdId(Context context, OnDeviceIdsRead callback) {
        callback.onGoogleAdIdRead(UUID.randomUUID().toString());
    }
}
