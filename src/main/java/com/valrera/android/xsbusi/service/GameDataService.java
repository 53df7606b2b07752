/*
 * Keeps the player's balance in PrefStore. onReward stores only the balance it is given, not the
 * amount or the source. getAmount parses the stored text, which is "0" before the first reward.
 */
package com.valrera.android.xsbusi.service;

import sdk.core.store.PrefStore;
import sdk.core.util.NumberUtils;

/**
 * The player's balance, as the server last gave it with a reward.
 */
public class GameDataService extends BaseService<Object> {
    private static final String KEY_BALANCE = "GAME_BALANCE";

    public void onReward(int source, String amount, String balance) {
        PrefStore.putString(KEY_BALANCE, balance);
    }

    public String getAmountString() {
        return PrefStore.getString(KEY_BALANCE, "0");
    }

    public double getAmount() {
        return NumberUtils.parseDoubleSafe(getAmountString());
    }
}
