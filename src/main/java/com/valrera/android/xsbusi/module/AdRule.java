/*
 * Entries of the init config's forceCfgs list; times {3,-1}, for example, covers gate 3 onward.
 */
package com.valrera.android.xsbusi.module;

/**
 * A force rule: within the gate range times (inclusive, -1 open), a packet needs an ad every
 * rate[i] gates, cycling through rate.
 */
public class AdRule {
    public int[] times;
    public int[] rate;
}
