/*
 * Checks the reporting paths. EventReporter sends "mvt" events and "ad-just" requests to
 * StubServer using the stored GAID and Adjust id, and sends nothing without a GAID.
 * AdRevenueTracker turns impressions into first-day milestones, revenue totals and LTV tier
 * events. AdjustTracker keeps the first attribution and logs ad revenue, and FirebaseReporter adds
 * the common params. Results are read from StubServer requests and from log lines under
 * "FirebaseAnalytics" and "Adjust", where each Firebase line begins with the event name and a
 * space.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.adjust.sdk.AdjustAttribution;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.tracking.DeviceInfo;
import app.tracking.EventReporter;
import sdk.analytics.AdRevenueTracker;
import sdk.analytics.AdjustTracker;
import sdk.analytics.FirebaseReporter;
import sdk.core.store.PrefStore;

public class TrackingTest extends SdkTestBase {

    private static List<String> firebase(String name) {
        // Matching the name plus a space keeps "ad_impression" from also matching
        // "ad_impression10".
        return logs("FirebaseAnalytics").stream().filter(line -> line.startsWith(name + " ")).collect(Collectors.toList());
    }

    /** Reports reach the reporting server, the tag in the User-Agent. */
    @Test
    public void reportsReachTheReportingServer() throws Exception {
        // The ids are stored directly so the expected request lines can spell out their values.
        PrefStore.putString("ADJUST_GAID", "gaid1");
        PrefStore.putString("ADJUST_ID", "adid1");
        EventReporter.sendMvtEvent("level_up");
        EventReporter.reportAdRevenue("0.01", "admob", "unit1");
        EventReporter.reportAdjustIds();
        // One mvt POST and two ad-just GETs, for revenue and for ids, are expected. The mvt
        // request line ends with "| level_up".
        idleUntil(() -> requests("POST /mvt").size() == 1 && requests("/ad-just/").size() == 2);
        assertTrue(requests("POST /mvt").get(0).endsWith("| level_up"));
        // The expected text stops at packageName=, so the line matches whatever package name
        // follows.
        assertEquals(1, requests("GET /ad-just/push-just?AdId=gaid1&revenue=0.01&network=admob&adRevenueUnit=unit1&packageName=").size());
        assertEquals(1, requests("GET /ad-just/push-event-just?gpsAdId=gaid1&adId=adid1&packageName=").size());
    }

    @Test
    public void nothingIsReportedWithoutIds() throws Exception {
        // With an empty GAID neither call sends a request. No event marks this, so the test waits
        // a fixed 300 ms before checking.
        PrefStore.putString("ADJUST_GAID", "");
        EventReporter.reportAdRevenue("0.01", "admob", "unit1");
        EventReporter.reportAdjustIds();
        Thread.sleep(300);
        assertTrue(requests("/ad-just/").isEmpty());
    }

    /** Impressions reach the day-one milestones, the revenue totals and the LTV tiers. */
    @Test
    public void impressionsReachTheMilestonesAndTiers() throws Exception {
        PrefStore.putString("ADJUST_NETWORK", "kwai_ads");
        // Ten impressions of 0.004 add up to 0.04.
        for (int i = 0; i < 10; i++) AdRevenueTracker.getInstance().onAdImpression(0.004, "admob", "unit1");
        // The milestone for 10 fires once, at the tenth impression, and the one for 15 is not
        // reached.
        assertEquals(1, logs("Adjust").stream().filter(l -> l.equals("event YOUR_AD_IMPRESSION_10_EVENT_TOKEN")).count());
        assertEquals(1, firebase("ad_impression10").size());
        assertEquals(0, firebase("ad_impression15").size());
        // Every impression logs its own revenue event, while Total_Ads_Revenue_001 fires three
        // times over the ten.
        assertEquals(10, firebase("Ad_Impression_Revenue").size());
        assertEquals(3, firebase("Total_Ads_Revenue_001").size());
        // The 0.04 total reaches the 50% and 40% tiers but not the 30% tier.
        assertEquals(1, firebase("AdLTV_OneDay_Top50Percent").size());
        assertEquals(1, firebase("AdLTV_OneDay_Top40Percent").size());
        assertEquals(0, firebase("AdLTV_OneDay_Top30Percent").size());
        // The impressions also lead to one push-event-just request.
        idleUntil(() -> requests("push-event-just").size() == 1);
    }

    @Test
    public void milestonesCountOnlyOnTheFirstDay() {
        // A first-run time two days back puts these impressions outside day one, so no milestone
        // is logged.
        PrefStore.putLong("ADJUST_QUIZ_FIRST_TIME", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        for (int i = 0; i < 10; i++) AdRevenueTracker.getInstance().onAdImpression(0.004, "admob", "unit1");
        assertEquals(0, firebase("ad_impression10").size());
    }

    /** The first attribution is kept, and ad revenue goes to Adjust. */
    @Test
    public void theFirstAttributionIsKept() {
        AdjustTracker tracker = AdjustTracker.getInstance();
        tracker.initAdjust(RuntimeEnvironment.getApplication());
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "kwai_ads";
        attribution.adid = "adid1";
        attribution.campaign = "spring";
        tracker.handleAttribution(attribution, 1200);
        attribution.network = "other";
        // The second attribution, with another network, changes nothing: the stored network and
        // adid stay from the first, and attr_end is logged once with 1200.
        tracker.handleAttribution(attribution, 1500);
        assertEquals("kwai_ads", PrefStore.getString("ADJUST_NETWORK", ""));
        assertEquals("adid1", PrefStore.getString("ADJUST_ID", ""));
        assertEquals(1, firebase("adjust_attr_end").size());
        assertTrue(firebase("adjust_attr_end").get(0).contains("attr_time=1200"));
        tracker.trackAdRevenue(0.5, "admob", "unit1", "rewarded");
        // The logged line names USD and a fixed source, and passes the network, unit and placement
        // through.
        assertTrue(logs("Adjust").contains("ad revenue 0.5 USD from applovin_max_sdk network admob unit unit1 placement rewarded"));
    }

    /** Events carry the common params, and ad events their values. */
    @Test
    public void firebaseEventsCarryTheCommonParams() {
        Bundle params = new Bundle();
        params.putString("level", "3");
        FirebaseReporter.logEventWithParams("level_start", params);
        FirebaseReporter.logAdImpression(0.5, "admob", "unit1", "banner");
        String event = firebase("level_start").get(0);
        // The common params add the DeviceInfo uuid and an "ab" key next to the caller's "level".
        assertTrue(event, event.contains("level=3") && event.contains("uuid=" + DeviceInfo.getUuid()) && event.contains("ab="));
        // The ad impression event carries the network as ad_source.
        assertTrue(firebase("ad_impression").get(0).contains("ad_source=admob"));
    }
}
