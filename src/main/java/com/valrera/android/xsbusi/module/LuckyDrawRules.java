/*
 * Entries of luckyDrawRules; times {1,3} covers draws one through three.
 */
package com.valrera.android.xsbusi.module;

/**
 * The score a lucky draw costs for the draw numbers in times (inclusive, -1 open at the top).
 */
public class LuckyDrawRules {
    public int[] times;
    public int startScore;
}
