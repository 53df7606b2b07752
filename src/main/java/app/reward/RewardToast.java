/*
 * Shows a short centered toast after a rewarded video, built from a custom layout on the UI thread
 * of the activity held in ActivityHolder. Full videos get a fixed string resource. Other calls are
 * capped by a counter in PrefStore and show, in HTML, how much more is needed and the bubble
 * amount from XSBusiSdk, in a message chosen by IDT.getCountry(). Any failure is swallowed and
 * reported as an analytics event.
 */
package app.reward;

import app.tracking.AnalyticsLogger;
import sdk.core.util.NumberUtils;
import sdk.core.store.PrefStore;
import sdk.analytics.holder.ActivityHolder;
import app.tracking.ToastCompat;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.utils.IDT;
import sdk.analytics.AppContextHolder;
import com.valrera.android.xsbusi.XSBusiSdk;

import java.lang.ref.WeakReference;

/**
 * Shows a toast after a rewarded video with the amount still needed to withdraw.
 */
public class RewardToast {
    
    /**
     * Returns at once when no activity is held. Otherwise all work, the counter update included,
     * runs later on that activity's UI thread, so this may be called from any thread and gives the
     * caller no result.
     */
    public static void showRewardToast(final boolean fullVideo) {
        WeakReference<Activity> weakReference = ActivityHolder.activityRef;
        if (weakReference != null && weakReference.get() != null) {
            final Activity activity = ActivityHolder.activityRef.get();
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Only non-full-video toasts are capped. An unset counter reads as 1 and
                        // is bumped before the toast is built: reads of 1 to 5 store 2 to 6 and go
                        // on, and a read of 6 returns, so at most five appear. A failure later in
                        // this method still uses up one of the five.
                        if (!fullVideo) {
                            int showRewardVideoTimes = PrefStore.getInt("showRewardVideoTimes", 1);
                            if (showRewardVideoTimes <= 5) {
                                PrefStore.putInt("showRewardVideoTimes", showRewardVideoTimes + 1);
                            } else {
                                return;
                            }
                        }
                        View view = LayoutInflater.from(activity).inflate(R.layout.ppl_layout_toast_ad_rewardtip, null);
                        TextView tx = view.findViewById(R.id.rewardTip);
                        if (fullVideo) {
                            tx.setText(activity.getText(R.string.reward_toast_fullvideo_content));
                        } else {
                            // The still-needed amount is the bubble amount minus the parsed cash,
                            // and the target is the bubble amount itself, each passed through
                            // String.valueOf and NumberUtils.formatThousands. For example, a
                            // bubble amount of 100 and cash "30" give 70 needed and 100 as the
                            // target.
                            final String cashAmmount = XSBusiSdk.getUserAmount();
                            String country = IDT.getCountry();
                            // Only this branch parses cash with Float.parseFloat; the rest use
                            // Integer.parseInt, which throws on a decimal or empty string. Either
                            // parse throws on null, which ends in the catch with no toast. Each
                            // test calls equals on the literal, so a null country reaches the
                            // default message.
                            if("2".equals(country)){
                                tx.setText(Html.fromHtml("Com mais <font color='#FFFC00'>R$ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Float.parseFloat(cashAmmount))) + "</font> , você pode sacar <br/><font color='#FFFC00'>R$ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }else if("22".equals(country)){
                                tx.setText(Html.fromHtml("Получить еще <font color='#FFFC00'>" + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + " ₽</font> на вывод <br/><font color='#FFFC00'>" + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + " ₽</font>"));
                            }else if("13".equals(country)){
                                // This message and the one for "17" put the target amount first
                                // and the needed amount second.
                                tx.setText(Html.fromHtml("<font color='#FFFC00'>₹ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font> निकालने के लिए <font color='#FFFC00'>₹ <br/>" + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount()-Integer.parseInt(cashAmmount))) + "</font> और प्राप्त करें "));
                            }else if("11".equals(country)){
                                tx.setText(Html.fromHtml("Get another <font color='#FFFC00'>R. " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + "</font> to withdraw <br/><font color='#FFFC00'>R. " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }else if("12".equals(country)){
                                tx.setText(Html.fromHtml("Get another <font color='#FFFC00'>₦ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + "</font> to withdraw <br/><font color='#FFFC00'>₦ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }else if("17".equals(country)){
                                tx.setText(Html.fromHtml("<font color='#FFFC00'>〒 " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font> алу үшін тағы <br/><font color='#FFFC00'>〒 " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) +  "</font>алыңыз"));
                            }else if("16".equals(country)){
                                tx.setText(Html.fromHtml("Lấy thêm <font color='#FFFC00'>₫ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + "</font> rút <br/><font color='#FFFC00'>₫ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }else if("19".equals(country)){
                                tx.setText(Html.fromHtml("Tome otros <font color='#FFFC00'>ARS$ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + "</font> para retirar <br/><font color='#FFFC00'>ARS$ " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }else {
                                tx.setText(Html.fromHtml("Dapatkan <font color='#FFFC00'>Rp " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount() - Integer.parseInt(cashAmmount))) + "</font> lagi, Anda bisa mendapatkan <br/><font color='#FFFC00'>Rp " + NumberUtils.formatThousands(String.valueOf(XSBusiSdk.getBubbleAmount())) + "</font>"));
                            }
                        }
                        Toast toast = new Toast(AppContextHolder.appContext);
                        // 应用Compat适配
                        ToastCompat.applyCompat(toast);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();
                    } catch (Throwable e) {
                        // Catching Throwable keeps parse, layout and toast errors from crashing
                        // the UI thread. Only the REWARDTOAST_ERROR event is logged, with no
                        // exception details.
                        AnalyticsLogger.logEvent("REWARDTOAST_ERROR");
                    }
                }
            });
        }

    }

}
