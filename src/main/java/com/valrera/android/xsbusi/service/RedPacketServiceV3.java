/*
 * Manages red-packet rewards. syntheticCheck counts merges down until a packet is due.
 * getWinRewardConfig then asks the server for the packet's value and stores a
 * RedPacketRewardConfig under its configId, and handleRedPacketClick later claims that id,
 * optionally after a full-screen or rewarded video picked by comparing bidding CPMs. Claims post
 * to a server path chosen by the packet's realSource, and their results go out on the MessageBus
 * as "redpacket_got", while config lookups go out as "redpacket_config". rewardConfigMap,
 * rewardDoingMap and several PrefStore keys carry state across calls, and a config must be stored
 * before its id is clicked.
 */
package com.valrera.android.xsbusi.service;

import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;
import sdk.core.util.NumberUtils;
import sdk.core.store.PrefStore;
import sdk.analytics.holder.ActivityHolder;
import sdk.common.lib.support.ad.BiddingPrices;
import app.tracking.AnalyticsLogger;
import app.tracking.ToastCompat;
import app.reward.RewardToast;
import sdk.analytics.AppContextHolder;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketGetResult;
import com.valrera.android.xsbusi.module.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.RedPacketValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {
    /**
     * PrefStore key for the merge countdown used by syntheticCheck; -1 (absent) means no countdown
     * has started yet.
     */
    private static final String KEY_REMAINING_COUNT = "remaining_count";
    /**
     * PrefStore key for the success count; it is overwritten with the claimed packet's times value
     * after a successful type 1 or 7 claim, not incremented.
     */
    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";
    public static String KEY_USER_LEVEL = "USER_LEVEL";
    public static String KEY_NEXT_LEVEL_COUNT = "NEXT_LEVEL_TITLE_COUNT";
    private static final String KEY_300_REPORT = "REPORT_300";

    /**
     * Falls back to a default RedPacketConfigV2 when the inherited config field is still null.
     */
    public RedPacketServiceV3() {
        if (config == null) {
            config = new RedPacketConfigV2();
        }
    }

    /**
     * Packets waiting to be claimed, keyed by configId. They are added by getWinRewardConfig,
     * getDoubleRewardConfig and getTaskRewardConfig, and removed only after a claim that returns a
     * complete response.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();  // 奖励配置列表

    /**
     * configIds whose ad or claim request is in flight. An entry is removed when the claim
     * answers, the ad closes or the ad fails.
     */
    private Set<String> rewardDoingMap = new HashSet<>();
    /**
     * Bound to the main looper, so single clicks run their claim on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * isGotBusiness makes syntheticCheck read XSBusiSdk.isBusiOpen() once and cache it in
     * isBusiness for the rest of the service's life.
     */
    private volatile boolean isGotBusiness = false;

    private volatile boolean isBusiness = false;

    /**
     * Index of the last type 1 or 7 packet requested in this process; 0 means none yet, and
     * getDoubleRewardConfig then falls back to the success count plus one.
     */
    private int redCount = 0;

    // 获取合成概率
    private int getCombineRateNew() {
        // Picks how many merges are needed before the next packet. The first rule whose times
        // range holds the success count is used, with -1 as an open bound, and 1 is returned when
        // no rule matches.
        List<CombineRule> combineRules = ServiceManager.getService(InitConfigService.class).getCombineRules();
        if (combineRules == null || combineRules.isEmpty()) {
            return 1;
        }
        int newUserCount = getSUCCCOUNT();
        for (CombineRule combineRule : combineRules) {
            int[] times = combineRule.times;
            if (times[0] != -1 && times[0] > newUserCount) {
                continue;
            }
            if (times[1] != -1 && times[1] < newUserCount) {
                continue;
            }

            // Type 1 is a fixed rate. Type 2 draws a random rate: rate 3 with rate2 6 gives
            // nextInt(3)+3, that is 3 to 5, while rate 3 with rate2 4 gives nextInt(2)+3, that is
            // 3 or 4. A rule in range with any other type is passed over and the loop continues.
            if (combineRule.type == 1) {
                return combineRule.rate;
            } else if (combineRule.type == 2) {
                int difference = combineRule.rate2 - combineRule.rate;
                if (difference <= 0) {
                    // When rate2 is not above rate, the draw is 1 to rate, so rate 4 yields 1, 2,
                    // 3 or 4.
                    return new Random().nextInt(combineRule.rate) + 1;
                }
                if (difference == 1) {
                    return new Random().nextInt(combineRule.rate2 - combineRule.rate + 1) + combineRule.rate;
                } else {
                    return new Random().nextInt(combineRule.rate2 - combineRule.rate) + combineRule.rate;
                }
            }
        }
        return 1;
    }


    private static final String LAST_FORCE_INFO = "LAST_FORCE_INFO";

    /**
     * Returns the "rangeStart_rateIndex_forcedIndex" string written by saveLastForce, or null
     * before any forced ad has been recorded.
     */
    private String getLastForce() {
        // 上次强制的关卡
        return PrefStore.getString(LAST_FORCE_INFO, null);
    }


    /**
     * Sent when a claim request has had no result for 5 seconds. It carries code -4 and a random
     * UUID in place of a configId, so it matches no stored packet.
     */
    private Runnable redPacketFallbackTask = new Runnable() {
        @Override
        public void run() {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-4, AppContextHolder.appContext.getString(R.string.red_receiving), UUID.randomUUID().toString(), false, "0"));
        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that builds this service. The
     * fallback task is posted and cancelled through it.
     */
    private Handler mHandler = new Handler();


    /**
     * Claims a stored packet by id. Without an extra reward it goes straight to the server;
     * otherwise an ad is shown first and the claim is marked as in flight.
     */
    private void getRedPacketReward(final String configId) {
        final RedPacketRewardConfig config = rewardConfigMap.get(configId);
        if (config == null) {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppContextHolder.appContext.getString(R.string.not_found_red_config), configId, false, "0", 1));
            return;
        }

        if (!config.hasExtraRewardv2) {
            getRedPacketReward(config, false);
        } else {
            // A second click while the same packet's ad or request is running gets a -1
            // "receiving" result, and no second ad is shown.
            if (rewardDoingMap.contains(configId)) {
                sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppContextHolder.appContext.getString(R.string.red_receiving), configId, false, "0", config.realSource));
                return;
            }
            rewardDoingMap.add(configId);
            final AdData adData = new AdData();
            adData.setId("" + config.realSource);
            adData.setSource(config.realSource + "");
            JSONObject jsonObject = new JSONObject();
            // Full-video packets compare only the three full-video CPMs. On a tie, the fullVideo2
            // check comes first: if all three are 0.0, "full_video2" is chosen.
            if (config.isFullVideo) {
                if (XSBusiSdk.bidding()) {
                    double maxPrice = BiddingPrices.fullVideo().getCpm();
                    double priceKwai = BiddingPrices.fullVideo2().getCpm();
                    double priceBigo = BiddingPrices.fullVideo3().getCpm();

                    double highestPrice = Math.max(maxPrice, Math.max(priceKwai, priceBigo));
                    if (highestPrice == priceKwai) {
                        adData.setType("full_video2");
                    } else if (highestPrice == priceBigo) {
                        adData.setType("full_video3");
                    } else {
                        adData.setType("full_video");
                    }
                    try {
                        jsonObject.put("ad_cpm_max", String.valueOf(maxPrice));
                        jsonObject.put("ad_cpm_kwai", String.valueOf(priceKwai));
                        jsonObject.put("ad_cpm_bigo", String.valueOf(priceBigo));
                        jsonObject.put("ad_type", adData.getType());
                        AnalyticsLogger.logEventData("BIDDING_RESULT", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adData.setType("full_video");
                }
                // The Cd-ignore flag is set only for full-video packets.
                adData.setCdIgnor(true);
            } else {
                // Otherwise each source's full and reward prices are paired and the highest of the
                // six wins. reward_video is checked first, so it wins a tie; with every price at
                // 0.0 the type is "reward_video". The logged values are the pair maxima, not the
                // individual prices.
                if (XSBusiSdk.bidding()) {
                    double maxPrice = BiddingPrices.fullVideo().getCpm();
                    double maxRewardPrice = BiddingPrices.rewardVideo().getCpm();
                    double priceKwai = BiddingPrices.fullVideo2().getCpm();
                    double priceKwaiReward = BiddingPrices.rewardVideo2().getCpm();
                    double priceBigo = BiddingPrices.fullVideo3().getCpm();
                    double priceBigoReward = BiddingPrices.rewardVideo3().getCpm();
                    double price = Math.max(maxRewardPrice, maxPrice);
                    double priceKwaivs = Math.max(priceKwaiReward, priceKwai);
                    double priceBigoVs = Math.max(priceBigo, priceBigoReward);
                    double highestPrice = Math.max(Math.max(price, priceKwaivs), priceBigoVs);
                    if (highestPrice == maxRewardPrice) {
                        adData.setType("reward_video");
                    } else if (highestPrice == maxPrice) {
                        adData.setType("full_video");
                    } else if (highestPrice == priceKwai) {
                        adData.setType("full_video2");
                    } else if (highestPrice == priceKwaiReward) {
                        adData.setType("reward_video2");
                    } else if (highestPrice == priceBigo) {
                        adData.setType("full_video3");
                    } else if (highestPrice == priceBigoReward) {
                        adData.setType("reward_video3");
                    }
                    try {
                        jsonObject.put("ad_cpm_max", String.valueOf(price));
                        jsonObject.put("ad_cpm_kwai", String.valueOf(priceKwaivs));
                        jsonObject.put("ad_cpm_bigo", String.valueOf(priceBigoVs));
                        jsonObject.put("ad_type", adData.getType());
                        AnalyticsLogger.logEventData("BIDDING_RESULT", jsonObject.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adData.setType("reward_video");
                }
            }
            adData.setRedPacket(true);
            XSAdSdk.showAd(adData, new XSAdSdk.AdListener() {

                @Override
                public void onAdShow() {
                    // Only the plain "full_video" and "reward_video" types get a hint toast; the
                    // numbered types get none.
                    if (ActivityHolder.activityRef != null && ActivityHolder.activityRef.get() != null) {
                        if ("full_video".equals(adData.getType())) {
                            ToastCompat.show(AppContextHolder.appContext, ActivityHolder.activityRef.get().getString(R.string.video_close_five), Toast.LENGTH_SHORT);
                        } else if ("reward_video".equals(adData.getType())) {
                            ToastCompat.show(AppContextHolder.appContext, ActivityHolder.activityRef.get().getString(R.string.video_no_close), Toast.LENGTH_SHORT);
                        }
                    }
                    MessageBus.getInstance().send("reward_video_play", "{}");
                    if (XSBusiSdk.isShowToast()) {
                        // This Handler binds to the looper of the thread running onAdShow; the
                        // reward toast appears one second after the ad starts.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RewardToast.showRewardToast(config.isFullVideo);
                            }
                        }, 1000);
                    }
                }

                @Override
                public void onAdReward() {
                    // Earning the ad reward claims with isThirdPart true. Closing the ad still
                    // sends its own -3 result, so listeners can see both messages.
                    getRedPacketReward(config, true);
                }

                @Override
                public void onAdClose() {
                    rewardDoingMap.remove(configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", configId, false, "0", config.realSource));
                }

                @Override
                public void onAdError() {
                    rewardDoingMap.remove(configId);
                    if (ActivityHolder.activityRef != null && ActivityHolder.activityRef.get() != null) {
                        ToastCompat.show(AppContextHolder.appContext, ActivityHolder.activityRef.get().getString(R.string.video_fail), Toast.LENGTH_LONG);
                    }
                    // A failed ad does not stop the payout: the packet is claimed as if no video
                    // had been needed.
                    getRedPacketReward(config, false);
                }

            });
        }
    }

    /**
     * Single clicks are posted to the main thread and go through the full claim flow. Double
     * clicks run on the caller's thread, always use six-price bidding whatever XSBusiSdk.bidding()
     * returns, and mark the packet in flight without first checking it.
     */
    public void handleRedPacketClick(final String configId, boolean isDouble) {
        if (!isDouble) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getRedPacketReward(configId);
                }
            });
        } else {
            final RedPacketRewardConfig config = rewardConfigMap.get(configId);
            if (config == null) {
                // An unknown id on the double path returns without sending any message.
                return;
            }
            rewardDoingMap.add(configId);
            // Type 7 packets are claimed at once on the double path, with no ad and isThirdPart
            // false.
            if (config.realSource == 7) {
                getRedPacketReward(config, false);
                return;
            }
            final AdData adData = new AdData();
            adData.setId("" + config.realSource);
            adData.setSource(config.realSource + "");

            double maxPrice = BiddingPrices.fullVideo().getCpm();
            double maxRewardPrice = BiddingPrices.rewardVideo().getCpm();
            double priceKwai = BiddingPrices.fullVideo2().getCpm();
            double priceKwaiReward = BiddingPrices.rewardVideo2().getCpm();
            double priceBigo = BiddingPrices.fullVideo3().getCpm();
            double priceBigoReward = BiddingPrices.rewardVideo3().getCpm();
            double price = Math.max(maxRewardPrice, maxPrice);
            double priceKwaivs = Math.max(priceKwaiReward, priceKwai);
            double priceBigoVs = Math.max(priceBigo, priceBigoReward);
            double highestPrice = Math.max(Math.max(price, priceKwaivs), priceBigoVs);
            // Same tie order as the single-click bidding: reward_video first, then full_video,
            // then the numbered types.
            if (highestPrice == maxRewardPrice) {
                adData.setType("reward_video");
            } else if (highestPrice == maxPrice) {
                adData.setType("full_video");
            } else if (highestPrice == priceKwai) {
                adData.setType("full_video2");
            } else if (highestPrice == priceKwaiReward) {
                adData.setType("reward_video2");
            } else if (highestPrice == priceBigo) {
                adData.setType("full_video3");
            } else if (highestPrice == priceBigoReward) {
                adData.setType("reward_video3");
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ad_cpm_max", String.valueOf(price));
                jsonObject.put("ad_cpm_kwai", String.valueOf(priceKwaivs));
                jsonObject.put("ad_cpm_bigo", String.valueOf(priceBigoVs));
                jsonObject.put("ad_type", adData.getType());
                AnalyticsLogger.logEventData("BIDDING_RESULT", jsonObject.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            adData.setRedPacket(true);
            XSAdSdk.showAd(adData, new XSAdSdk.AdListener() {
                @Override
                public void onAdReward() {
                    getRedPacketReward(config, true);
                }

                @Override
                public void onAdClose() {
                    rewardDoingMap.remove(configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", configId, false, "0", config.realSource));
                }

                @Override
                public void onAdError() {
                    // Unlike the single-click path, a failed ad here ends with a -3 result and no
                    // claim.
                    rewardDoingMap.remove(configId);
                    ToastCompat.show(AppContextHolder.appContext, "Video playback failed, please try again", Toast.LENGTH_LONG);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-3, "", configId, false, "0", config.realSource));
                }

                @Override
                public void onAdShow() {
                    MessageBus.getInstance().send("reward_video_play", "{}");
                }

            });
        }
    }

    /**
     * Sends the claim to the server. Only source 1001 is supported, and any other source gets a -1
     * "unsupported" result. realSource picks the path: 1 or 7 claim a gate, 11 claims the gate
     * video, 9 claims a task, and any other value goes to the generic red-packet draw.
     */
    private void getRedPacketReward(final RedPacketRewardConfig config, final boolean isThirdPart) {
        Map<String, Object> postData = new HashMap<>();
        if (config.source == 1001) {
            String url;

            if (config.realSource == 1 || config.realSource == 7) {
                postData.put("gateNumber", config.times);
                postData.put("questionId", config.index);
                // rewardType tells the server whether the claim follows a watched ad: 1 after an
                // ad, 0 otherwise.
                postData.put("rewardType", isThirdPart ? 1 : 0);
                url = "osea/nre/gate/draw";
            } else if (config.realSource == 11) {
                postData.put("questionId", config.index);
                url = "osea/nre/gate/video";
            } else if (config.realSource == 9) {
                postData.put("taskId", config.index);
                url = "osea/nre/task/draw";
            } else {
                postData.put("redPackType", config.realSource);
                url = "xigua/redpack/info/draw";
            }
            try {
                if (isThirdPart) {
                    if (config.realSource == 1) {
                        AnalyticsLogger.logEvent("reward_video_03");
                    } else if (config.realSource == 9) {
                        AnalyticsLogger.logEvent("reward_video_02");
                    } else if (config.realSource == 11) {
                        AnalyticsLogger.logEvent("reward_video_01");
                    }
                }
                AnalyticsLogger.logEvent("REGISTER_START");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Started just before the request; sendRedPacketRewardCallback cancels it, so it fires
            // only if no result at all is sent within 5 seconds.
            mHandler.postDelayed(redPacketFallbackTask, 5000);

            postRequest(url, postData, new BaseService.RequestCallback<RedPacketGetResult>() {
                @Override
                public void onSuccess(String requestUrl, RedPacketGetResult response, String responseMsg) {
                    rewardDoingMap.remove(config.configId);
                    // A missing data object, amount or balance counts as a server error. The config
                    // stays in the map, so the same packet can be claimed again.
                    if (response.data == null || TextUtils.isEmpty(response.data.amount) || TextUtils.isEmpty(response.data.balance)) {
                        AnalyticsLogger.logEvent("REDPACKET_SERVER_ERROR_" + config.source);
                        sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppContextHolder.appContext.getString(R.string.network_error_check), config.configId, false, "0", config.realSource));
                        return;
                    }
                    // Removing the config after a good response means a later click on the same id
                    // gets "config not found".
                    rewardConfigMap.remove(config.configId);
                    if (config.realSource == 1 || config.realSource == 7) {
                        // For gate packets, the success count is set to this packet's gate number
                        // and the level data returned by the server is stored.
                        setSUCCCount(config.times);
                        postData.put("amount", response.data.amount);
                        if (PrefStore.getInt(KEY_USER_LEVEL, 0) != response.data.level) {
                            PrefStore.putInt(KEY_USER_LEVEL, response.data.level);
                        }
                        PrefStore.putInt(KEY_NEXT_LEVEL_COUNT, response.data.nextLevelTitleCount);
                        ServiceManager.getService(WithdrawServiceV5.class).checkLogin();
                    } else if (config.realSource == 9) {
                        // For task packets, config.times carries the question id passed to
                        // getTaskRewardConfig.
                        ServiceManager.getService(TaskService.class).taskGot(config.times);
                    }
                    ServiceManager.getService(GameDataService.class).onReward(config.source, response.data.amount, response.data.balance);
                    XSBusiSdk.refreshAccount();
                    // Code 0 marks success. The amount is formatted before sending, and
                    // isThirdPart tells listeners whether it came after an ad.
                    RedPacketRewardResult result = new RedPacketRewardResult(0, "", config.configId, isThirdPart, NumberUtils.formatAmount(response.data.amount), config.realSource);
                    sendRedPacketRewardCallback(result);
                }

                @Override
                public void onError(String requestUrl, int errorCode, String errorMsg) {
                    rewardDoingMap.remove(config.configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppContextHolder.appContext.getString(R.string.network_error_check), config.configId, false, "0", config.realSource));
                }

                @Override
                public void onFailure(String requestUrl, String errorMsg, String responseErrorMsg) {
                    rewardDoingMap.remove(config.configId);
                    sendRedPacketRewardCallback(new RedPacketRewardResult(-1, responseErrorMsg, config.configId, false, "0", config.realSource));
                }
            });
        } else {
            sendRedPacketRewardCallback(new RedPacketRewardResult(-1, AppContextHolder.appContext.getString(R.string.unsupport_red_package_type), config.configId, false, "0", config.realSource));
        }
    }

    private boolean hasInsertionAd(int index) {
        String insertionConfig = ServiceManager.getService(InitConfigService.class).getInsertionConfig();
        if (insertionConfig.length() <= 0 || !insertionConfig.contains(","))
            return false;
        String[] configArray = insertionConfig.split(",");
        for (int i = 0; i < configArray.length; i++) {
            String item = configArray[i];
            String[] config = item.split("_");
            int startTime = Integer.parseInt(config[0]);
            int insertionPeriod = Integer.parseInt(config[1]);
            if (index <= startTime) {
                if (i == 0) {
                    return index % insertionPeriod == 0;
                } else {
                    String preItem = configArray[i - 1];
                    String[] preConfig = preItem.split("_");
                    int preStartTime = Integer.parseInt(preConfig[0]);
                    return (index - preStartTime) % insertionPeriod == 0;
                }
            }
        }
        return false;
    }


    /**
     * Every claim result goes through here, so each one also cancels any pending 5-second
     * fallback.
     */
    private void sendRedPacketRewardCallback(RedPacketRewardResult result) {
        mHandler.removeCallbacks(redPacketFallbackTask);
        MessageBus.getInstance().send("redpacket_got", JSON.toJSONString(result));
    }

    private void sendWinRedPacketConfigCallback(RedPacketConfigResult result) {
        MessageBus.getInstance().send("redpacket_config", JSON.toJSONString(result));
    }

    /**
     * Packets numbered up to XSBusiSdk.getFullVideoCount() use full video; with a count of 3,
     * packets 1 to 3 do.
     */
    private boolean isFullVideoMode(int index) {
        return index <= XSBusiSdk.getFullVideoCount();
    }

    /**
     * Saved as "rangeStart_rateIndex_forcedIndex" and parsed back in hasExtraReward.
     */
    private void saveLastForce(int rangeStart, int rateIndex, int forcedIndex) {
        PrefStore.putString(LAST_FORCE_INFO, rangeStart + "_" + rateIndex + "_" + forcedIndex);
    }

    public String getUserLevelStr() {
        // Returns "0" when no level has been stored.
        return String.valueOf(PrefStore.getInt(KEY_USER_LEVEL, 0));
    }

    /**
     * Asks the server for a new packet's value and stores a config for it, then reports the
     * outcome as "redpacket_config". Types 1 and 7 use the gate path with index success count plus
     * one. Other types use the generic path with the success count itself.
     */
    public void getWinRewardConfig(final int redPackType, final boolean hasWin) {
        Map<String, Object> postData = new HashMap<>();
        String url;
        final int nowIndex;
        if (redPackType == 7 || redPackType == 1) {
            nowIndex = getSUCCCOUNT() + 1;
            redCount = nowIndex;
            onRedPacketEvent("Money", redPackType);
            // Type 7 is offered only for the first packet. With a success count of 0, nowIndex is
            // 1 and the request goes ahead; any later index gets a -1 "already got" result.
            if (nowIndex > 1 && redPackType == 7) {
                RedPacketConfigResult result = new RedPacketConfigResult(-1, AppContextHolder.appContext.getString(R.string.got_new_reward), null);
                sendWinRedPacketConfigCallback(result);
                return;
            }
            postData.put("gateNumber", nowIndex);
            postData.put("questionId", nowIndex);
            url = "osea/nre/gate/show";
        } else {
            nowIndex = getSUCCCOUNT();
            postData.put("redPackType", redPackType);
            url = "xigua/redpack/info/show/v1";
        }
        postRequest(url, postData, new BaseService.RequestCallback<RedPacketValue>() {
            @Override
            public void onSuccess(String requestUrl, RedPacketValue response, String responseMsg) {
                if (response.data != null) {
                    RedPacketRewardConfig config = new RedPacketRewardConfig();
                    config.realSource = redPackType;
                    config.source = 1001;
                    config.value = NumberUtils.formatAmount(response.data.amount);
                    config.type = 3;
                    if (redPackType == 1) {
                        // hasExtraReward is given the zero-based index and receives hasWin as its
                        // hit flag, so only a won round records a forced ad. Full video is chosen
                        // only when an ad is forced.
                        config.hasExtraRewardv2 = hasExtraReward(nowIndex - 1, hasWin);
                        if (config.hasExtraRewardv2) {
                            config.isFullVideo = isFullVideoMode(nowIndex);
                        }
                        config.times = nowIndex;
                        config.index = nowIndex;
                    } else if (redPackType == 7) {
                        config.hasExtraRewardv2 = false;
                        config.times = nowIndex;
                        config.index = nowIndex;
                    } else {
                        // Packets of any type other than 1 or 7 always need a rewarded-style ad
                        // before they are claimed.
                        config.hasExtraRewardv2 = true;
                        config.isFullVideo = false;
                    }
                    if (XSBusiSdk.getOptimizePop()) {
                        config.showRedUI = false;
                    } else {
                        config.showRedUI = true;
                    }
                    config.right = hasWin;
                    // The configId stored here is the one a later handleRedPacketClick must pass.
                    rewardConfigMap.put(config.configId, config);
                    RedPacketConfigResult result = new RedPacketConfigResult(0, "", config);
                    sendWinRedPacketConfigCallback(result);
                } else {
                    RedPacketConfigResult result = new RedPacketConfigResult(-1, AppContextHolder.appContext.getString(R.string.red_package_config_error), null);
                    sendWinRedPacketConfigCallback(result);
                }
            }

            @Override
            public void onError(String requestUrl, int errorCode, String errorMsg) {
                RedPacketConfigResult result = new RedPacketConfigResult(-1, AppContextHolder.appContext.getString(R.string.red_package_config_error), null);
                sendWinRedPacketConfigCallback(result);
            }

            @Override
            public void onFailure(String requestUrl, String errorMsg, String responseErrorMsg) {
                RedPacketConfigResult result = new RedPacketConfigResult(-1, responseErrorMsg, null);
                sendWinRedPacketConfigCallback(result);
            }
        });
    }

    // 广告奖励
    public String getDoubleRewardConfig() {
        // Builds a type 11 packet for the gate-video claim and returns its id. Its index is the
        // packet requested last in this process, or the success count plus one if none was
        // requested.
        int next = 0;
        if (redCount == 0) {
            next = getSUCCCOUNT() + 1;
        } else {
            next = redCount;
        }
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 11;
        config.source = 1001;
        config.hasExtraRewardv2 = false;
        config.times = next;
        config.index = next;
        if (XSBusiSdk.getOptimizePop()) {
            config.showRedUI = false;
        } else {
            config.showRedUI = true;
        }
        rewardConfigMap.put(config.configId, config);
        return config.configId;
    }

    // 任务红包
    public String getTaskRewardConfig(int questionID) {
        // Builds a type 9 task packet whose times and index are both the given question id, and
        // returns its configId for a later click.
        RedPacketRewardConfig config = new RedPacketRewardConfig();
        config.realSource = 9;
        config.source = 1001;
        config.hasExtraRewardv2 = false;
        config.times = questionID;
        config.index = questionID;
        if (XSBusiSdk.getOptimizePop()) {
            config.showRedUI = false;
        } else {
            config.showRedUI = true;
        }
        rewardConfigMap.put(config.configId, config);
        return config.configId;
    }

    public int getSUCCCOUNT() {
        return PrefStore.getInt(KEY_SUC_COUNT, 0);
    }

    public void setSUCCCount(int count) {
        PrefStore.putInt(KEY_SUC_COUNT, count);
    }

    // 判断是否需要获取广告奖励
    public boolean hasExtraReward(int index, boolean hit) {
        // Decides whether the packet at a zero-based index must be claimed through an ad. Rules
        // are tried in list order. A rule whose range holds the index but is not yet due lets
        // later rules be tried, and the first due rule returns true. With hit false the schedule
        // is only checked, never saved.
        List<AdRule> cfgs = ServiceManager.getService(InitConfigService.class).getForceCfgs();
        if (cfgs == null || cfgs.isEmpty()) {
            return false;
        }
        for (AdRule cfg : cfgs) {
            if ((cfg.times[0] == -1 || index >= cfg.times[0]) && (cfg.times[1] == -1 || index <= cfg.times[1])) {
                int savedRangeStart = -1;
                int rateIndex = -1;
                int lastForcedIndex = 0;
                String lastForce = getLastForce();
                // With nothing saved, savedRangeStart stays -1, so a rule whose lower bound is -1
                // also takes the same-rule branch, with rate[0] counted from index 0.
                if (!TextUtils.isEmpty(lastForce)) {
                    String[] lastForceInfo = lastForce.split("_");
                    savedRangeStart = NumberUtils.parseIntSafe(lastForceInfo[0]);
                    rateIndex = NumberUtils.parseIntSafe(lastForceInfo[1]);
                    lastForcedIndex = NumberUtils.parseIntSafe(lastForceInfo[2]);
                }
                // Saved state has the form "rangeStart_rateIndex_forcedIndex" (see saveLastForce).
                // When it belongs to this rule, the next rate entry is used, wrapping to the start,
                // and is counted from the last forced index. Example: times [5,20] and rate [3,2]
                // force at 7, then 9, then 12, then 14.
                if (savedRangeStart == cfg.times[0]) {
                    rateIndex++;
                    if (rateIndex > cfg.rate.length - 1) {
                        rateIndex = 0;
                    }
                    if (index >= lastForcedIndex + cfg.rate[rateIndex]) {
                        if (hit) {
                            saveLastForce(cfg.times[0], rateIndex, index);
                        }
                        return true;
                    }
                } else {
                    // A rule not seen before is first due at its lower bound plus rate[0] minus
                    // one: times [5,20] with rate[0] 3 forces at index 7.
                    if (index >= cfg.times[0] + cfg.rate[0] - 1) {
                        if (hit) {
                            saveLastForce(cfg.times[0], 0, index);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 上报红包事件
    public void onRedPacketEvent(String event, int type) {
        // Logs the event with its type, the success count and the balance. The first time the
        // amount exceeds XSBusiSdk.getBubbleAmount(), it also adds FLAG300 and the video count.
        // Any exception is swallowed, so logging never breaks the caller.
        try {
            JSONObject json = new JSONObject();
            json.put("source", type + "");
            json.put("redCount", getSUCCCOUNT() + "");
            json.put("balance", ServiceManager.getService(GameDataService.class).getAmountString());
            if (ServiceManager.getService(GameDataService.class).getAmount() > XSBusiSdk.getBubbleAmount() && !hasReport300()) {
                json.put("FLAG300", "1");
                json.put("VIDEO", ActivityHolder.getInstance().getVideoCount() + "");
                // The flag is persisted, so the extra fields are sent at most once for as long as
                // the stored preference lasts.
                setReport300();
            }
            AnalyticsLogger.logEventData(event, json.toString());
        } catch (Exception e) {
        }
    }

    public void setReport300() {
        PrefStore.putInt(KEY_300_REPORT, 1);
    }

    private boolean hasReport300() {
        return PrefStore.getInt(KEY_300_REPORT, 0) == 1;
    }

    private int mCurrentIndex = 0;

    /**
     * Counts an answer only when its number differs from the last one reported, so repeat calls
     * for the same question are ignored. Because mCurrentIndex starts at 0, a first call with
     * number 0 is ignored too.
     */
    public void reportAnswer(int number, boolean recommendCorrect) {
        try {
            if (mCurrentIndex != number) {
                mCurrentIndex = number;
                AnalyticsLogger.logEvent("count_answer");
                if (recommendCorrect) {
                    AnalyticsLogger.logEvent("count_answer_true");
                } else {
                    AnalyticsLogger.logEvent("count_answer_error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per merge. It counts down a stored number of merges and, when the count reaches
     * zero, requests a packet: type 7 before any success, type 1 after. With a rate of 3, the
     * first call stores 2, the second 1, and the third reaches 0, requests a packet and stores a
     * fresh rate. It returns 0 both when a packet is requested and when business mode is off.
     */
    public synchronized int syntheticCheck(boolean needForce) {  // 合成
        if (!isGotBusiness) {
            isGotBusiness = true;
            isBusiness = XSBusiSdk.isBusiOpen();
        }
        if (!isBusiness) {
            return 0;
        }
        int remainingCount = PrefStore.getInt(KEY_REMAINING_COUNT, -1);
        if (remainingCount == -1) {
            // The first ever call counts itself, hence the minus one; with a rate of 1 every call
            // reaches 0 and requests a packet.
            remainingCount = getCombineRateNew() - 1;
        } else {
            remainingCount--;
        }
        if (remainingCount <= 0) {
            // The fresh rate is stored undecremented, because the next call decrements it.
            PrefStore.putInt(KEY_REMAINING_COUNT, getCombineRateNew());
            getWinRewardConfig(getSUCCCOUNT() <= 0 ? 7 : 1, needForce);
        } else {
            PrefStore.putInt(KEY_REMAINING_COUNT, remainingCount);
        }
        return remainingCount;
    }

}
