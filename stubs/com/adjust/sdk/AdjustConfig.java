/*
 * The context is ignored and the listener is never called; onCreate only logs the token and
 * environment.
 */
package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for Adjust's start settings (see Adjust).
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";
    final String appToken;
    final String environment;
    OnAttributionChangedListener listener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.listener = listener;
    }
}
