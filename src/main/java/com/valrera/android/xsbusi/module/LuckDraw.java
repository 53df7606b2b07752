/*
 * Parsed from the whole server answer, so only its data member is filled; balance and rewardValue
 * arrive as text.
 */
package com.valrera.android.xsbusi.module;

/**
 * The server's answer to a lucky draw.
 */
public class LuckDraw {
    public Data data;

    public static class Data {
        public int rewardId;
        public int rewardType;
        public String rewardValue;
        public String balance;
    }
}
