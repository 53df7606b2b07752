/*
 * Gives every service a persisted config and a shared way to call the server. The constructor
 * restores the last saved config. checkConfigUpdate fetches a new one, saves it and runs the
 * subclass hooks, while waitForUpdate lets another thread wait for that fetch. Every request goes
 * through request, which parses on the network callback's thread and posts delivery to the main
 * looper, so the config is replaced and the hooks run on the main thread.
 */
package com.valrera.android.xsbusi.service;

import sdk.analytics.AppContextHolder;
import sdk.core.http.ApiClient;
import sdk.core.store.PrefStore;
import sdk.core.util.ErrorReporter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.sdk.R;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * A service with a config of type T that it keeps in PrefStore and fetches from the server. Server
 * answers have the form {"code":0,"msg":...,"data":...} and are parsed whole into the callback's
 * type; callbacks run on the main thread.
 */
public abstract class BaseService<T> {
    /**
     * Code 0 gives onSuccess, another code onError, and no answer onFail.
     */
    public interface Callback<R> {
        /**
         * For a Callback, the int code means no answer came and is always -1, while onError gets
         * the server's own code as text.
         */
        void onSuccess(String url, R result, String msg);

        void onFail(String url, int code, String msg);

        void onError(String url, String errorCode, String errorMsg);
    }

    /**
     * Code 0 gives onSuccess, another code onCodeError, and no answer onError.
     */
    public interface ResponseCallback<R> {
        /**
         * Here the int-code method, onError, is the no-answer case, and onCodeError carries the
         * server's code.
         */
        void onSuccess(String action, R data, String msg);

        void onError(String action, int code, String message);

        void onCodeError(String action, String code, String message);
    }

    /**
     * Code 0 gives onSuccess, another code onFailure, and no answer onError.
     */
    public interface RequestCallback<R> {
        /**
         * RequestCallback keeps the same split: onError when no answer came, and onFailure with
         * the server's code.
         */
        void onSuccess(String url, R response, String msg);

        void onError(String url, int errorCode, String errorMsg);

        void onFailure(String url, String errorCode, String errorMsg);
    }

    private static final int CODE_NO_ANSWER = -1;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This field is volatile so that a thread in waitForUpdate sees the latch of the newest fetch.
     */
    private volatile CountDownLatch updateLatch;
    public T config;

    public BaseService() {
        // This runs before the subclass's constructor and field initializers, so a subclass must
        // check config for null afterwards, as InitConfigService does.
        String saved = PrefStore.getString(configKey(), "");
        if (!TextUtils.isEmpty(saved)) {
            try {
                config = JSON.parseObject(saved, configType());
            } catch (Exception e) {
                // A saved config that no longer parses is reported, and config stays null.
                ErrorReporter.report("ERROR_RESTORE_" + getClass().getSimpleName(), e);
            }
        }
    }

    private String configKey() {
        // The key uses the simple class name, so renaming a service class leaves its saved config
        // behind.
        return "CONFIG_" + getClass().getSimpleName();
    }

