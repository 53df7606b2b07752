/*
 * Only the answer's msg text is kept when the answer is parsed.
 */
package com.valrera.android.xsbusi.module;

/**
 * The server's answer to a withdrawal.
 */
public class WithdrawBeanV3 {
    public String msg;
}
