/*
 * Entries of the init config's combineRules list; times {1,5}, for example, covers success counts
 * one to five.
 */
package com.valrera.android.xsbusi.module;

/**
 * A merge rule: within the success-count range times (inclusive, -1 open), type 1 merges every
 * rate calls and type 2 picks a random count between rate and rate2.
 */
public class CombineRule {
    public int[] times;
    public int type;
    public int rate;
    public int rate2;
}
