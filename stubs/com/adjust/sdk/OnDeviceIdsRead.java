/*
 * Here it always gets a random UUID.
 */
package com.adjust.sdk;

/**
 * Stand-in for Adjust's advertising id callback (see Adjust).
 */
public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
