/*
 * Parsed whole from the answer; amount and balance arrive as text, and the level counters as ints.
 */
package com.valrera.android.xsbusi.module;

/**
 * The server's answer to a packet claim.
 */
public class RedPacketGetResult {
    public Data data;

    public static class Data {
        public String amount;
        public String balance;
        public int level;
        public int nextLevelTitleCount;
    }
}
