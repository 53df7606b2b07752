/*
 * Both fields stay null until XSBusi.init assigns them; PrefStore reads appContext from here.
 */
package sdk.analytics;

import android.app.Application;
import android.content.Context;

/**
 * The host application and its context, set by XSBusi.init.
 */
public class AppContextHolder {
    public static Application application;
    public static Context appContext;
}
