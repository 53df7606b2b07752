/*
 * Keeps only the token that Adjust logs.
 */
package com.adjust.sdk;

/**
 * Stand-in for an Adjust event (see Adjust).
 */
public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
