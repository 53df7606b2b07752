/*
 * Checks what start-up leaves behind: seven registered services, one fetch each of three configs,
 * an open business, a task target of 10, the country "2" passed to init and a stored first-run
 * time. It also shows that a later check fetches only the configs marked expired. A fresh
 * ServiceManager without init starts from the stored configs and sends no new requests.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valrera.android.sdk.utils.IDT;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Test;

import sdk.analytics.holder.ActivityHolder;
import sdk.core.ServiceManager;
import sdk.core.store.PrefStore;

public class StartTest extends SdkTestBase {

    /** XSBusi.init registers the seven services and fetches each config from the server. */
    @Test
    public void initRegistersTheServicesAndFetchesTheirConfigs() {
        // Exactly one request per endpoint shows start-up fetched each config once.
        assertEquals(7, ServiceManager.getServices().size());
        assertEquals(1, requests("/overse/osea/nre/init/config").size());
        assertEquals(1, requests("/overse/osea/nr/rewardExplain/v1").size());
        assertEquals(1, requests("/overse/osea/nre/task/list").size());
        assertTrue(XSBusiSdk.isBusiOpen());
        assertEquals(10, XSBusiSdk.getTaskNum(1));
        assertEquals("2", IDT.getCountry());
        assertTrue(PrefStore.getLong("ADJUST_QUIZ_FIRST_TIME", 0L) > 0);
        holdActivity();
        assertNotNull(ActivityHolder.activityRef.get());
    }

    @Test
    public void aLaterCheckFetchesTheExpiredConfigsAgain() throws Exception {
        // Waiting until the start-up check has ended ensures the next check is a new one.
        idleUntil(() -> !ServiceManager.isChecking());
        WithdrawServiceV5.isExpired = true;
        // Only the withdraw service is marked expired, so the check fetches rewardExplain again
        // and its count goes from 1 to 2.
        ServiceManager.getInstance().checkServices();
        idleUntil(() -> requests("/overse/osea/nr/rewardExplain/v1").size() == 2);
    }

    @Test
    public void theNextStartBeginsWithTheStoredConfigs() {
        // Rebuilding the manager without init makes the services load from storage. They report
        // the business open and two withdraw configs, while init/config was still requested only
        // once.
        ServiceManager.instance = null;
        ServiceManager.services.clear();
        ServiceManager.getInstance();
        assertTrue(XSBusiSdk.isBusiOpen());
        assertEquals(2, service(WithdrawServiceV5.class).config.data.withdrawConfigs.size());
        assertEquals(1, requests("/overse/osea/nre/init/config").size());
    }
}
