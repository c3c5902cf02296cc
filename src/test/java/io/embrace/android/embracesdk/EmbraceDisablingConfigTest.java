/*
 * Serves a config with threshold 0 before the application starts, then waits for the session start
 * message and the saved config. It then checks that an event and a log sent after that add no API
 * messages within one second.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * A config that leaves this device out (threshold 0) stops a running SDK and is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceDisablingConfigTest {

    @BeforeClass
    public static void serveConfig() throws Exception {
        // Must run before the application starts, since the SDK reads this config when it starts.
        TestWhetherApplication.startApi("{\"threshold\":0}");
    }

    @Test
    public void disablingConfigStopsRecordingAndIsSaved() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        assertNotNull(api.await("/v1/log/sessions", "\"t\":\"st\"", 10000));
        TestWhetherApplication.awaitCachedConfig();
        assertTrue(EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig());
        // The count once the SDK reports itself disabled; any later message breaks the equality
        // below.
        int sent = api.messages().size();

        Embrace.getInstance().startEvent("checkout");
        Embrace.getInstance().logInfo("not recorded", null);
        // One second for any background send to show up. A send later than that would not be
        // caught.
        Thread.sleep(1000);
        assertEquals(sent, api.messages().size());
    }
}
