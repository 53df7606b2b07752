/*
 * Checks the text RewardToast shows and how many toasts it allows. Each test first holds an
 * activity and gives a balance of 10 through GameDataService.onReward. The text is read from the
 * latest toast's rewardTip view after the main looper has run. The country preference selects the
 * wording and currency, and code 99 gets a fallback text.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.xsbusi.service.GameDataService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.reward.RewardToast;
import sdk.core.store.PrefStore;

public class RewardToastTest extends SdkTestBase {

    @Before
    public void holdActivityAndBalance() {
        holdActivity();
        service(GameDataService.class).onReward(1001, "10", "10");
    }

    private static String showToast(boolean fullVideo) {
        // The toast shows only after the main looper runs, so the looper is idled before reading
        // it.
        RewardToast.showRewardToast(fullVideo);
        shadowOf(Looper.getMainLooper()).idle();
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.rewardTip);
        return tip.getText().toString();
    }

    /** The toast tells how much is still needed to withdraw. */
    @Test
    public void theToastShowsWhatIsLeftToWithdraw() {
        String text = showToast(false);
        // 300 needed minus the balance of 10 leaves 290.
        assertTrue(text, text.startsWith("Com mais R$ 290.0 , você pode sacar"));
        assertTrue(text, text.endsWith("R$ 300"));
    }

    @Test
    public void theToastStopsAfterFiveAndSpeaksTheCountry() {
        PrefStore.putString("QUIZ_COUNTRY", "13");
        assertTrue(showToast(false).startsWith("₹ 300 निकालने के लिए ₹ \n290"));
        // Code 99 gets the fallback wording with the same 290 and 300.
        PrefStore.putString("QUIZ_COUNTRY", "99");
        String fallback = showToast(false);
        assertTrue(fallback, fallback.startsWith("Dapatkan Rp 290 lagi") && fallback.endsWith("Rp 300"));
        for (int i = 0; i < 4; i++) RewardToast.showRewardToast(false);
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts shown plus four more tried makes six, but only five are shown, so the count
        // stops at 5.
        assertEquals(5, ShadowToast.shownToastCount());
        // The full-video toast shows its own fixed message and still appears, raising the count to
        // 6.
        assertEquals("Watch the video to the end to get your reward", showToast(true));
        assertEquals(6, ShadowToast.shownToastCount());
    }
}
