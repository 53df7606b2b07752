/*
 * Shares the resumed activity through a static weak reference set by XSBusi's lifecycle callback.
 * It counts videos in memory only, so the count starts at 0 in each process.
 */
package sdk.analytics.holder;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity last resumed, and the number of videos played this session.
 */
public class ActivityHolder {
    private static final ActivityHolder INSTANCE = new ActivityHolder();
    public static WeakReference<Activity> activityRef;
    private int videoCount;

    public static ActivityHolder getInstance() {
        return INSTANCE;
    }

    public int getVideoCount() {
        return videoCount;
    }

    public void addVideoCount() {
        videoCount++;
    }
}
