/*
 * Checks how game score turns into lucky draw chances, how the cost of a draw follows the draw
 * number through the init config's rules, and that a draw's prize reaches the game and the
 * balance.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;

import com.valrera.android.xsbusi.module.LuckyDrawRules;

import org.junit.Test;

import java.util.Arrays;

public class LuckDrawServiceTest extends SdkTestBase {

    private LuckDrawServiceV3 draws() {
        return service(LuckDrawServiceV3.class);
    }

    /** Game score buys a draw, and the server's prize goes to the game and the balance. */
    @Test
    public void scoreBuysADrawThatPaysThePrize() throws Exception {
        // 25 points buy one chance at a cost of 20; spending it leaves 25 - 20 = 5.
        draws().onScore(25);
        assertEquals("", awaitEvent("lucky_withdrawal_score", 1));
        assertEquals(20, draws().getScore());
        assertEquals(20, draws().getNextDrawScore());
        assertEquals(1, draws().getLuckyDrawChanceCount());
        draws().checkLuckyDrawChance();
        assertEquals(5, draws().getScore());
        draws().luckDraw();
        // Two calls in a row still give only one receive request, as the size check below asserts.
        draws().luckDraw();
        JSONObject result = JSON.parseObject(awaitEvent("lucky_result", 1));
        assertEquals(0, result.getIntValue("code"));
        assertEquals(1, result.getIntValue("rewardId"));
        assertEquals("5", result.getString("rewardValue"));
        // The balance is read back from the stored server answer, so it matches the prize here.
        assertEquals("5", XSBusiSdk.getUserAmount());
        assertEquals(1, requests("osea/nr/receive/v1").size());
        draws().luckDraw();
        awaitEvent("lucky_result", 2);
        // The next draw is expected to send "rewardCount":2 in exactly one request.
        assertEquals(1, requests("\"rewardCount\":2").size());
    }

    @Test
    public void theThresholdFollowsTheDrawNumber() {
        draws().onScore(110);
        // With the costs these asserts imply, 20 for each of draws one to three and 50 from the
        // fourth, 20 + 20 + 20 + 50 = 110 gives four chances.
        assertEquals(4, draws().getLuckyDrawChanceCount());
        for (int i = 0; i < 3; i++) draws().checkLuckyDrawChance();
        assertEquals(50, draws().getNextDrawScore());
        assertEquals(50, draws().getScore());
        draws().checkLuckyDrawChance();
        assertEquals(0, draws().getScore());
        // With no rules, the cost falls back to 20.
        service(InitConfigService.class).config.data.luckyDrawRules = null;
        assertEquals(20, draws().getNextDrawScore());
    }

    @Test
    public void anOpenEndedRuleListedFirstLeavesEarlierDrawsToTheirRule() {
        service(InitConfigService.class).config.data.luckyDrawRules = Arrays.asList(rule(4, -1, 50), rule(1, 3, 30));
        // Draw one matches {1,3} even though the open-ended rule comes first, so the cost is 30,
        // not 50.
        assertEquals(30, draws().getNextDrawScore());
    }

    private static LuckyDrawRules rule(int from, int to, int startScore) {
        LuckyDrawRules rule = new LuckyDrawRules();
        rule.times = new int[]{from, to};
        rule.startScore = startScore;
        return rule;
    }
}
