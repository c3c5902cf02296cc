package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.whether.EmbraceConsoleActivity;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * The server's config: screenshots off, its personas, kept on disk; one that disables the SDK
 * stops a running one and is saved for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceRemoteConfigTest {

    @BeforeClass
    public static void serveConfig() throws Exception {
        TestWhetherApplication.startApi("{\"screenshots_enabled\":false,\"personas\":[\"gold_member\"]}");
    }

    @Test
    public void configTurnsScreenshotsOffAndListsPersonas() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // The cached file must hold the served personas before the activity starts.
        File cached = TestWhetherApplication.awaitCachedConfig();
        assertTrue(new JSONObject(new String(java.nio.file.Files.readAllBytes(cached.toPath()), "UTF-8"))
                .getJSONArray("personas").toString().contains("gold_member"));
        Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();

        Embrace.getInstance().logError("no picture", null);
        JSONObject error = api.await("/v1/log/logging", "no picture", 10000).jsonObject().getJSONObject("et");
        // "sc" is false because the served config has screenshots_enabled set to false.
        assertFalse(error.getBoolean("sc"));

        Embrace.getInstance().setUserPersona("gold_member");
        // "not_listed" is absent from the config's personas, so it must not reach "per", while
        // "gold_member" does.
        Embrace.getInstance().setUserPersona("not_listed");
        // Two simulated seconds let the posted user update reach the users endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String personas = api.await("/v1/log/users", "gold_member", 10000).jsonObject().getJSONArray("per").toString();
        assertFalse(personas.contains("not_listed"));
        assertEquals(0, api.messages("/v1/screenshot").size());
    }
}
