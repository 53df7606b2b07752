/*
 * Counts ad impressions in preferences and sends each impression on to Adjust milestone events and
 * Firebase revenue events. onAdImpression raises the stored AD_COUNT and starts Adjust through
 * AdjustTracker unless adjustInited is already set. It then checks one-time 10 and 15 impression
 * milestones against ADJUST_QUIZ_FIRST_TIME. Revenue then reaches FirebaseReporter in three ways:
 * per impression, as a batched total sent once it reaches 0.01, and as a running sum checked
 * against LTV tiers. Every step shares one try block, so an exception skips all the steps after
 * it.
 */
package sdk.analytics;

import app.tracking.AnalyticsLogger;
import app.tracking.EventReporter;
import sdk.core.store.PrefStore;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public class AdRevenueTracker {
    /**
     * Set to true once Adjust has been started, either here or by FirebaseReporter.init, so that
     * onAdImpression does not start it again. The flag is kept only in memory.
     */
    public boolean adjustInited = false;

    public static class InstanceHolder {
        public static final AdRevenueTracker INSTANCE = new AdRevenueTracker();

        public static AdRevenueTracker getInstance() {
            return INSTANCE;
        }
    }

    public static AdRevenueTracker getInstance() {
        return InstanceHolder.getInstance();
    }

    public void onAdImpression(double revenue, String network, String adUnitId) {
        try {
            // The count is saved before any other step, so it still grows when a later step
            // throws.
            int adCount = PrefStore.getInt("AD_COUNT", 0) + 1;
            PrefStore.putInt("AD_COUNT", adCount);

            if (!adjustInited) {
                AdjustTracker.getInstance().initAdjust(AppContextHolder.application);
                adjustInited = true;
            }

            long startTs = PrefStore.getLong("ADJUST_QUIZ_FIRST_TIME", 0L);
            long diffTs = System.currentTimeMillis() - startTs;

            // When no start time is stored, startTs is 0 and diffTs is the whole epoch time, which
            // fails the 24-hour check. A milestone therefore fires only within 24 hours of a
            // stored start. Example: the 10th impression 3 hours after the start fires once, and
            // the flag value 1 blocks any repeat.
            if (PrefStore.getInt("AD_IMPRESSION_10_ADJUST", 0) == 0 && diffTs > 0 && diffTs < 24 * 60 * 60 * 1000L && adCount >= 10) {
                Adjust.trackEvent(new AdjustEvent("YOUR_AD_IMPRESSION_10_EVENT_TOKEN"));
                PrefStore.putInt("AD_IMPRESSION_10_ADJUST", 1);
                Log.e("xxx", "ad_impression10");
                AnalyticsLogger.logEvent("ad_impression10");
            }

            if (PrefStore.getInt("AD_IMPRESSION_15_ADJUST", 0) == 0 && diffTs > 0 && diffTs < 24 * 60 * 60 * 1000L && adCount >= 15) {
                Adjust.trackEvent(new AdjustEvent("YOUR_AD_IMPRESSION_15_EVENT_TOKEN"));
                PrefStore.putInt("AD_IMPRESSION_15_ADJUST", 1);
                Log.e("xxx", "ad_impression15");
                AnalyticsLogger.logEvent("ad_impression15");
            }

            String campaign = PrefStore.getString("ADJUST_NETWORK", "");
            // Ids are reported again on every tenth impression (10, 20, 30...), but only when the
            // stored network contains "wai".
            if (adCount % 10 == 0 && !TextUtils.isEmpty(campaign) && campaign.contains("wai")) {
                Log.e("xxx kwai iap", campaign + adCount);
                EventReporter.reportAdjustIds();
            }

            FirebaseReporter.logAdImpressionRevenue(revenue, network, adUnitId);

            // 总广告变现价值
            String taichiTroasCache = PrefStore.getString("TaichiTroasCache", "0");
            // Revenue below 0.01 builds up as a string. For example, 0.004 plus 0.007 gives 0.011,
            // which is sent as one total, and the cache goes back to "0".
            double totalCacheVal = Double.parseDouble(TextUtils.isEmpty(taichiTroasCache) ? "0" : taichiTroasCache) + revenue;
            if (totalCacheVal >= 0.01) {
                FirebaseReporter.logTotalAdsRevenue(totalCacheVal);
                PrefStore.putString("TaichiTroasCache", "0");
            } else {
                PrefStore.putString("TaichiTroasCache", String.valueOf(totalCacheVal));
            }

            // 单用户变现金额出层
            String oneDayTotal = PrefStore.getString("TaichitCPAOnedayAdRevenueCache", "0");
            // This sum is never reset here, so logAdLtvTiers receives the totals before and after
            // this impression and can fire each tier only on the impression that crosses it.
            double prevTotalVal = Double.parseDouble(!TextUtils.isEmpty(oneDayTotal) ? oneDayTotal : "0");
            double currTotalVal = prevTotalVal + revenue;
            PrefStore.putString("TaichitCPAOnedayAdRevenueCache", String.valueOf(currTotalVal));
            FirebaseReporter.logAdLtvTiers(prevTotalVal, currTotalVal);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
