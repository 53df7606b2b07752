/*
 * Handles the response to a withdraw-config refresh. On success it stores the new config and
 * finishes the withdrawal. On either failure kind it schedules another refresh two seconds later
 * until the attempt count runs out, then finishes the withdrawal anyway and reports an error.
 */
package com.valrera.android.xsbusi.service;

import sdk.core.util.ErrorReporter;

import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;

public class WithdrawConfigCallback implements BaseService.ResponseCallback<WithdrawConfigV3> {

    public final WithdrawServiceV5 service;
    public final WithdrawResult result;
    public final int retryCount;

    public WithdrawConfigCallback(WithdrawServiceV5 service, WithdrawResult result, int retryCount) {
        this.service = service;
        this.result = result;
        this.retryCount = retryCount;
    }

    @Override
    public void onSuccess(String action, WithdrawConfigV3 data, String msg) {
        service.config = data;
        service.restoreConfig();
        service.onWithdrawComplete(result);
    }

    @Override
    public void onError(String action, int code, String message) {
        // Starting from 3, attempts run with counts 3, 2 and 1; at 1 the check 0 > 0 fails, so at
        // most three requests are made before giving up.
        if (retryCount - 1 > 0) {
            service.mHandler.postDelayed(new RefreshRetryTask(this), 2000);
        } else {
            service.onWithdrawComplete(result);

            ErrorReporter.report("ERROR_WITHDRAW_REFRESH");
        }
    }

    @Override
    public void onCodeError(String action, String code, String message) {
        if (retryCount - 1 > 0) {
            // Same countdown as onError; only the reported error tag differs.
            service.mHandler.postDelayed(new RefreshRetryAfterErrorTask(this), 2000);
        } else {
            service.onWithdrawComplete(result);
            ErrorReporter.report("ERROR_WITHDRAW_REFRESH_SV");
        }
    }
}
