/*
 * Posts JSON to the backend with a signed header and hands the reply to a callback. postToServer
 * picks the base URL by country code. postJson sends on a new thread, so callbacks run off the
 * main thread. buildSign computes the sign header from the body and from the same timestamp that
 * goes into the timestamp header.
 */
package sdk.core.http;

import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.sdk.utils.Md5Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class ApiClient {

    /**
     * onSuccess receives the body of an HTTP 200 reply. Any other status, or an exception during
     * the request, leads to onFinish instead. An exception thrown by onSuccess is caught and is
     * followed by onFinish.
     */
    public interface Callback {
        void onSuccess(String result);
        // 请求失败或未获得响应时回调
        void onFinish();
    }

    public static void postToServer(String path, String payloadJson, Callback callback) {
        postJson(getBaseUrl(), path, payloadJson, callback);
    }

    public static String getBaseUrl() {
        String country = IDT.getCountry();
        // Country codes 2 and 19 use the regional host; every other code uses the main one.
        if ("2".equals(country) || "19".equals(country)) {
            return "https://api-regional.example:9080/overse/";
        }
        return "https://api-main.example:28095/overse/";
    }

    public static void postJson(final String baseUrl, final String path, final String payloadJson, final Callback callback) {
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(baseUrl + path);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setReadTimeout(45000);
                    conn.setConnectTimeout(45000);
                    conn.setRequestProperty("Connection", "keep-alive");
                    conn.setRequestProperty("X-Online-Host", url.getHost());
                    conn.setRequestProperty("x-ct-ETag", "quizking");
                    // One timestamp value feeds both the header and the signature, so the two
                    // always match.
                    long ts = System.currentTimeMillis();
                    conn.setRequestProperty("timestamp", "" + ts);
                    conn.setRequestProperty("sign", buildSign(payloadJson, ts));
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    // The body bytes use the platform default charset.
                    dos.write(payloadJson.getBytes());
                    dos.close();

                    int code = conn.getResponseCode();
                    // Only a 200 status reads the body; every other status falls through to
                    // onFinish.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            baos.write(buf, 0, len);
                        }
                        is.close();
                        baos.close();
                        String result = new String(baos.toByteArray());
                        if (callback != null) {
                            callback.onSuccess(result);
                            // Returning here skips onFinish, while the finally block still
                            // disconnects.
                            return;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (callback != null) {
                    try {
                        callback.onFinish();
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    public static String buildSign(String payloadJson, long timestamp) {
        try {
            // The signature takes the body's top-level keys plus timestamp, sorts them by name,
            // joins them as key followed by value, and hashes the result with MD5. Example: the
            // body {"b":2,"a":1} at ts 5 gives a1b2timestamp5. A "timestamp" key in the body
            // replaces the inserted one.
            JSONObject obj = new JSONObject(payloadJson);
            Map<String, Object> sorted = new TreeMap<String, Object>();
            sorted.put("timestamp", timestamp);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                sorted.put(key, obj.get(key));
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                sb.append(entry.getKey() + entry.getValue());
            }
            return Md5Utils.md5(sb.toString());
        } catch (Exception e) {
            // A body that fails to parse returns this fixed string in place of a hash.
            return "wszbd";
        }
    }
}
