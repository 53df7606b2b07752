/*
 * Runnable posted by WithdrawConfigCallback.onError that reissues the withdraw-config refresh,
 * carrying the same result and one fewer remaining attempt.
 */
package com.valrera.android.xsbusi.service;

public class RefreshRetryTask implements Runnable {
    public final WithdrawConfigCallback callback;

    public RefreshRetryTask(WithdrawConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.refreshWithdrawConfig(callback.result, callback.retryCount - 1);
    }
}
