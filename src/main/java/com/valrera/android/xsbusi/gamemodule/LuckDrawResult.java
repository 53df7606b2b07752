/*
 * Holds a draw's code and message for the game. The constructor does not set rewardType and
 * rewardValue, so they stay 0 and null until assigned.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * A lucky draw's result as the game gets it.
 */
public class LuckDrawResult {
    public int code;
    public String msg;
    public int rewardId;
    public int rewardType;
    public String rewardValue;

    public LuckDrawResult(int code, String msg, int rewardId) {
        this.code = code;
        this.msg = msg;
        this.rewardId = rewardId;
    }
}
