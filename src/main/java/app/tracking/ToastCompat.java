/*
 * Builds and shows a toast. On API level 25 only, it first replaces the handler inside the toast's
 * private TN object with one on the same looper that forwards every message to the original
 * handler. show calls applyCompat before toast.show so that the wrapper is in place when the
 * toast's messages arrive.
 */
package app.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Shows toasts; on Android 7.1 a toast whose window is already gone throws BadTokenException from
 * its own handler, so that handler is wrapped to drop the exception.
 */
public class ToastCompat {
    public static void applyCompat(Toast toast) {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        // Any reflection failure, such as a private field that is not found, leaves the toast
        // unchanged.
        try {
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            final Handler handler = (Handler) handlerField.get(tn);
            handlerField.set(tn, new Handler(handler.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    try {
                        handler.dispatchMessage(msg);
                    } catch (WindowManager.BadTokenException ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    public static void show(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        applyCompat(toast);
        toast.show();
    }
}
