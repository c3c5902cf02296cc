package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * The config cached by an earlier run is applied at the next start: a disabled one keeps the SDK
 * from recording while the server's config keeps it disabled. The app's manifest names no
 * hostAppId here: the caches then go by the package name.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceSavedConfigTest {

    @BeforeClass
    public static void disabledConfigCached() throws Exception {
        // The server serves the same disabling body, so the fetched config never re-enables the
        // SDK during the test.
        TestWhetherApplication.startApi("{\"threshold\":0}");
        TestWhetherApplication.previousRun = new TestWhetherApplication.PreviousRun() {
            @Override
            public void leave(Context context) throws Exception {
                // Written into the files dir as "config", the name this start reads the cached
                // config from.
                FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "config"));
                out.write("{\"threshold\":0}".getBytes("UTF-8"));
                out.close();
                // Removing "hostAppId" from the manifest meta-data makes this start run without
                // one.
                shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                        .applicationInfo.metaData.remove("hostAppId");
            }
        };
    }

    @Test
    public void savedDisabledConfigKeepsSdkFromRecording() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        assertNotNull(api.await("/v2/config", null, 10000));
        // Checked only after the config request has been seen.
        assertTrue(EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig());

        Embrace.getInstance().startEvent("checkout");
        Embrace.getInstance().logInfo("not recorded", null);
        Thread.sleep(1000);
        // The single message is the config fetch; the failure message lists every message
        // received.
        assertEquals(api.messages().toString(), 1, api.messages().size());
    }
}
