/*
 * Tracks a game score in preferences and turns it into lucky-draw chances. Each chance costs a
 * score threshold that InitConfigService rules choose by chance number. onScore adds score, and
 * checkLuckyDrawChance spends one threshold and records the chance. luckDraw sends one draw
 * request at a time and applies cash-type rewards. It publishes every outcome as JSON on
 * "lucky_result".
 */
package com.valrera.android.xsbusi.service;

import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;
import sdk.core.store.PrefStore;
import sdk.core.util.NumberUtils;
import app.tracking.AnalyticsLogger;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDraw;
import com.valrera.android.xsbusi.module.LuckDrawConfig;
import com.valrera.android.xsbusi.module.LuckyDrawRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuckDrawServiceV3 extends BaseService<LuckDrawConfig>{
    public static final String KEY_GAME_SCORE = "key_game_score";
    private static final String KEY_LUCKY_COUNT = "luck_draw_count";
    private static final String KEY_LUCKYDRAW_GOTCOUNT = "lucky_draw_get_count";
    /**
     * Set by luckDraw and cleared in each of the three request callbacks; every callback path must
     * clear it, or luckDraw keeps returning early.
     */
    private boolean isReq = false;

    public LuckDrawServiceV3() {
        if (config == null) {
            config = new LuckDrawConfig();
        }
    }

    private void addLuckyDrawCount() {
        int count = getLuckyDrawCount();
        PrefStore.putInt(KEY_LUCKY_COUNT, count + 1);
    }

    private int getLuckyDrawCount() {
        return PrefStore.getInt(KEY_LUCKY_COUNT, 0);
    }

    /**
     * Returns the startScore of the first rule whose times range holds drawCount, or 20 when no
     * rule matches or none exist. For example, rules [1,3]→30 and [4,-1]→50 give 30 for drawCount
     * 2 and 50 for drawCount 9.
     */
    private int getLuckyDrawMaxScoreValue(int drawCount) {
        InitConfigService service = ServiceManager.getService(InitConfigService.class);
        List<LuckyDrawRules> rules = service.getLuckyDrawRules();
        if (rules == null || rules.isEmpty()) {
            return 20;
        }
        for (LuckyDrawRules item : rules) {
            // an upper bound of -1 means the rule has no upper limit
            for (int i = item.times[0]; i <= (item.times[1] == -1 ? Integer.MAX_VALUE : item.times[1]) && i <= drawCount; i++) {
                // The loop only reaches drawCount when times[0] <= drawCount <= the upper bound,
                // so this equality is the range check.
                if (drawCount == i) {
                    return item.startScore;
                }
            }
        }
        return 20;
    }

    /**
     * Gives the number of the next chance to grant, one past the count recorded by
     * checkLuckyDrawChance; this counter is separate from the completed-draw count.
     */
    private int getNextLuckyDrawGotCount() {
        int count = PrefStore.getInt(KEY_LUCKYDRAW_GOTCOUNT, 0);
        return count +1;
    }

    private void innerLuckDraw() {
        Map<String,Object> params = new HashMap<>();
        // Asks for the draw one past the completed-draw count, which advances only on a success
        // that carries data.
        params.put("rewardCount", getLuckyDrawCount() + 1);
        params.put("types",13);
        postRequest("osea/nr/receive/v1", params, new Callback<LuckDraw>() {

            @Override
            public void onSuccess(String url, LuckDraw result, String msg) {
                isReq = false;
                // A success without data is reported as a failure, and the draw count does not
                // change.
                if (result.data == null) {
                    MessageBus.getInstance().send("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, "Lottery failed, please try again", -1)));
                } else {
                    addLuckyDrawCount();
                    int rewardId = result.data.rewardId;
                    onLuckyReward(result);
                    LuckDrawResult drawResult = new LuckDrawResult(0, "Congratulations on winning the prize", rewardId);
                    drawResult.rewardType = result.data.rewardType;
                    drawResult.rewardValue = NumberUtils.formatAmount(result.data.rewardValue);
                    MessageBus.getInstance().send("lucky_result", JSON.toJSONString(drawResult));
                    // The result was already sent, so an analytics error is caught here and stays
                    // inside the callback.
                    try {
                    	AnalyticsLogger.logEvent("count_lucky");
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

            @Override
            public void onFail(String url, int code, String failMsg) {
                isReq = false;
                MessageBus.getInstance().send("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, failMsg, -1)));
            }

            @Override
            public void onError(String url, String errorCode,String errorMsg) {
                isReq = false;
                MessageBus.getInstance().send("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, errorMsg, -1)));
            }
        });
    }

    private void onLuckyReward(LuckDraw result) {
        // Only rewardType 1 updates game data and refreshes the account; other types appear only
        // in the result message.
        if (result.data.rewardType == 1) {
            GameDataService service = ServiceManager.getService(GameDataService.class);
            service.onReward(1003, result.data.rewardValue, result.data.balance);
             XSBusiSdk.refreshAccount();
        }
    }

    public  void checkLuckyDrawChance() {
        int countReward = getNextLuckyDrawGotCount();
        int score = getLuckyDrawMaxScoreValue(countReward);
        int gameScore = getScore();
        // getScore caps the score at the threshold, so this passes exactly when the stored score
        // reaches it. For example, a score of 45 against a threshold of 20 records the chance and
        // leaves 25.
        if (gameScore >= score) {
            PrefStore.putInt(KEY_LUCKYDRAW_GOTCOUNT, countReward);
            PrefStore.putInt(KEY_GAME_SCORE, PrefStore.getInt(KEY_GAME_SCORE, 0) - score);

        }

    }

    public  int getLuckyDrawChanceCount() {
        try {
            int score = PrefStore.getInt(KEY_GAME_SCORE, 0);
            int countReward = getNextLuckyDrawGotCount();
            int chanceCount = 0;
            // Simulates successive spends without writing preferences, and each chance may have
            // its own price. With a score of 50 and thresholds of 20 then 30, it gives 2 chances;
            // at most 99 are counted.
            for (int i = 0; i < 99; i++) {
                int toScore = getLuckyDrawMaxScoreValue(countReward);
                if (score >= toScore) {
                    score -= toScore;
                    chanceCount++;
                    countReward++;
                } else {
                    break;
                }
            }
            return chanceCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public  int getNextDrawScore() {
        return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount());
    }

    public  int getScore() {
        int score = PrefStore.getInt(KEY_GAME_SCORE, 0);
        int luckyDrawMaxScoreValue = getNextDrawScore();
        // Clamps the stored score to the next threshold, so 45 against 20 reads as 20.
        if (score >= luckyDrawMaxScoreValue) {
            return luckyDrawMaxScoreValue;
        }
        return score;
    }

    public void luckDraw() {
        // A call made while a request is pending is dropped and sends no result message.
        if (isReq) return;
        isReq = true;
        innerLuckDraw();
    }

    public void onScore(int score) {
        PrefStore.putInt(KEY_GAME_SCORE, PrefStore.getInt(KEY_GAME_SCORE, 0) + score);
        // The empty payload only signals that the score changed.
        MessageBus.getInstance().send("lucky_withdrawal_score", "");
    }
}
