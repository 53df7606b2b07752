/*
 * Drives the withdrawal service against the stub server and checks it by three traces: requests
 * the stub recorded, game events read by awaitEvent and eventData, and FirebaseAnalytics log lines
 * counted by firebaseEvents. Because answers arrive later, tests wait with idleUntil or by idling
 * the main looper.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawConfigCallback;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sdk.core.store.PrefStore;
import stubserver.StubServer;

public class WithdrawServiceTest extends SdkTestBase {
    /**
     * Config action path as the stub server names it; the number of requests to it is the number
     * of config fetches.
     */
    private static final String CONFIG = "osea/nr/rewardExplain/v1";

    private WithdrawServiceV5 withdrawals() {
        return service(WithdrawServiceV5.class);
    }

    /**
     * The stub logs the name, a space, then the bundle, so the added space stops a name from
     * matching longer names that begin with it.
     */
    private long firebaseEvents(String name) {
        return logs("FirebaseAnalytics").stream().filter(line -> line.startsWith(name + " ")).count();
    }

    /** The game gets the withdrawal items, and the checks read them. */
    @Test
    public void gameConfigSendsTheWithdrawalItems() throws Exception {
        withdrawals().getGameConfig();
        JSONObject config = JSON.parseObject(awaitEvent("withdraw_config", 1));
        // Index 1 is the stub's second item, worth 300, the same 300 that getControl reports
        // below.
        assertEquals("300", config.getJSONArray("withdrawConfigs").getJSONObject(1).getString("balance"));
        assertEquals(300, withdrawals().getControl());
        assertEquals("80", withdrawals().getTitleCountConfig());
        assertTrue(withdrawals().isEnoughLoginDays());
        assertFalse(withdrawals().hasWithdraw());
        service(GameDataService.class).onReward(1001, "5", "5");
        assertTrue(withdrawals().hasWithdraw());
        // Two reports still log Arrive only once.
        withdrawals().report300();
        withdrawals().report300();
        assertEquals(1, firebaseEvents("Arrive"));
    }

    @Test
    public void checkLoginFetchesTheConfigAgainOnTheTitleCount() throws Exception {
        withdrawals().mDayCount = 78;
        withdrawals().checkLogin();
        assertEquals(1, requests(CONFIG).size());
        withdrawals().checkLogin();
        idleUntil(() -> requests(CONFIG).size() == 2 && !WithdrawServiceV5.isExpired);
        // 10 is the nextLevelTitleCount in the stub's config answer, so the refetched value was
        // stored.
        assertEquals(10, PrefStore.getInt(RedPacketServiceV3.KEY_NEXT_LEVEL_COUNT, 0));
    }

    @Test
    public void theLocalTargetFollowsTheCountry() {
        PrefStore.putString("QUIZ_COUNTRY", "13");
        assertEquals(3000, WithdrawServiceV5.getControlLocal());
        PrefStore.putString("QUIZ_COUNTRY", "99");
        assertEquals(750000, WithdrawServiceV5.getControlLocal());
    }

    /** A withdrawal goes to the server, the config is fetched again, and the game hears of it. */
    @Test
    public void aWithdrawalPaysOutAndRefreshesTheConfig() throws Exception {
        RedPacketServiceV3 packets = service(RedPacketServiceV3.class);
        // A paid packet comes first, so the stub's balance covers the 1 that item 1 costs.
        packets.handleRedPacketClick(packets.getTaskRewardConfig(2), false);
        awaitEvent("redpacket_got", 1);
        withdrawals().withdraw(1, "pix", "12345", "Ana Lima");
        // An empty object is the data the stub returns for an accepted withdrawal.
        assertEquals("{}", awaitEvent("withdraw", 1));
        assertTrue(requests("overs/withdraw").get(0).contains("\"accountNo\":\"12345\""));
        assertEquals(2, requests(CONFIG).size());
        // Item 1 is type 1, so the stub cut its residue from 1 to 0, as the refetched config
        // shows.
        assertEquals(0, withdrawals().config.data.withdrawConfigs.get(0).residue);
        assertEquals(1, firebaseEvents("JB_WITHDRAW:15.00000000"));
    }

    @Test
    public void theChecksStopAWithdrawalBeforeTheServer() throws Exception {
        Object config = withdrawals().config;
        // No item 9 exists, so the client logs 1002 and refetches the config without calling the
        // server.
        withdrawals().withdraw(9, "pix", "1", "A");
        assertEquals(1, firebaseEvents("ERROR_WITHDRAW_1002"));
        idleUntil(() -> withdrawals().config != config);
        // Item 2 costs 300, above the stub's starting balance of 0, and is also held back.
        withdrawals().withdraw(2, "pix", "1", "A");
        service(GameDataService.class).onReward(1001, "5", "5");
        // A residue of 0 makes item 1 look used up, and this attempt brings the third config
        // fetch.
        withdrawals().config.data.withdrawConfigs.get(0).residue = 0;
        Object refreshed = withdrawals().config;
        withdrawals().withdraw(1, "pix", "1", "A");
        idleUntil(() -> withdrawals().config != refreshed);
        assertEquals(3, requests(CONFIG).size());
        assertTrue(requests("overs/withdraw").isEmpty());
        assertTrue(eventData("withdraw").isEmpty());
    }

    @Test
    public void aSecondWithdrawalWithin90SecondsIsDropped() throws Exception {
        service(GameDataService.class).onReward(1001, "5", "5");
        // The stub's answer method is static synchronized, so holding this lock stalls its replies
        // and keeps the first withdrawal in progress.
        synchronized (StubServer.class) {
            withdrawals().withdraw(1, "pix", "1", "A");
            withdrawals().withdraw(1, "pix", "1", "A");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("A withdrawal is in progress, please wait", ShadowToast.getTextOfLatestToast());
            // Past 90 seconds of looper time, the third call reaches the server as the second
            // withdraw request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
            withdrawals().withdraw(1, "pix", "1", "A");
            assertEquals(1, firebaseEvents("ERROR_WITHDRAW_1008"));
        }
        idleUntil(() -> requests("overs/withdraw").size() == 2 && requests(CONFIG).size() == 3);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(eventData("withdraw").isEmpty());
    }

    @Test
    public void configRefreshRetriesEndAfterTheLastAttempt() throws Exception {
        WithdrawResult done = new WithdrawResult(0, "", true);
        // With 1 as the last argument, an error ends at once: one refresh error is logged and the
        // game gets its withdraw event.
        new WithdrawConfigCallback(withdrawals(), done, 1).onError(CONFIG, -1, "");
        assertEquals(1, firebaseEvents("ERROR_WITHDRAW_REFRESH"));
        assertEquals(1, eventData("withdraw").size());
        // With 2, a code error brings one more config fetch within two seconds and a second
        // withdraw event.
        new WithdrawConfigCallback(withdrawals(), done, 2).onCodeError(CONFIG, "500", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitEvent("withdraw", 2);
        assertEquals(2, requests(CONFIG).size());
    }
}
