/*
 * Each showAd posts once to the main looper: an error when no live activity is held, otherwise
 * show, count, reward and close in a row.
 */
package com.valrera.android.xsbusi;

import sdk.analytics.holder.ActivityHolder;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.sdk.bean.AdData;

/**
 * Stand-in for the ad service, which is not rebuilt here. With an activity held it "plays" the ad
 * on the main thread at once: shown, counted on ActivityHolder, rewarded, closed. With none held the
 * ad fails.
 */
public class XSAdSdk {
    public interface AdListener {
        void onAdShow();

        void onAdReward();

        void onAdClose();

        void onAdError();
    }

    public static void showAd(final AdData adData, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ActivityHolder.activityRef == null || ActivityHolder.activityRef.get() == null) {
                    listener.onAdError();
                    return;
                }
                Log.i("XSAdSdk", "playing " + adData.getType());
                listener.onAdShow();
                ActivityHolder.getInstance().addVideoCount();
                listener.onAdReward();
                listener.onAdClose();
            }
        });
    }
}
