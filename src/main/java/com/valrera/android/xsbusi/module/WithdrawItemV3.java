/*
 * Holds one item as parsed; balance is text, and every counter defaults to 0 when it is absent.
 */
package com.valrera.android.xsbusi.module;

/**
 * One withdrawal item; type 1 is limited to residue withdrawals.
 */
public class WithdrawItemV3 {
    public int id;
    public int type;
    public String balance;
    public int residue;
    public int daysUp;
    public int daysLogin;
    public int totalDdays;
}
