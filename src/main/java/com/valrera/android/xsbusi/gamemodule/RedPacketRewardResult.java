/*
 * Carries a claim's outcome to the game, with the paid amount kept as text.
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * A packet claim's result as the game gets it: 0 paid, -1 failed, -3 ad closed, -4 still pending.
 */
public class RedPacketRewardResult {
    public int code;
    public String msg;
    public String configId;
    public boolean isDouble;
    public String amount;
    public int realSource;

    public RedPacketRewardResult(int code, String msg, String configId, boolean isDouble, String amount) {
        this.code = code;
        this.msg = msg;
        this.configId = configId;
        this.isDouble = isDouble;
        this.amount = amount;
    }

    /**
     * The five-argument form leaves realSource at 0; this form chains to it and then sets the
     * source.
     */
    public RedPacketRewardResult(int code, String msg, String configId, boolean isDouble, String amount, int realSource) {
        this(code, msg, configId, isDouble, amount);
        this.realSource = realSource;
    }
}
