/*
 * Wraps the Adjust SDK: it starts the SDK, captures the first attribution, caches the Google
 * advertising id and sends ad revenue. initAdjust registers an attribution listener. While no
 * network is stored, it also schedules retryRunnable on the main thread to poll
 * Adjust.getAttribution every 5 s. Both paths feed handleAttribution, which writes network, adid
 * and campaign to preferences, each only while its stored value is still empty. The stored
 * ADJUST_NETWORK ends the polling and is also read by AdRevenueTracker. The handler, start time
 * and retry count all live on one shared instance.
 */
package sdk.analytics;

import app.tracking.AnalyticsLogger;
import sdk.core.store.PrefStore;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeviceIdsRead;

import org.json.JSONObject;

public class AdjustTracker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * initAdjust resets this just before polling starts, so the elapsed time passed for polled
     * attributions counts from that moment.
     */
    public long startTime = System.currentTimeMillis();
    public int retryCount;
    /**
     * Each run posts itself again, so polling continues until 10 runs have happened (the last at
     * about 50 s) or a network is stored. retryCount is never reset, so a later initAdjust call
     * gets only the runs that are left.
     */
    public Runnable retryRunnable = new Runnable() {
        public void run() {
            if (retryCount < 10 && TextUtils.isEmpty(PrefStore.getString("ADJUST_NETWORK", ""))) {
                AdjustAttribution attribution = Adjust.getAttribution();
                long elapsed = System.currentTimeMillis() - startTime;
                handleAttribution(attribution, elapsed);
                handler.postDelayed(retryRunnable, 5000L);
                retryCount++;
            }
        }
    };

    public static class AdjustHolder {
        public static final AdjustTracker INSTANCE = new AdjustTracker();

        public static AdjustTracker getInstance() {
            return INSTANCE;
        }
    }

    public static AdjustTracker getInstance() {
        return AdjustHolder.getInstance();
    }

    public void initAdjust(final Application application) {
        Log.e("xxx", "initAdjust");
        AdjustConfig config = new AdjustConfig(application, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Captured here so the listener reports the time since this init call, separately from the
        // startTime used by polling.
        final long initTime = System.currentTimeMillis();
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                long costTime = System.currentTimeMillis() - initTime;
                handleAttribution(attribution, costTime);
            }
        });
        Adjust.onCreate(config);

        // A stored network means attribution was captured in an earlier run, so no polling is
        // scheduled.
        String campaign = PrefStore.getString("ADJUST_NETWORK", "");
        if (!TextUtils.isEmpty(campaign)) {
            // 已经有数据，不重试
        } else {
            startTime = System.currentTimeMillis();
            handler.postDelayed(retryRunnable, 5000L);
        }
    }

    public void fetchGaid(final Application application) {
        // The lookup is skipped once an id is cached. The read runs on a new thread, and an empty
        // result is not stored, so the next call tries again.
        String cachedGaid = PrefStore.getString("ADJUST_GAID", "");
        if (!TextUtils.isEmpty(cachedGaid)) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Adjust.getGoogleAdId(application, new OnDeviceIdsRead() {
                    @Override
                    public void onGoogleAdIdRead(String gaid) {
                        if (!TextUtils.isEmpty(gaid)) {
                            PrefStore.putString("ADJUST_GAID", gaid);
                            Log.e("xxx gaid", gaid);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The listener and the polling can both call this, many times. Each field is written only
     * while its stored value is empty, so the first non-empty value is never replaced.
     */
    public final void handleAttribution(AdjustAttribution attr, long costTime) {
        if (attr == null) return;

        String adid = attr.adid;
        String campaign = attr.campaign;
        String network = attr.network;

        Log.e("xxx adjust", network + "\n" + adid + "\n" + campaign);

        if (!TextUtils.isEmpty(network)) {
            // 把第一次拉到的channel存起来, 不能再变化了
            if (TextUtils.isEmpty(PrefStore.getString("ADJUST_NETWORK", ""))) {
                PrefStore.putString("ADJUST_NETWORK", network);
                // 用户第一次拉到channel log
                try {
                    // The same condition that guards the network write also guards this event, so
                    // adjust_attr_end is logged only for the first network. attr_time is the time
                    // in ms since init or since polling started, and adId is "novalue" when empty.
                    JSONObject paramsJson = new JSONObject();
                    paramsJson.put("channel_attr", network);
                    paramsJson.put("attr_time", String.valueOf(costTime));
                    paramsJson.put("campaign", campaign);
                    paramsJson.put("adId", TextUtils.isEmpty(adid) ? "novalue" : adid);
                    AnalyticsLogger.logEventData("adjust_attr_end", paramsJson.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!TextUtils.isEmpty(adid)) {
            if (TextUtils.isEmpty(PrefStore.getString("ADJUST_ID", ""))) {
                PrefStore.putString("ADJUST_ID", adid);
            }
        }
        if (!TextUtils.isEmpty(campaign)) {
            if (TextUtils.isEmpty(PrefStore.getString("ADJUST_CAMPAIGN_NAME", ""))) {
                PrefStore.putString("ADJUST_CAMPAIGN_NAME", campaign);
            }
        }
    }

    public void trackAdRevenue(Double revenue, String network, String adUnitId, String format) {
        // Revenue is always reported under the applovin_max_sdk source and in USD; the format
        // argument goes into the placement field.
        AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
        adRevenue.setRevenue(revenue, "USD");
        adRevenue.setAdRevenueNetwork(network);
        adRevenue.setAdRevenueUnit(adUnitId);
        adRevenue.setAdRevenuePlacement(format);
        Adjust.trackAdRevenue(adRevenue);
    }
}
