/*
 * Static layer over Firebase Analytics that also starts Adjust. init must run first, because
 * logEvent, logEventWithParams and the impression and revenue methods do nothing while
 * firebaseAnalytics is null. init starts Adjust at once only for users who already have a stored
 * ad count, and marks AdRevenueTracker so that it does not start Adjust again. init always
 * requests the Google ad id. General events get device and AB parameters from attachCommonParams,
 * while revenue events carry a value in USD instead.
 */
package sdk.analytics;

import app.tracking.AnalyticsLogger;
import app.tracking.DeviceInfo;
import sdk.core.store.PrefStore;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrera.android.xsbusi.XSBusiSdk;

public class FirebaseReporter {
    public static FirebaseAnalytics firebaseAnalytics;

    public static void init(Application context) {
        // A repeated call keeps the first instance but runs the Adjust and ad id steps again.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        int adCount = PrefStore.getInt("AD_COUNT", 0);
        // Users with no impressions yet start Adjust later, from AdRevenueTracker.onAdImpression.
        if (adCount != 0) {
            AdjustTracker.getInstance().initAdjust(context);
            AdRevenueTracker.getInstance().adjustInited = true;
        }
        AdjustTracker.getInstance().fetchGaid(context);
    }

    public static void logEvent(String name) {
        if (firebaseAnalytics != null) {
            Bundle bundle = attachCommonParams(null);
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    public static void logEventWithParams(String name, Bundle params) {
        if (firebaseAnalytics != null) {
            Bundle bundle = attachCommonParams(params);
            firebaseAnalytics.logEvent(name, bundle);
        }
    }

    public static void logAdImpression(Double value, String network, String adUnitId, String format) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("ad_platform", "appLovin");
            bundle.putString("ad_source", network);
            bundle.putString("ad_format", format);
            bundle.putString("ad_unit_name", adUnitId);
            bundle.putDouble("value", value);
            bundle.putString("currency", "USD");
            firebaseAnalytics.logEvent("ad_impression", bundle);
        }
    }

    public static Bundle attachCommonParams(Bundle bundle) {
        // A null argument gets a new bundle. A bundle that is passed in is filled in place and
        // returned, so any caller keys with the same names are overwritten.
        if (bundle == null) bundle = new Bundle();
        // If one getter throws, the keys already put stay, the rest are skipped, and the bundle is
        // still returned.
        try {
            bundle.putString("uuid", DeviceInfo.getUuid());
            bundle.putString("versionName", DeviceInfo.getVersionName());
            bundle.putString("deviceBrand", DeviceInfo.getDeviceBrand());
            bundle.putString("systemVersion", DeviceInfo.getSystemVersion());
            bundle.putString("deviceModel", DeviceInfo.getDeviceModel());
            bundle.putString("deviceName", DeviceInfo.getDeviceName());
            bundle.putString("ab", AnalyticsLogger.getAbGroup());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bundle;
    }

    public static void logAdImpressionRevenue(double revenue, String adNetwork, String adUnit) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble("value", revenue);
            bundle.putString("currency", "USD");
            bundle.putString("adNetwork", adNetwork);
            // The adFormat parameter receives the ad unit id passed in.
            bundle.putString("adFormat", adUnit);
            firebaseAnalytics.logEvent("Ad_Impression_Revenue", bundle);
        }
    }

    public static void logTotalAdsRevenue(double revenue) {
        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble("value", revenue);
            bundle.putString("currency", "USD");
            firebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
        }
    }

    public static void logAdLtvTiers(double previousTotal, double currentTotal) {
        // Exactly five thresholds are expected, matched in order to the Top50 through Top10 tiers.
        // Any other length logs nothing, and a zero entry turns its tier off.
        double[] ltvTargets = XSBusiSdk.getTaiChiTop();
        if (ltvTargets == null || ltvTargets.length != 5) return;

        for (int i = 0; i < ltvTargets.length; i++) {
            if (ltvTargets[i] == 0) continue;
            // A tier fires only on the impression that crosses it. With targets 0.5 and 1.0, a
            // move from 0.4 to 1.2 logs both tiers, and the next impression, starting from 1.2,
            // logs neither.
            if (previousTotal < ltvTargets[i] && currentTotal >= ltvTargets[i]) {
                Bundle bundle = new Bundle();
                bundle.putDouble("value", ltvTargets[i]);
                bundle.putString("currency", "USD");
                String tierKey = i == 0 ? "AdLTV_OneDay_Top50Percent" :
                    i == 1 ? "AdLTV_OneDay_Top40Percent" :
                    i == 2 ? "AdLTV_OneDay_Top30Percent" :
                    i == 3 ? "AdLTV_OneDay_Top20Percent" :
                    "AdLTV_OneDay_Top10Percent";
                firebaseAnalytics.logEvent(tierKey, bundle);
            }
        }
    }
}
