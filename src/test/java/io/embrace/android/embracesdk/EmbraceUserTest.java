/*
 * Checks the user's lifecycle. A username stored by an earlier run is sent with the startup event.
 * Each setter updates the stored user and sends it to the users endpoint, logs carry the user id,
 * and the clear methods remove each value. An update whose send fails doesn't block later ones.
 * The second test covers the username length cut and the log-level filter.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import java.time.Duration;
import java.util.Set;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbLogLevel;
import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * The user, stored on the device, restored at the next start and sent to the users endpoint, and
 * the SDK's log level.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceUserTest {

    @BeforeClass
    public static void usernameStoredByEarlierRun() {
        TestWhetherApplication.previousRun = new TestWhetherApplication.PreviousRun() {
            @Override
            public void leave(Context context) {
                // The username preference an earlier run would have left behind, read back at this
                // start.
                SharedPreferencesUtils.setStringPreference(context, EmbSystemUtils.EmbUsernameKey, "kimf");
            }
        };
    }

    @Test
    public void userIsStoredSentAndCarriedAndClearedAgain() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // Waits for any session message, so the start has run before the startup event is read.
        api.await("/v1/log/sessions", null, 10000);
        // JUnit's default order runs this test first, so its start builds the process's user
        assertEquals("kimf", TestWhetherApplication.awaitEvent("start", "_startup")
                .getJSONObject("u").getString("un"));
        Embrace embrace = Embrace.getInstance();

        embrace.setUserIdentifier("user-1");
        embrace.setUserEmail("ann@example.com");
        embrace.setUsername("ann");
        embrace.setUserAsPayer();
        embrace.setUserPersona("vip");
        // Two simulated seconds let the posted update reach the users endpoint.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject user = api.await("/v1/log/users", "user-1", 10000).jsonObject();
        assertEquals("ann@example.com", user.getString("em"));
        assertEquals("ann", user.getString("un"));
        // setUserAsPayer shows up as the "payer" persona in "per", next to the custom "vip".
        assertTrue(user.getJSONArray("per").toString().contains("\"payer\""));
        assertTrue(user.getJSONArray("per").toString().contains("\"vip\""));
        // installed today
        assertTrue(user.getJSONArray("per").toString().contains("\"first_day\""));

        // The same values are read back from the stored user.
        EmbSystemUtils stored = EmbSystemUtils.getInstance();
        assertEquals("user-1", stored.userIdentifier());
        assertEquals("ann@example.com", stored.userEmailAddress());
        assertEquals("ann", stored.getUsername());
        assertTrue(stored.isUserPayer());
        assertTrue(stored.userPersonas().contains("vip"));

        embrace.logInfo("with user", null);
        // Logs sent after the user is set carry its id under "u".
        assertEquals("user-1", api.await("/v1/log/logging", "with user", 10000).jsonObject()
                .getJSONObject("u").getString("id"));

        embrace.clearUserIdentifier();
        embrace.clearUserEmail();
        embrace.clearUsername();
        embrace.clearUserAsPayer();
        embrace.clearUserPersona("vip");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls up to 10 s of real time for the second users message, the one sent after the
        // clears.
        long deadline = System.currentTimeMillis() + 10000;
        while (api.messages("/v1/log/users").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        JSONObject cleared = api.messages("/v1/log/users").get(1).jsonObject();
        // The cleared fields are left out of the message entirely, not sent empty.
        assertFalse(cleared.has("id") || cleared.has("em") || cleared.has("un"));
        assertFalse(cleared.getJSONArray("per").toString().contains("payer"));
        assertFalse(cleared.getJSONArray("per").toString().contains("vip"));
        assertNull(stored.userIdentifier());
        assertFalse(stored.isUserPayer());
        // payer and first_day are derived each time the user is sent, never stored as its own
        assertEquals(Set.of(), stored.userPersonas());

        // an update that can't be sent holds back none after it
        String baseUrl = System.getProperty(EmbServer.EmbBaseUrlProperty);
        // An unknown scheme makes this update's send fail before any request.
        System.setProperty(EmbServer.EmbBaseUrlProperty, "unknown://");
        embrace.setUserEmail("lost@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The base URL is restored before the next update, so only the "lost" update fails, and
        // the "sent" one must still arrive.
        System.setProperty(EmbServer.EmbBaseUrlProperty, baseUrl);
        embrace.setUserEmail("sent@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(api.await("/v1/log/users", "sent@example.com", 10000));
    }

    @Test
    public void longUsernameIsCutAndWarningLevelDropsInfoOutput() throws Exception {
        TestWhetherApplication.api().await("/v1/log/sessions", null, 10000);
        Embrace embrace = Embrace.getInstance();
        // 70 characters, so it can be cut to EmbUsernameMaximumAllowedLength.
        String longName = "abcdefghij0123456789abcdefghij0123456789abcdefghij0123456789abcdefghij";

        embrace.setLogLevel(EmbLogLevel.EmbLogLevelWarning);
        // The log is cleared after the level is set, so only output from setUsername is counted.
        ShadowLog.clear();
        embrace.setUsername(longName);
        assertEquals(longName.substring(0, EmbPrivateConstants.EmbUsernameMaximumAllowedLength), EmbSystemUtils.getInstance().getUsername());
        // At warning level the info output of setUsername is dropped, while one warning for the
        // long name is kept.
        assertEquals(0, embraceLogs(Log.INFO));
        assertEquals(1, embraceLogs(Log.WARN));

        embrace.setLogLevel(EmbLogLevel.EmbLogLevelInfo);
        // "bob" is short, so no warning; at info level its one info line shows.
        embrace.setUsername("bob");
        assertEquals(1, embraceLogs(Log.INFO));
    }

    /**
     * Counts log items whose tag starts with "[Embrace]" at the given level, across all output
     * since the last clear.
     */
    private static int embraceLogs(int level) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("[Embrace]") && item.type == level) {
                count++;
            }
        }
        return count;
    }
}
