/*
 * Runnable posted by WithdrawConfigCallback.onCodeError that reissues the withdraw-config refresh
 * with the same result and one fewer attempt remaining.
 */
package com.valrera.android.xsbusi.service;

public class RefreshRetryAfterErrorTask implements Runnable {
    public final WithdrawConfigCallback callback;

    public RefreshRetryAfterErrorTask(WithdrawConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.refreshWithdrawConfig(callback.result, callback.retryCount - 1);
    }
}
