/*
 * Manages the withdrawal config and a single in-flight withdrawal. withdraw checks the chosen item
 * against the local config and the balance, then posts the request. Every outcome goes through
 * sendWithdrawResult, which either finishes at once or first reloads the config through
 * WithdrawConfigCallback with up to three attempts. onWithdrawComplete clears the busy state that
 * withdraw sets, so a second withdraw is refused while one is pending. Config loading is driven by
 * the shared static isExpired flag, getGameConfig and the BaseService update hooks, which publish
 * results on the message bus.
 */
package com.valrera.android.xsbusi.service;

import sdk.analytics.AppContextHolder;
import app.tracking.AnalyticsLogger;
import app.tracking.ToastCompat;
import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;
import sdk.core.store.PrefStore;
import sdk.core.util.ErrorReporter;
import sdk.core.util.NumberUtils;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.UtilsHelper;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;
import com.valrera.android.xsbusi.module.WithdrawItemV3;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV5 extends BaseService<WithdrawConfigV3> {
    /**
     * Shared by all instances. It starts true so the first getGameConfig fetches config, is
     * cleared on update success, and is set again by checkLogin.
     */
    public static volatile boolean isExpired = true;

    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final String RESPCODE_HASDRAW = "100008";
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so toasts and retry
     * delays run there.
     */
    Handler mHandler = new Handler();
    /**
     * Login counter, seeded from the server's dayCount on each config update and compared with
     * titleCountConfig in checkLogin.
     */
    public int mDayCount = 0;
    private final String KEY_FIRST_300 = "first_300";
    /**
     * elapsedRealtime at withdraw start. Together with withdrawDoing it forms a 90-second busy
     * window, and it is reset to 0 on completion.
     */
    private volatile long withdrawTTL;
    private volatile boolean withdrawDoing;
    private WithdrawItemV3 withdrawItem;

    private static final int CODE_WITHDRAW_SUCCESS = 0;

    private static final int CODE_ITEM_ERROR = 1002;      // 无效值
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003; // 已领取
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005; // 金额不足
    private static final int CODE_WITHDRAW_ERROR = 1006;  // 提现失败

    private String mTitleCountConfig;

    /**
     * Fallback threshold used when the config gives none: a fixed value for each stored
     * QUIZ_COUNTRY string, or 750000 when the string is empty or unmatched.
     */
    public static int getControlLocal() {
        String s = PrefStore.getString("QUIZ_COUNTRY", "");
        if (!TextUtils.isEmpty(s) && "2".equals(s)) {
            return 300;
        }
        if (!TextUtils.isEmpty(s) && "13".equals(s)) {
            return 3000;
        }
        if (!TextUtils.isEmpty(s) && "22".equals(s)) {
            return 3000;
        }
        if (!TextUtils.isEmpty(s) && "12".equals(s)) {
            return 20000;
        }
        if (!TextUtils.isEmpty(s) && "11".equals(s)) {
            return 600;
        }
        if (!TextUtils.isEmpty(s) && "19".equals(s)) {
            return 10000;
        }
        if (!TextUtils.isEmpty(s) && "17".equals(s)) {
            return 19200;
        }
        if (!TextUtils.isEmpty(s) && "16".equals(s)) {
            return 1020000;
        }
        return 750000;
    }

    /**
     * Linear search that returns null for an unknown id, which withdraw treats as an item error;
     * it assumes the config and its list are loaded.
     */
    private WithdrawItemV3 getWithdrawItemById(int id) {
        for (WithdrawItemV3 item : config.data.withdrawConfigs) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    private boolean hasTimeLimit(WithdrawItemV3 item) {
        return item.type == 1;
    }

    /**
     * Ends the withdrawal whatever the outcome, so withdraw accepts the next request; only a "0"
     * code broadcasts "withdraw" and logs the event.
     */
    final void onWithdrawComplete(WithdrawResult result) {
        withdrawDoing = false;
        withdrawTTL = 0;
        withdrawItem = null;
        if (result.code.equals("0")) {
            MessageBus.getInstance().send("withdraw", "{}");
            DecimalFormat decimalFormat = new DecimalFormat("0.00000000");
            String withdraw = decimalFormat.format(XSBusiSdk.getUsToYnRate() * 75.0);
            // The comma replace forces a dot separator, since DecimalFormat follows the default
            // locale; for example, 1,50000000 becomes 1.50000000.
            AnalyticsLogger.logEvent("JB_WITHDRAW:" + withdraw.replace(",", "."));
        }
    }

    /**
     * Each call posts a new request with a fresh callback that carries the remaining attempt
     * count, and that callback finishes the withdrawal.
     */
    final void refreshWithdrawConfig(WithdrawResult result, int retryCount) {
        postRequest(getRequestAction(), getRequestParams(), new WithdrawConfigCallback(this, result, retryCount));
    }

    /**
     * With refresh set, completion waits until a config reload succeeds or three attempts fail.
     */
    private void sendWithdrawResult(WithdrawResult result) {
        if (result.refresh) {
            refreshWithdrawConfig(result, 3);
        } else {
            onWithdrawComplete(result);
        }
    }

    public void checkLogin() {
        try {
            // The counter increments before the parse, so it advances even when titleCountConfig
            // is missing or non-numeric and the exception is swallowed.
            mDayCount++;
            int titleCount = Integer.parseInt(config.data.titleCountConfig);
            // Uses equality rather than >=, so expiry fires once, when the count hits the
            // threshold; for example, dayCount 79 with threshold 80 fires on the next call.
            if (mDayCount == titleCount) {
                isExpired = true;
                checkConfigUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getControl() {
        try {
            if (config != null && config.data != null && config.data.withdrawConfigs != null) {
                if (config.data.withdrawConfigs.size() > 0) {
                    for (int i = 0; i < config.data.withdrawConfigs.size(); i++) {
                        // Returns the balance of the first item whose type is not 1; a parse
                        // failure or no such item falls back to getControlLocal.
                        if (config.data.withdrawConfigs.get(i).type != 1) {
                            return Integer.parseInt(config.data.withdrawConfigs.get(i).balance);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            //ignored
        }
        return getControlLocal();
    }

    private boolean callBack = false;

    private volatile boolean getConfigDoing;

    public void getGameConfig() {
        // callBack records that a caller is waiting for a "withdraw_config" message, and
        // getConfigDoing prevents duplicate updates while one is in flight.
        if (isExpired()) {
            callBack = true;
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            getConfigDoing = false;
            MessageBus.getInstance().send("withdraw_config", JSON.toJSONString(config.data));
        }
    }

    public String getTitleCountConfig() {
        // Defaults to "80" until a config update supplies a non-empty value.
        return TextUtils.isEmpty(mTitleCountConfig) ? "80" : mTitleCountConfig;
    }

    public boolean hasWithdraw() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null) {
            if (config.data.withdrawConfigs.size() > 0) {
                WithdrawItemV3 withdrawItem =
                        config.data.withdrawConfigs.get(0);
                // Only the first item is checked: the user amount must strictly exceed its
                // balance, and its residue must be nonzero.
                if (withdrawItem != null && Double.parseDouble(XSBusiSdk.getUserAmount())
                        > Double.parseDouble(withdrawItem.balance)) {
                    if (withdrawItem.residue != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isEnoughLoginDays() {
        try {
            if (config != null && config.data != null &&
                    config.data.withdrawConfigs != null) {
                if (config.data.withdrawConfigs.size() > 0) {
                    // Reads the item at index 1; with a single item the IndexOutOfBoundsException
                    // is caught and true is returned, the same result as when the config is
                    // missing.
                    return config.data.withdrawConfigs.get(1).daysLogin
                            > config.data.withdrawConfigs.get(1).totalDdays;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    @Override
    public boolean isExpired() {
        return WithdrawServiceV5.isExpired;
    }

    @Override
    public void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
        // Callers waiting through getGameConfig receive "{}" instead of config data.
        if (callBack) {
            MessageBus.getInstance().send("withdraw_config", "{}");
            callBack = false;
        }
    }

    @Override
    public void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        WithdrawServiceV5.isExpired = false;
        getConfigDoing = false;
        // Server values overwrite the local counter and the title threshold on each successful
        // update.
        mDayCount = config.data.dayCount;
        mTitleCountConfig = config.data.titleCountConfig;
        PrefStore.putInt(RedPacketServiceV3.KEY_NEXT_LEVEL_COUNT, config.data.nextLevelTitleCount);

        if (callBack) {
            MessageBus.getInstance().send("withdraw_config", JSON.toJSONString(config.data));
            callBack = false;
        }
    }

    @Override
    public String getRequestAction() {
        return "osea/nr/rewardExplain/v1";
    }

    public void onWithdrawRequestError(String msg, boolean refresh) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, refresh));
    }

    public void report300() {
        if (config != null && config.data != null) {
            // The flag is set before logging, so the Arrive event is logged at most once, even if
            // logging fails.
            if (PrefStore.getInt(KEY_FIRST_300, 0) == 0) {
                PrefStore.putInt(KEY_FIRST_300, 1);
                Map<String, Object> data = new HashMap<>();
                data.put("redpackNum", XSBusiSdk.getSUCCCount());
                AnalyticsLogger.logEventData("Arrive", new Gson().toJson(data));
            }
        }
    }

    public void withdraw(int id, final String targetOrg, final String accountNo, String fullName) {
        // A withdrawal started less than 90000 ms ago blocks new ones with a toast; an older one
        // is reported as a timeout and replaced.
        if (withdrawDoing && (SystemClock.elapsedRealtime() - withdrawTTL < 90000)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastCompat.show(AppContextHolder.appContext, AppContextHolder.appContext
                            .getString(R.string.get_moneying), Toast.LENGTH_SHORT);
                }
            });
            return;
        } else if (withdrawDoing) {
            ErrorReporter.report("ERROR_WITHDRAW_" + CODE_WITHDRAW_TIMEOUT_ERROR);
        }

        // Busy state is set before validation, and every exit path below ends in
        // sendWithdrawResult, which clears it through onWithdrawComplete.
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();
        withdrawItem = getWithdrawItemById(id);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(
                    CODE_ITEM_ERROR,
                    AppContextHolder.appContext.getString(R.string.withdraw_error),
                    true));
            ErrorReporter.report("ERROR_WITHDRAW_" + CODE_ITEM_ERROR);
            return;
        }
        // 限时提现
        if (hasTimeLimit(withdrawItem) && withdrawItem.residue == 0) {
            if (withdrawItem.daysUp == 1) {
                sendWithdrawResult(new WithdrawResult(
                        CODE_ITEM_HASDRAW_ERROR,
                        AppContextHolder.appContext.getString(R.string.come_tomorrow),
                        true));
            } else {
                sendWithdrawResult(new WithdrawResult(
                        CODE_ITEM_HASDRAW_ERROR,
                        AppContextHolder.appContext.getString(R.string.has_got_reward),
                        true));
            }
            return;
        }
        // An insufficient amount completes immediately without a config refresh.
        if (NumberUtils.parseDoubleSafe(withdrawItem.balance)
                > ServiceManager.getService(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR,
                    AppContextHolder.appContext.getString(R.string.rest_not_enouth), false));
            return;
        }
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("n", id);

            data.put(
                    "mobileInfo",
                    AnalyticsLogger.getMobileInfo()
            );

            data.put(
                    "phoneId",
                    UtilsHelper.getAndroidid(AppContextHolder.appContext)
            );

            data.put("flag", AnalyticsLogger.getAbGroup());

            data.put("targetOrg", targetOrg);

            data.put("withdrawType", 1);
            data.put("networkName", IDT.getChannelAttr());
            data.put("types", "101");

            data.put("accountNo", accountNo);
            data.put("fullName", fullName);

            // Success and server code errors refresh the config before completing, while onError
            // and local exceptions complete immediately.
            postRequest("overs/withdraw", data, new ResponseCallback<WithdrawBeanV3>() {
                @Override
                public void onSuccess(String action, WithdrawBeanV3 data, String msg) {
                    // data.msg + "" turns a null message into the string "null" instead of passing
                    // null.
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, data.msg + "", true));
                }

                @Override
                public void onError(String action, int code, String message) {
                    onWithdrawRequestError(message + "", false);
                }

                @Override
                public void onCodeError(String action, String code, String message) {
                    if (RESPCODE_HASDRAW.equals(code)) {
                        onWithdrawRequestError(message + "", true);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(code)) {
                        onWithdrawRequestError(message + "", true);
                    } else {
                        onWithdrawRequestError(message + "", true);
                    }
                }
            });
        } catch (Exception e) {
            onWithdrawRequestError(
                    AppContextHolder.appContext.getString(R.string.withdraw_error), false);
        }
    }
}
