/*
 * Follows one session from start to return. It covers the config fetch's query, the session start
 * and its headers, a single battery sampler, the end of the startup moment, and the swazzle pause,
 * resume and touch hooks. It then checks the heartbeat's disk cache and the session-end payload
 * with its breadcrumbs, and a reachability interval after returning to the foreground. The steps
 * share one process and one session, so their order matters.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.embrace.android.whether.EmbraceConsoleActivity;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * Start, the startup moment, and a session from start to background with its payloads, then back
 * to the foreground.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceSessionTest {

    @Test
    public void startOpensSessionAndStartupMomentAndBackgroundSendsSessionEnd() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // Read from the SDK so it can be compared with the config query and the X-EM-DID header.
        String deviceId = EmbSystemUtils.getInstance().getDeviceId();
        ApiStandIn.Message config = api.await("/v2/config", null, 10000);
        assertTrue(config.query.contains("appId=YOUR_EMBRACE_API_KEY"));
        assertTrue(config.query.contains("deviceId=" + deviceId));

        JSONObject start = api.await("/v1/log/sessions", "\"t\":\"st\"", 10000).jsonObject();
        String sessionId = start.getJSONObject("s").getString("id");
        // "cs" is true on the session's start message.
        assertTrue(start.getJSONObject("s").getBoolean("cs"));
        assertEquals(deviceId, api.messages("/v1/log/sessions").get(0).header("X-EM-DID"));
        ApiStandIn.Message startup = api.await("/v1/log/events", "\"n\":\"_startup\"", 10000);
        // Events carry the session in X-EM-SID, with an "s:" prefix.
        assertTrue(startup.header("X-EM-SID").startsWith("s:"));
        // one battery sampler, measuring once a minute, runs from the start
        EmbSession whole = new EmbSession("{\"st\":0}");
        for (int i = 0; i < 500 && EmbPowerManager.getManager().getBatteryMeasurementsDuringSession(whole).isEmpty(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        assertEquals(1, EmbPowerManager.getManager().getBatteryMeasurementsDuringSession(whole).size());

        ActivityController<EmbraceConsoleActivity> console =
                Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();
        Embrace.getInstance().endAppStartup();
        // Ending startup sends an event with "t" "end" for the "_startup" moment, whose "p"
        // includes "me".
        JSONObject end = api.await("/v1/log/events", "\"t\":\"end\"", 10000).jsonObject();
        assertEquals("_startup", end.getJSONObject("et").getString("n"));
        assertTrue(end.getJSONObject("p").has("me"));

        // the swazzle hooks alone keep the paused state: a resume ends the pause
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._preOnPause(console.get());
        io.embrace.android.embracesdk.swazzle.callback.android.app.Activity._preOnResume(console.get());
        assertFalse(EmbApplicationStateManager.getManager().isPaused());

        // a long press through the swazzle hooks the console calls
        long now = SystemClock.uptimeMillis();
        console.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up event comes 1000 ms after the down event, with simulated time advanced by the
        // same second, so the touch is a long press; it shows up as "l" in the "tb" breadcrumbs.
        console.get().dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 10, 20, 0));

        // the heartbeat keeps the open session on disk for a killed process's next start
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "unsent.sessions").length() > 0);

        // Pausing and stopping the only activity sends the app to the background, which ends the
        // session.
        console.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        JSONObject session = api.await("/v1/log/sessions", "\"t\":\"en\"", 10000).jsonObject();
        // The end message carries the same id as the start message, so this is the same session.
        assertEquals(sessionId, session.getJSONObject("s").getString("id"));
        assertTrue(session.getJSONObject("s").getBoolean("ce"));
        for (String key : new String[]{"u", "a", "d", "p"}) {
            assertNotNull(key, session.optJSONObject(key));
        }
        JSONObject breadcrumbs = session.getJSONObject("br");
        assertEquals(EmbraceConsoleActivity.class.getName(),
                breadcrumbs.getJSONArray("vb").getJSONObject(0).getString("vn"));
        assertEquals("l", breadcrumbs.getJSONArray("tb").getJSONObject(0).getString("t"));

        // back in the foreground, the network the device is on opens a reachability interval again
        console.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one interval over the whole time range, so returning to the foreground opens one
        // interval, not a duplicate.
        assertEquals(1, EmbNetworkManager.getManager().getReachabilityIntervalsBetween(0, Long.MAX_VALUE).size());

        // a second start keeps the URL factory already set
        Embrace.getInstance().start(RuntimeEnvironment.getApplication());
    }
}
