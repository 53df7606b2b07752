/*
 * Static facade for the game and the services. Each getter looks up its service through
 * ServiceManager on every call, so the values follow the latest fetched or restored config rather
 * than a cached copy.
 */
package com.valrera.android.xsbusi;

import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import java.util.Collections;

/**
 * Values the SDK reads across its services: the balance, the withdrawal target and the switches of
 * the init config.
 */
public class XSBusiSdk {

    /**
     * This is never null, because InitConfigService supplies a default config when nothing is
     * saved.
     */
    private static InitConfigService.Data initConfig() {
        return ServiceManager.getService(InitConfigService.class).config.data;
    }

    /**
     * The amount the player must reach to withdraw.
     */
    public static int getBubbleAmount() {
        return ServiceManager.getService(WithdrawServiceV5.class).getControl();
    }

    public static String getUserAmount() {
        return ServiceManager.getService(GameDataService.class).getAmountString();
    }

    public static int getSUCCCount() {
        return ServiceManager.getService(RedPacketServiceV3.class).getSUCCCOUNT();
    }

    /**
     * Sends the balance to the game.
     */
    public static void refreshAccount() {
        // With a stored balance of "5" this sends refresh_account with {"amount":"5"}; the amount
        // stays a string.
        MessageBus.getInstance().send("refresh_account", JSON.toJSONString(Collections.singletonMap("amount", getUserAmount())));
    }

    public static boolean bidding() {
        return initConfig().bidding;
    }

    public static boolean isShowToast() {
        return initConfig().showToast;
    }

    public static boolean getOptimizePop() {
        return initConfig().optimizePop;
    }

    public static boolean isBusiOpen() {
        return initConfig().busiOpen;
    }

    public static int getFullVideoCount() {
        return initConfig().fullVideoCount;
    }

    public static double getUsToYnRate() {
        return initConfig().usToYnRate;
    }

    public static double[] getTaiChiTop() {
        // The default config gives an array of five zeros.
        return initConfig().taiChiTop;
    }

    public static int getTaskNum(int i) {
        int[] taskNums = initConfig().taskNums;
        // An index at or past the end gives 0. With taskNums {2,4} and i = 2 the result is 0, and
        // the default empty array gives 0 for any i from 0 up.
        return i < taskNums.length ? taskNums[i] : 0;
    }
}
