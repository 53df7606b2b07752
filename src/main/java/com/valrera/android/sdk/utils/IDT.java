/*
 * Reads two values kept in PrefStore; each returns an empty string while its key is unset.
 */
package com.valrera.android.sdk.utils;

import sdk.core.store.PrefStore;

/**
 * Stored identity of the install: the country code given to XSBusi.init and the attributed channel.
 */
public class IDT {
    public static String getCountry() {
        return PrefStore.getString("QUIZ_COUNTRY", "");
    }

    public static String getChannelAttr() {
        return PrefStore.getString("ADJUST_NETWORK", "");
    }
}
