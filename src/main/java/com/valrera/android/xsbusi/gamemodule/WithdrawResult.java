/*
 * Holds a withdrawal outcome for the game; the int code is stored as text, so -1 becomes "-1".
 */
package com.valrera.android.xsbusi.gamemodule;

/**
 * A withdrawal's outcome; refresh asks for the config to be fetched again before it completes.
 */
public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;

    public WithdrawResult(int code, String msg, boolean refresh) {
        this.code = String.valueOf(code);
        this.msg = msg;
        this.refresh = refresh;
    }
}
