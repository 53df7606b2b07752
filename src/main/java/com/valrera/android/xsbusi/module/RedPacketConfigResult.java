/*
 * Holds the three values given to its constructor; nothing here checks that data is present when
 * code is 0.
 */
package com.valrera.android.xsbusi.module;

/**
 * The packet offered to the game: code 0 with its config, or -1 with a message.
 */
public class RedPacketConfigResult {
    public int code;
    public String msg;
    public RedPacketRewardConfig data;

    public RedPacketConfigResult(int code, String msg, RedPacketRewardConfig data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }
}
