/*
 * Describes one packet offer; the no-argument constructor gives it a fresh random UUID as its
 * configId.
 */
package com.valrera.android.xsbusi.module;

import java.util.UUID;

/**
 * A packet offered and not yet claimed, known to the game by its configId.
 */
public class RedPacketRewardConfig {
    public String configId;
    public int realSource;
    public int source;
    public String value;
    public int type;
    public boolean hasExtraRewardv2;
    public boolean isFullVideo;
    public int times;
    public int index;
    public boolean showRedUI;
    public boolean right;

    public RedPacketRewardConfig() {
        // A new id for each instance lets the game's later claim name exactly this offer.
        configId = UUID.randomUUID().toString();
    }
}