    private Type configType() {
        // T is read from the direct superclass, so a service must extend BaseService<X> directly
        // with a concrete X; for InitConfigService this gives InitConfig.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Saves the config, so the next start begins with it.
     */
    public void restoreConfig() {
        PrefStore.putString(configKey(), JSON.toJSONString(config));
    }

    /**
     * The server action that gives this service's config; null when it has none.
     */
    public String getRequestAction() {
        return null;
    }

    public Map<String, Object> getRequestParams() {
        return new HashMap<>();
    }

    public boolean isExpired() {
        // The default is true, so a service that does not override this fetches on every check.
        return true;
    }

    public void onUpdateConfigSuccess() {
    }

    public void onUpdateConfigFailOver() {
    }

    /**
     * Fetches the config when it is expired and the service has an action.
     */
    public void checkConfigUpdate() {
        String action = getRequestAction();
        if (action == null || !isExpired()) {
            return;
        }
        // Each fetch gets a fresh latch; a thread already waiting on an older latch is released by
        // that older fetch's own callback.
        final CountDownLatch latch = new CountDownLatch(1);
        updateLatch = latch;
        request(action, getRequestParams(), configType(), new ResponseCallback<T>() {
            @Override
            public void onSuccess(String action, T data, String msg) {
                config = data;
                restoreConfig();
                // countDown sits in finally so that a hook that throws cannot leave waiters
                // blocked.
                try {
                    onUpdateConfigSuccess();
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void onError(String action, int code, String message) {
                try {
                    onUpdateConfigFailOver();
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void onCodeError(String action, String code, String message) {
                // A server error is handled like no answer: the fail-over hook runs and the latch
                // is released.
                onError(action, 0, message);
            }
        });
    }

    /**
     * Blocks until the last fetch that checkConfigUpdate started has ended.
     */
    public void waitForUpdate() throws InterruptedException {
        // Callbacks count the latch down on the main thread, so this must be called from another
        // thread; on the main thread it would wait forever.
        CountDownLatch latch = updateLatch;
        if (latch != null) {
            latch.await();
        }
    }

    /**
     * Posts params as JSON; callback is a Callback, ResponseCallback or RequestCallback, whose
     * type argument the answer is parsed into.
     */
    public void postRequest(String action, Map<String, Object> params, Object callback) {
        // The type argument of the callback class's first interface is used. The callback must
        // therefore be a class such as new ResponseCallback<LuckDraw>() {...}, which yields
        // LuckDraw.
        Type type = ((ParameterizedType) callback.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
        request(action, params, type, callback);
    }

    private void request(final String action, Map<String, Object> params, final Type type, final Object callback) {
        ApiClient.postToServer(action, JSON.toJSONString(params), new ApiClient.Callback() {
            @Override
            public void onSuccess(String result) {
                // The answer is read twice: once for code and msg, and, only when code is "0",
                // whole into type, so the target class picks its fields out of the full answer.
                JSONObject response = JSON.parseObject(result);
                final String code = response.getString("code");
                final String msg = response.getString("msg");
                final Object data = "0".equals(code) ? JSON.parseObject(result, type) : null;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(callback, action, code, msg, data);
                    }
                });
            }

            @Override
            public void onFinish() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // No code is passed here, which deliver reads as no answer; it comes with
                        // a localized network error message.
                        deliver(callback, action, null, AppContextHolder.appContext.getString(R.string.network_error_check), null);
                    }
                });
            }
        });
    }

    /**
     * Hands the answer on: code "0" is a success, another code a server error, and a null code
     * means no answer came.
     */
    @SuppressWarnings("unchecked")
    private static void deliver(Object callback, String action, String code, String msg, Object data) {
        // For example, code "0" calls onSuccess, "1001" goes to the server-error method, and null
        // goes to the no-answer method with -1.
        boolean success = "0".equals(code);
        if (callback instanceof Callback) {
            Callback<Object> cb = (Callback<Object>) callback;
            if (success) cb.onSuccess(action, data, msg);
            else if (code != null) cb.onError(action, code, msg);
            else cb.onFail(action, CODE_NO_ANSWER, msg);
        } else if (callback instanceof ResponseCallback) {
            ResponseCallback<Object> cb = (ResponseCallback<Object>) callback;
            if (success) cb.onSuccess(action, data, msg);
            else if (code != null) cb.onCodeError(action, code, msg);
            else cb.onError(action, CODE_NO_ANSWER, msg);
        } else {
            // Anything that is neither a Callback nor a ResponseCallback is cast to
            // RequestCallback, so only these three interfaces are accepted.
            RequestCallback<Object> cb = (RequestCallback<Object>) callback;
            if (success) cb.onSuccess(action, data, msg);
            else if (code != null) cb.onFailure(action, code, msg);
            else cb.onError(action, CODE_NO_ANSWER, msg);
        }
    }
}
