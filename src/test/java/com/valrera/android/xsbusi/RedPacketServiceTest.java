/*
 * Exercises RedPacketServiceV3: when merges offer a packet, the forced-video schedule, the
 * offer-and-claim round trip through StubServer, the error and pending codes, ad bidding and the
 * answer analytics. Service calls post their work, and results arrive as bridge events
 * ("redpacket_config", "redpacket_got") that SdkTestBase records. Tests wait for those events with
 * awaitEvent or idleUntil. Event indexes count from the start of the test, so a second wait on the
 * same name must ask for n = 2.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import sdk.analytics.holder.ActivityHolder;
import sdk.common.lib.support.ad.BiddingPrices;
import sdk.core.store.PrefStore;
import stubserver.StubServer;

public class RedPacketServiceTest extends SdkTestBase {

    private RedPacketServiceV3 packets() {
        return service(RedPacketServiceV3.class);
    }

    /**
     * This is the live config the service reads, so fields set here change its behaviour for the
     * rest of the test.
     */
    private InitConfigService.Data initConfig() {
        return service(InitConfigService.class).config.data;
    }

    /** Offers a packet of the type and gives its config. */
    private JSONObject offer(int type, boolean hasWin) throws InterruptedException {
        // Waiting for size() + 1 picks the event this request causes rather than an earlier one. A
        // non-zero code fails the test before the data is used.
        packets().getWinRewardConfig(type, hasWin);
        JSONObject result = JSON.parseObject(awaitEvent("redpacket_config", eventData("redpacket_config").size() + 1));
        assertEquals(0, result.getIntValue("code"));
        return result.getJSONObject("data");
    }

    private List<Integer> gotCodes() {
        List<Integer> codes = new ArrayList<>();
        // Codes of all "redpacket_got" events so far, in the order they arrived.
        for (String data : eventData("redpacket_got")) codes.add(JSON.parseObject(data).getIntValue("code"));
        return codes;
    }

    private static CombineRule combineRule(int from, int to, int type, int rate, int rate2) {
        CombineRule rule = new CombineRule();
        // times holds the from/to success counts the rule covers. The combine test passes -1 as
        // the upper bound of its last band.
        rule.times = new int[]{from, to};
        rule.type = type;
        rule.rate = rate;
        rule.rate2 = rate2;
        return rule;
    }

    /** The merge counter from the server's rule (every 2) offers the first packet, as type 7. */
    @Test
    public void syntheticCheckOffersAPacketOnTheMergeCount() throws Exception {
        // The server's rule offers a packet every two merges. The first call returns 1 merge left,
        // the second returns 0 and sends the offer, and the third starts counting again at 1.
        assertEquals(1, packets().syntheticCheck(false));
        assertEquals(0, packets().syntheticCheck(false));
        JSONObject data = JSON.parseObject(awaitEvent("redpacket_config", 1)).getJSONObject("data");
        assertEquals(7, data.getIntValue("realSource"));
        assertEquals("10", data.getString("value"));
        assertFalse(data.getBooleanValue("hasExtraRewardv2"));
        // Sending the offer also reports gate number 1 to the server.
        assertTrue(requests("osea/nre/gate/show").get(0).contains("\"gateNumber\":1"));
        assertEquals(1, packets().syntheticCheck(false));
    }

    @Test
    public void combineRulesPickTheRateForTheSuccessCount() {
        // With no successes the first rule applies: its rate of 4, minus this merge, leaves 3.
        initConfig().combineRules = Arrays.asList(combineRule(0, 2, 1, 4, 0), combineRule(3, -1, 2, 2, 3));
        assertEquals(3, packets().syntheticCheck(false));
        // After five successes the second rule applies.
        packets().setSUCCCount(5);
        Set<Integer> left = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            // Resetting remaining_count makes each call draw a new count. Over 40 draws both 1 and
            // 2 occur, which matches rate 2 to rate2 3, less the current merge.
            PrefStore.putInt("remaining_count", -1);
            left.add(packets().syntheticCheck(false));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), left);
        initConfig().combineRules = null;
        PrefStore.putInt("remaining_count", -1);
        // With the rules removed and the count reset, the check returns 0.
        assertEquals(0, packets().syntheticCheck(false));
    }

    @Test
    public void aClosedBusinessOffersNothing() {
        initConfig().busiOpen = false;
        // With the business closed, every check returns 0.
        assertEquals(0, packets().syntheticCheck(false));
        assertEquals(0, packets().syntheticCheck(false));
        // The looper is run before the check so that a request still queued would have been sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests("gate/show").isEmpty());
    }

    @Test
    public void hasExtraRewardFollowsTheForceSchedule() {
        AdRule rule = new AdRule();
        rule.times = new int[]{5, 20};
        rule.rate = new int[]{3, 2};
        // The rule spans indices 5 to 20 with rate {3, 2}.
        initConfig().forceCfgs = Arrays.asList(rule);
        // Index 4 lies before the rule's range.
        assertFalse(packets().hasExtraReward(4, true));
        List<Integer> forced = new ArrayList<>();
        for (int index = 5; index <= 15; index++) {
            if (packets().hasExtraReward(index, true)) forced.add(index);
        }
        // Between 5 and 15, only 7, 9, 12 and 14 are forced.
        assertEquals(Arrays.asList(7, 9, 12, 14), forced);
        // With the second argument false, index 17 reports an extra reward on every call.
        assertTrue(packets().hasExtraReward(17, false));
        assertTrue(packets().hasExtraReward(17, false));
    }

    @Test
    public void theFirstPacketTypeIsRefusedOnceAGateIsWon() throws Exception {
        // One success so far means a gate has been won, so the type-7 request is refused with code
        // -1 and nothing is sent to gate/show.
        packets().setSUCCCount(1);
        packets().getWinRewardConfig(7, false);
        JSONObject result = JSON.parseObject(awaitEvent("redpacket_config", 1));
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("The new player reward has already been received", result.getString("msg"));
        assertTrue(requests("gate/show").isEmpty());
    }

    /** Claiming an offered packet pays it into the balance, once. */
    @Test
    public void claimingAnOfferPaysItIntoTheBalance() throws Exception {
        String configId = offer(7, false).getString("configId");
        // The claim pays the offered 10 into a balance of 0. It sends refresh_account with the new
        // amount and raises the success count to 1.
        packets().handleRedPacketClick(configId, false);
        JSONObject got = JSON.parseObject(awaitEvent("redpacket_got", 1));
        assertEquals(0, got.getIntValue("code"));
        assertEquals("10", got.getString("amount"));
        assertEquals(configId, got.getString("configId"));
        assertEquals("10", XSBusiSdk.getUserAmount());
        assertEquals("{\"amount\":\"10\"}", awaitEvent("refresh_account", 1));
        assertEquals(1, packets().getSUCCCOUNT());
        // The offer was used up by the first claim, so the same configId now gets the not-found
        // message.
        packets().handleRedPacketClick(configId, false);
        assertEquals("This red packet was not found", JSON.parseObject(awaitEvent("redpacket_got", 2)).getString("msg"));
    }

    @Test
    public void aSuccessWithoutDataIsAServerErrorAndKeepsTheOffer() throws Exception {
        String configId = offer(7, false).getString("configId");
        // Code 0 with no data is treated as a failure (-1). The retry then pays 10, which shows
        // the failed claim left the offer in place.
        StubServer.replies.put("osea/nre/gate/draw", "{\"code\":0,\"msg\":\"\"}");
        packets().handleRedPacketClick(configId, false);
        assertEquals(-1, JSON.parseObject(awaitEvent("redpacket_got", 1)).getIntValue("code"));
        packets().handleRedPacketClick(configId, false);
        assertEquals("10", JSON.parseObject(awaitEvent("redpacket_got", 2)).getString("amount"));
    }

    @Test
    public void aForcedPacketPlaysAVideoFirst() throws Exception {
        // An activity must be held for the video to play.
        holdActivity();
        int videos = ActivityHolder.getInstance().getVideoCount();
        // With three successes, a type-1 offer that has a win carries hasExtraRewardv2.
        packets().setSUCCCount(3);
        JSONObject config = offer(1, true);
        assertTrue(config.getBooleanValue("hasExtraRewardv2"));
        String configId = config.getString("configId");
        packets().handleRedPacketClick(configId, false);
        packets().handleRedPacketClick(configId, false);
        idleUntil(() -> gotCodes().contains(0));
        // Two clicks on one forced offer give three events in this order: -1 with the please-wait
        // message, then -3, then 0 with isDouble. The draw is sent with rewardType 1, one more
        // video is counted, and the success count goes from 3 to 4.
        assertEquals(Arrays.asList(-1, -3, 0), gotCodes());
        assertEquals("Receiving the reward, please wait", JSON.parseObject(eventData("redpacket_got").get(0)).getString("msg"));
        assertTrue(JSON.parseObject(eventData("redpacket_got").get(2)).getBooleanValue("isDouble"));
        assertTrue(requests("gate/draw").get(0).contains("\"rewardType\":1"));
        assertEquals(videos + 1, ActivityHolder.getInstance().getVideoCount());
        assertEquals(4, packets().getSUCCCOUNT());
    }

    @Test
    public void aFailedVideoStillPaysTheBaseReward() throws Exception {
        // No activity is held here, so the video fails, yet the claim still pays: code 0, isDouble
        // false and rewardType 0.
        packets().setSUCCCount(3);
        packets().handleRedPacketClick(offer(1, true).getString("configId"), false);
        JSONObject got = JSON.parseObject(awaitEvent("redpacket_got", 1));
        assertEquals(0, got.getIntValue("code"));
        assertFalse(got.getBooleanValue("isDouble"));
        assertTrue(requests("gate/draw").get(0).contains("\"rewardType\":0"));
    }

    @Test
    public void aSlowClaimReportsPendingAfterFiveSeconds() throws Exception {
        String configId = offer(7, false).getString("configId");
        // While the test holds the StubServer class lock and advances the looper five seconds, a
        // -4 pending event is sent before the claim completes. Its configId differs from the
        // offer's.
        synchronized (StubServer.class) {
            packets().handleRedPacketClick(configId, false);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            JSONObject pending = JSON.parseObject(awaitEvent("redpacket_got", 1));
            assertEquals(-4, pending.getIntValue("code"));
            assertFalse(configId.equals(pending.getString("configId")));
        }
        // Once the lock is released, the claim still completes with code 0.
        idleUntil(() -> gotCodes().contains(0));
    }

    @Test
    public void biddingPicksTheHighestPricedAdAndRewardVideoOnTies() throws Exception {
        holdActivity();
        // Among the set prices, rewardVideo2's 3 beats fullVideo3's 2, so the first claim's
        // bidding picks reward_video2.
        BiddingPrices.rewardVideo2().cpm = 3;
        BiddingPrices.fullVideo3().cpm = 2;
        packets().handleRedPacketClick(packets().getDoubleRewardConfig(), true);
        // Raising rewardVideo to the same 3 makes a tie, which goes to reward_video. The regex
        // accepts exactly that type, not reward_video2 or reward_video3.
        BiddingPrices.rewardVideo().cpm = 3;
        packets().handleRedPacketClick(packets().getDoubleRewardConfig(), true);
        // Each of the two claims sends two "redpacket_got" events, so four mark both as finished.
        idleUntil(() -> eventData("redpacket_got").size() == 4);
        List<String> bidding = new ArrayList<>();
        for (String line : logs("FirebaseAnalytics")) if (line.startsWith("BIDDING_RESULT")) bidding.add(line);
        assertTrue(bidding.get(0).contains("ad_type=reward_video2"));
        assertTrue(bidding.get(1).matches(".*ad_type=reward_video[,}].*"));
    }

    /** The double and task packets give config ids that a claim pays. */
    @Test
    public void doubleAndTaskPacketsAreClaimedByTheirIds() throws Exception {
        holdActivity();
        packets().handleRedPacketClick(packets().getDoubleRewardConfig(), true);
        idleUntil(() -> gotCodes().contains(0));
        // The double reward's video claim reports questionId 1 to gate/video.
        assertTrue(requests("osea/nre/gate/video").get(0).contains("\"questionId\":1"));
        packets().handleRedPacketClick(packets().getTaskRewardConfig(1), false);
        JSONObject got = JSON.parseObject(awaitEvent("redpacket_got", 3));
        assertEquals("1", got.getString("amount"));
        // The balance of 11 is the double reward's 10 plus this task's 1. Task 1 is then stored as
        // claimed under TASK_ID_1.
        assertEquals("11", XSBusiSdk.getUserAmount());
        assertEquals(1, PrefStore.getInt("TASK_ID_1", 0));
    }

    @Test
    public void aFailedVideoOnADoublePacketPaysNothing() throws Exception {
        // Without a held activity the video fails with -3, and nothing is sent to gate/video.
        packets().handleRedPacketClick(packets().getDoubleRewardConfig(), true);
        assertEquals(-3, JSON.parseObject(awaitEvent("redpacket_got", 1)).getIntValue("code"));
        assertTrue(requests("gate/video").isEmpty());
    }

    /** Answers are counted on a change of number, and FLAG300 is reported once. */
    @Test
    public void playAnalyticsCountAnswersAndFlagTheBubbleOnce() {
        // Answer 3 is reported twice and then answer 4 once. Only a change of number counts, so
        // this gives 2 answers: 1 correct and 1 wrong.
        packets().reportAnswer(3, true);
        packets().reportAnswer(3, true);
        packets().reportAnswer(4, false);
        // After this reward, two "Money" events carry FLAG300=1 only on the first one.
        service(GameDataService.class).onReward(1001, "400", "400");
        packets().onRedPacketEvent("Money", 1);
        packets().onRedPacketEvent("Money", 1);
        int answers = 0, correct = 0, wrong = 0, flags = 0;
        for (String line : logs("FirebaseAnalytics")) {
            if (line.startsWith("count_answer ")) answers++;
            if (line.startsWith("count_answer_true ")) correct++;
            if (line.startsWith("count_answer_error ")) wrong++;
            if (line.startsWith("Money ") && line.contains("FLAG300=1")) flags++;
        }
        assertEquals(Arrays.asList(2, 1, 1, 1), Arrays.asList(answers, correct, wrong, flags));
    }
}
