/*
 * Sends three kinds of reports to fixed HTTP endpoints, each on a newly started thread, so the
 * caller never blocks and never learns the outcome. Every request sets the same kind of headers
 * and uses the system http.agent property, or "Android" when it is empty, plus AnalyticsLogger's
 * suffix as User-Agent. It then only reads the status code and disconnects. The two ad methods
 * read their IDs from PrefStore on the caller's thread and skip the request when those IDs are
 * missing. Failures are swallowed and are at most printed.
 */
package app.tracking;

import sdk.analytics.AppContextHolder;
import sdk.core.store.PrefStore;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends tracking and ad revenue events to the reporting server on background threads.
 */
public class EventReporter {
    /**
     * The tag travels only inside the User-Agent header, after a " | " separator, and no request
     * body is written despite the JSON content type. For example, tag "open" gives an agent ending
     * in " | open".
     */
    public static void sendMvtEvent(String tag) {
        new Thread(new Runnable() {
            public void run() {
                String userAgent = "";
                try {
                    // System.getProperty can return null; TextUtils.isEmpty treats null as empty,
                    // so the fallback below covers both cases.
                    userAgent = System.getProperty("http.agent");
                } catch (Exception exception) {
                }
                try {
                    if (TextUtils.isEmpty(userAgent))
                        userAgent = "Android";
                    URL url = new URL("http://mvt.analytics.example:8082/mvt");
                    HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setRequestMethod("POST");
                    // Both timeouts are 45000 ms, so a stalled server can hold this thread for up
                    // to about 45 seconds while connecting and again while reading.
                    httpURLConnection.setReadTimeout(45000);
                    httpURLConnection.setConnectTimeout(45000);
                    httpURLConnection.setRequestProperty("Connection", "keep-alive");
                    httpURLConnection.setRequestProperty("X-Online-Host", url.getHost());
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("User-Agent", userAgent + AnalyticsLogger.getUserAgentSuffix() + " | " + tag);
                    // Asking for the response code is what sends the request. The response body is
                    // never read; disconnect releases it.
                    httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                } catch (Exception exception) {
                }
            }
        }).start();
    }
    
    /**
     * Nothing is sent without a stored GAID; the aid may be empty and is then sent as an empty
     * parameter. Both prefs are read before the thread starts, so later changes do not affect this
     * request.
     */
    public static void reportAdRevenue(final String revenue, final String network, final String adRevenueUnit) {
        final String gaid = PrefStore.getString("ADJUST_GAID", "");
        if (TextUtils.isEmpty(gaid)) {
            return;
        }
        final String aid = PrefStore.getString("ADJUST_ID", "");
        new Thread(new Runnable() {
                    public void run() {
                        String userAgent = "";
                        try {
                            userAgent = System.getProperty("http.agent");
                        } catch (Exception exception) {
                        }
                        try {
                            if (TextUtils.isEmpty(userAgent))
                                userAgent = "Android";
                            // Only network and adRevenueUnit are URL-encoded; gaid, revenue, aid
                            // and the package name are inserted as they are. URLEncoder.encode
                            // throws NullPointerException on a null argument, which the catch
                            // below prints.
                            URL url = new URL("http://data.analytics.example:9080/ad-just/push-just?AdId=" + gaid + "&revenue="
                                    + revenue + "&network=" + URLEncoder.encode(network, "UTF-8") + "&adRevenueUnit=" + URLEncoder.encode(adRevenueUnit, "UTF-8") + "&packageName="
                                    + AppContextHolder.appContext.getPackageName() + "&aid=" + aid);
                            HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setReadTimeout(45000);
                            httpURLConnection.setConnectTimeout(45000);
                            httpURLConnection.setRequestProperty("Connection", "keep-alive");
                            httpURLConnection.setRequestProperty("X-Online-Host", url.getHost());
                            httpURLConnection.setRequestProperty("x-ct-ETag", "quizking");
                            httpURLConnection.setRequestProperty("Content-Type", "application/json");
                            httpURLConnection.setRequestProperty("User-Agent", userAgent + AnalyticsLogger.getUserAgentSuffix());
                            httpURLConnection.getResponseCode();
                            httpURLConnection.disconnect();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }).start();
    }
    
    /**
     * Sends when at least one of the two IDs is stored. With only adId stored, gpsAdId goes out as
     * an empty value, and with only the GAID stored, adId goes out empty.
     */
    public static void reportAdjustIds() {
        final String gaid = PrefStore.getString("ADJUST_GAID", "");
        final String adId = PrefStore.getString("ADJUST_ID", "");
        if (TextUtils.isEmpty(gaid) && TextUtils.isEmpty(adId)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    String userAgent = "";
                    try {
                        userAgent = System.getProperty("http.agent");
                    } catch (Exception exception) {
                    }
                    if (TextUtils.isEmpty(userAgent))
                        userAgent = "Android";
                    URL url = new URL(String.format("http://data.analytics.example:9080/ad-just/push-event-just?gpsAdId=%s&adId=%s&packageName=%s", gaid, adId, AppContextHolder.appContext.getPackageName()));
                    HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setReadTimeout(45000);
                    httpURLConnection.setConnectTimeout(45000);
                    httpURLConnection.setRequestProperty("Connection", "keep-alive");
                    httpURLConnection.setRequestProperty("X-Online-Host", url.getHost());
                    httpURLConnection.setRequestProperty("x-ct-ETag", "quizking");
                    httpURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpURLConnection.setRequestProperty("User-Agent", userAgent + AnalyticsLogger.getUserAgentSuffix());
                    httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }).start();
    }


}
