/*
 * Wires the SDK to the host app. It stores the application and its context, records the country
 * and the first start time in PrefStore, tracks the resumed activity, and then starts Firebase
 * reporting and the services. The order matters because PrefStore and the services read
 * AppContextHolder.
 */
package com.valrera.android.xsbusi;

import sdk.analytics.AppContextHolder;
import sdk.analytics.FirebaseReporter;
import sdk.analytics.holder.ActivityHolder;
import sdk.core.ServiceManager;
import sdk.core.store.PrefStore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * The SDK's start. The app calls init once, on the main thread.
 */
public class XSBusi {

    public static void init(Application app, String country) {
        AppContextHolder.application = app;
        AppContextHolder.appContext = app.getApplicationContext();
        // The country is overwritten on every init, so the latest call decides what IDT.getCountry
        // returns.
        PrefStore.putString("QUIZ_COUNTRY", country);
        // Zero means the time was never stamped, so the time of the first init is kept across
        // later starts.
        if (PrefStore.getLong("ADJUST_QUIZ_FIRST_TIME", 0L) == 0L) {
            PrefStore.putLong("ADJUST_QUIZ_FIRST_TIME", System.currentTimeMillis());
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // A weak reference lets a finished activity be collected; readers of activityRef
                // must expect null.
                ActivityHolder.activityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        FirebaseReporter.init(app);
        ServiceManager.getInstance().checkServices();
    }
}
