/*
 * Walks through one round as a host app would: start StubServer, init the SDK with "2", listen on
 * the bridge, start an activity and wait for the task config. Then it plays an offered red packet
 * and claims it, loads the withdraw config and withdraws, scores and draws the lucky draw, and
 * loads the task list. Each step calls a service and then blocks in waitFor on the bridge event it
 * leads to. Nothing is asserted; the listener prints every event it receives.
 */
package com.valrera.android.xsbusi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.TaskService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;
import stubserver.StubServer;

/**
 * The host app's part, against the stand-in server: run with `mvn -B test -Dtest=SdkExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Holds the latest data for each event name. A repeated event overwrites the earlier entry,
     * and waitFor removes the entry, so each wait needs a new event.
     */
    private final Map<String, String> lastEvent = new ConcurrentHashMap<>();

    /** Runs the main looper until the game has been sent the event. */
    private String waitFor(String event) throws InterruptedException {
        // Each pass runs pending main-looper work, then sleeps 10 ms before checking again, with
        // no time limit.
        while (!lastEvent.containsKey(event)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return lastEvent.remove(event);
    }

    @Test
    public void playOneRound() throws Exception {
        StubServer.start();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class);
        XSBusi.init(RuntimeEnvironment.getApplication(), "2");
        // The listener is set before the activity starts, so events sent during start-up are
        // caught.
        MessageBus.getInstance().setListener((event, data) -> {
            System.out.println("bridge: " + event + " " + data);
            lastEvent.put(event, data);
        });
        game.setup();
        // A non-null TaskService config marks the point where start-up has loaded the task config.
        while (ServiceManager.getService(TaskService.class).config == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        RedPacketServiceV3 redPackets = ServiceManager.getService(RedPacketServiceV3.class);
        // Two merges meet the every-two rule and lead to an offer.
        redPackets.syntheticCheck(true);
        redPackets.syntheticCheck(true);
        String offer = waitFor("redpacket_config");
        // The claim uses the configId from the offer's data.
        redPackets.handleRedPacketClick(JSON.parseObject(offer).getJSONObject("data").getString("configId"), false);
        waitFor("redpacket_got");

        WithdrawServiceV5 withdrawals = ServiceManager.getService(WithdrawServiceV5.class);
        withdrawals.getGameConfig();
        waitFor("withdraw_config");
        // Withdraws option 1 by "pix", with an account number and a holder name.
        withdrawals.withdraw(1, "pix", "12345678900", "Ana Lima");
        waitFor("withdraw");

        LuckDrawServiceV3 luckyDraw = ServiceManager.getService(LuckDrawServiceV3.class);
        // The draw follows a score and a chance check, in that order.
        luckyDraw.onScore(20);
        luckyDraw.checkLuckyDrawChance();
        luckyDraw.luckDraw();
        waitFor("lucky_result");

        ServiceManager.getService(TaskService.class).getGameConfig();
        waitFor("task_list");
    }
}
