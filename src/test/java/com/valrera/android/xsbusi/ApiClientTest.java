/*
 * Checks ApiClient's signing, its choice of base URL by the stored country, and a real post that
 * is either answered or not.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import sdk.core.http.ApiClient;
import sdk.core.store.PrefStore;

public class ApiClientTest extends SdkTestBase {

    private static String post(String baseUrl, String path) throws InterruptedException {
        // A capacity of one holds the single callback result; poll gives null if nothing arrives
        // within ten seconds.
        BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        ApiClient.postJson(baseUrl, path, "{\"page\":1}", new ApiClient.Callback() {
            @Override
            public void onSuccess(String result) {
                answers.add(result);
            }

            @Override
            public void onFinish() {
                answers.add("no answer");
            }
        });
        return answers.poll(10, TimeUnit.SECONDS);
    }

    /** Posts go to the country's server, signed over the sorted params and the timestamp. */
    @Test
    public void postsAreSignedAndAnswered() throws Exception {
        // Sorted by key, {"b":2,"a":"x"} becomes a, x, b, 2; then "timestamp" and 5 are appended,
        // giving the string hashed here.
        byte[] digest = MessageDigest.getInstance("MD5").digest("axb2timestamp5".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), ApiClient.buildSign("{\"b\":2,\"a\":\"x\"}", 5));
        // Text that is not JSON gets a fixed sign instead of a hash.
        assertEquals("wszbd", ApiClient.buildSign("not json", 5));
        assertEquals("https://api-regional.example:9080/overse/", ApiClient.getBaseUrl());
        // Storing country 13 switches getBaseUrl from the default server to the other one.
        PrefStore.putString("QUIZ_COUNTRY", "13");
        assertEquals("https://api-main.example:28095/overse/", ApiClient.getBaseUrl());
        assertTrue(post(ApiClient.getBaseUrl(), "osea/nre/task/list").contains("0.3,1,5"));
        // Nothing answers on port 1, so onFinish runs and the helper returns the no-answer marker.
        assertEquals("no answer", post("http://localhost:1/", "osea/nre/task/list"));
    }
}
