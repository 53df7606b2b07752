/*
 * Base for the SDK tests. Before each test it resets the static state the previous test left
 * behind: the ServiceManager singleton and registry, config expiry flags, the held activity, the
 * Adjust init flag and the bidding prices. It then records every bridge event, starts the SDK
 * through XSBusi.init and waits until start-up is done. Its helpers drive the Robolectric main
 * looper and search the recorded events, the StubServer requests and the log lines. Statics that
 * tests change must be reset here, because they outlive a single test.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.TaskService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sdk.analytics.AdRevenueTracker;
import sdk.analytics.holder.ActivityHolder;
import sdk.common.lib.support.ad.BiddingPrices;
import sdk.core.ServiceManager;
import sdk.core.message.MessageBus;
import sdk.core.store.PrefStore;
import stubserver.StubServer;

/**
 * Starts the SDK as a host app would, against the stand-in server, and records the bridge events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /** Bridge events as "event data". */
    protected final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startSdk() throws Exception {
        StubServer.start();
        // Clearing the instance and registry makes init build new services instead of reusing the
        // previous test's.
        ServiceManager.instance = null;
        ServiceManager.services.clear();
        ServiceManager.setChecking(false);
        // Marking the configs expired makes start-up fetch them again. The wait below relies on
        // TaskService.isExpired turning false.
        WithdrawServiceV5.isExpired = true;
        TaskService.isExpired = true;
        ActivityHolder.activityRef = null;
        AdRevenueTracker.getInstance().adjustInited = false;
        for (BiddingPrices.Slot slot : new BiddingPrices.Slot[]{BiddingPrices.fullVideo(), BiddingPrices.fullVideo2(),
                BiddingPrices.fullVideo3(), BiddingPrices.rewardVideo(), BiddingPrices.rewardVideo2(), BiddingPrices.rewardVideo3()}) {
            // Zeroing all six slots keeps prices set by one test, such as the bidding test, out of
            // the next one.
            slot.cpm = 0;
        }
        // Set before init so that start-up events are recorded. The "event data" form is what
        // eventData splits.
        MessageBus.getInstance().setListener((event, data) -> events.add(event + " " + data));
        XSBusi.init(RuntimeEnvironment.getApplication(), "2");
        // Start-up ends when the last config is in and the stand-in advertising id is stored.
        idleUntil(() -> !TaskService.isExpired && !PrefStore.getString("ADJUST_GAID", "").isEmpty());
    }

    protected static <T extends BaseService> T service(Class<T> clz) {
        return ServiceManager.getService(clz);
    }

    protected static void holdActivity() {
        // Builds and starts a plain Activity, which StartTest shows ActivityHolder then holds.
        // Tests that need a video to play call this first.
        Robolectric.buildActivity(Activity.class).setup();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10 s. The condition is checked after each idle, so it sees the work the
        // looper just ran. Past the deadline the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(5);
        }
    }

    /** Waits for the n-th event (from 1) of that name and gives its data. */
    protected String awaitEvent(String name, int n) throws InterruptedException {
        // n counts from 1 over the whole test, so a second event of the same name needs n = 2.
        idleUntil(() -> eventData(name).size() >= n);
        return eventData(name).get(n - 1);
    }

    protected List<String> eventData(String name) {
        List<String> found = new ArrayList<>();
        // Matching on the name plus a space keeps "redpacket" from matching "redpacket_got" lines,
        // and the data is the rest of the line after that space.
        for (String e : events) if (e.startsWith(name + " ")) found.add(e.substring(name.length() + 1));
        return found;
    }

    /** Requests the stand-in server got whose line contains the text. */
    protected static List<String> requests(String text) {
        List<String> found = new ArrayList<>();
        // Scans a copy of StubServer.requests and keeps each recorded request line that contains
        // the text anywhere.
        for (String r : new ArrayList<>(StubServer.requests)) if (r.contains(text)) found.add(r);
        return found;
    }

    /** Messages logged under a tag, e.g. the stand-ins' "FirebaseAnalytics" and "Adjust". */
    protected static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        // Reads Robolectric's captured log for the tag and keeps only the message texts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) found.add(item.msg);
        return found;
    }
}
