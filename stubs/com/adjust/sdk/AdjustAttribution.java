/*
 * Plain fields; getAttribution never returns one.
 */
package com.adjust.sdk;

/**
 * Stand-in for an Adjust attribution (see Adjust).
 */
public class AdjustAttribution {
    public String adid;
    public String campaign;
    public String network;
}
