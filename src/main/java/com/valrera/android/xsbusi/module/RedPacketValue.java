/*
 * Parsed from the whole answer; only data.amount is kept, as text.
 */
package com.valrera.android.xsbusi.module;

/**
 * The server's answer to a packet offer: the amount it holds.
 */
public class RedPacketValue {
    public Data data;

    public static class Data {
        public String amount;
    }
}
