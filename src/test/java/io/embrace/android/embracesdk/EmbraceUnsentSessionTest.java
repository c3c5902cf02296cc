/*
 * Checks that a session left in "unsent.sessions" by a killed process is sent at the next start.
 * The heartbeat time and cached user come from the stored JSON, and "ce" reads false.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * A session that a killed process left unsent, as its last heartbeat cached it, is sent at the
 * next start.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceUnsentSessionTest {

    /**
     * Writes a serialized map from session id to session JSON: started at 1000, heartbeat at 6000,
     * with the user cached under "cached_user_data".
     */
    @BeforeClass
    public static void processKilledDuringSession() {
        TestWhetherApplication.previousRun = new TestWhetherApplication.PreviousRun() {
            @Override
            public void leave(Context context) throws Exception {
                HashMap<String, String> unsent = new HashMap<>();
                unsent.put("KILLED", "{\"id\":\"KILLED\",\"st\":1000,\"ht\":6000,\"sn\":4,\"t\":\"en\","
                        + "\"cached_user_data\":{\"id\":\"user-1\"}}");
                ObjectOutputStream out = new ObjectOutputStream(
                        new FileOutputStream(new File(context.getFilesDir(), "unsent.sessions")));
                out.writeObject(unsent);
                out.close();
            }
        };
    }

    @Test
    public void unsentSessionIsSentAtNextStart() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // Matched by the id "KILLED", which only the restored session carries.
        ApiStandIn.Message message = api.await("/v1/log/sessions", "KILLED", 10000);
        assertNotNull(message);
        JSONObject session = message.jsonObject();
        // "ht" keeps the cached 6000.
        assertEquals(6000, session.getJSONObject("s").getLong("ht"));
        // "ce" reads false for this restored session.
        assertFalse(session.getJSONObject("s").getBoolean("ce"));
        // The user id comes from the cached user data, not from the current process's user.
        assertEquals("user-1", session.getJSONObject("u").getString("id"));
    }
}
