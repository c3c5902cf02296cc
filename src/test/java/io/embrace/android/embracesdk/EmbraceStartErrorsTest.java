package io.embrace.android.embracesdk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * Without an Application or an API key (or any meta-data), start logs why and starts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmbraceStartErrorsTest {

    @Test
    public void startWithoutApplicationOrApiKeyLogsAndStartsNothing() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        Application application = RuntimeEnvironment.getApplication();
        // The key is removed before any start, so the first start with an Application already has
        // no key.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove("io.embrace.android.embracesdk.api.key");

        Embrace.getInstance().start(null);
        assertNull(Embrace.getContext());
        Embrace.getInstance().start(application);
        // With meta-data set to null, start must still find the key missing instead of failing on
        // the meta-data.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = null;
        Embrace.getInstance().start(application);

        String errors = "";
        // The tag is matched exactly, including its trailing space, and only ERROR items are
        // joined.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[Embrace] ")) {
            errors += item.type == Log.ERROR ? item.msg : "";
        }
        assertTrue(errors, errors.contains("Application instance is null"));
        // Splitting with limit -1 gives 3 parts only if the message occurs twice, once for each
        // start with an Application.
        assertTrue(errors, errors.split("API key is null or blank", -1).length == 3);
        // Gives any request start might have sent time to arrive before the check that none did.
        Thread.sleep(500);
        assertTrue(api.messages().isEmpty());
    }
}
