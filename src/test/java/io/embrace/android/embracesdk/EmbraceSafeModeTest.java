/*
 * Checks safe mode. The stored flags say the previous start began and never completed, so the next
 * start sends its config fetch and session start but no startup event. Afterwards the failed-start
 * flag reads false.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * A start that began and never completed puts the next start in safe mode: nothing is recorded
 * until a config fetch succeeds.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceSafeModeTest {

    @BeforeClass
    public static void startupNeverCompleted() {
        TestWhetherApplication.previousRun = new TestWhetherApplication.PreviousRun() {
            @Override
            public void leave(Context context) {
                // The begun-and-not-completed pair of preferences is the state this start reads as
                // a failed last startup.
                SharedPreferencesUtils.setBooleanPreference(context, EmbSystemUtils.EmbStartupBegunKey, true);
                SharedPreferencesUtils.setBooleanPreference(context, EmbSystemUtils.EmbStartupCompletedKey, false);
            }
        };
    }

    @Test
    public void nextStartRecordsNothingUntilConfigFetchSucceeds() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        assertNotNull(api.await("/v2/config", null, 10000));
        assertNotNull(api.await("/v1/log/sessions", "\"t\":\"st\"", 10000));
        // Gives any startup event time to arrive before the check that none did.
        Thread.sleep(300);
        for (ApiStandIn.Message message : api.messages("/v1/log/events")) {
            assertFalse(message.json.contains("_startup"));
        }
        // Read after the config fetch and session start have been seen, and expected false by
        // then.
        assertFalse(EmbSystemUtils.getInstance().sdkStartupFailedLastSession());
    }
}
