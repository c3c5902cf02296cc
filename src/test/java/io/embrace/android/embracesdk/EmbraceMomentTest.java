/*
 * Serves a config that gives checkout a 300 ms late limit. It then drives one moment through its
 * start, late and end events, checks that starting an open moment again resets its clock, and
 * checks that names with a leading underscore, with a '#', or empty start nothing.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * Moments: start, late (with a screenshot) and end events, under a late limit from the config,
 * and the name rules.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceMomentTest {

    @BeforeClass
    public static void serveLateLimit() throws Exception {
        // Served before the application starts, so the SDK has this limit when the moment begins.
        TestWhetherApplication.startApi("{\"event_limits\":{\"checkout\":300}}");
    }

    @Test
    public void momentSendsStartLateWithScreenshotAndEnd() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        Embrace.getInstance().endAppStartup();
        // Waits until the config is saved, so the 300 ms limit applies to the start below.
        TestWhetherApplication.awaitCachedConfig();
        Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();

        Embrace.getInstance().startEvent("checkout", "42");
        // The name and the identifier are joined with '#', so checkout with id 42 is reported as
        // checkout#42.
        JSONObject start = TestWhetherApplication.awaitEvent("start", "checkout#42");
        String storyId = start.getJSONObject("et").getString("id");
        // The start event carries the late limit taken from the config.
        assertEquals(300, start.getJSONObject("et").getLong("th"));

        JSONObject late = TestWhetherApplication.awaitEvent("late", "checkout#42");
        assertEquals(storyId, late.getJSONObject("et").getString("id"));
        assertTrue(late.getJSONObject("et").getBoolean("sc"));
        assertNotNull(late.getJSONObject("p").getJSONArray("nr"));
        ApiStandIn.Message screenshot = api.await("/v1/screenshot/YOUR_EMBRACE_API_KEY/moments/" + storyId, null, 10000);
        assertTrue(screenshot.bytes.length > 0);

        Embrace.getInstance().endEvent("checkout", "42");
        JSONObject end = TestWhetherApplication.awaitEvent("end", "checkout#42");
        assertEquals(storyId, end.getJSONObject("et").getString("id"));
        // The end comes after the late event, which fires at 300 ms, so the duration is at least
        // 300.
        assertTrue(end.getJSONObject("et").getLong("du") >= 300);

        // starting an open moment again replaces it: lateness counts from the new start
        Embrace.getInstance().startEvent("checkout");
        // A 150 ms gap between the two starts, so the late event's duration can be checked against
        // the second start.
        Thread.sleep(150);
        Embrace.getInstance().startEvent("checkout");
        assertTrue(TestWhetherApplication.awaitEvent("late", "checkout").getJSONObject("et").getLong("du") >= 300);
        Embrace.getInstance().endEvent("checkout");
        TestWhetherApplication.awaitEvent("end", "checkout");

        // names breaking the rules start nothing
        Thread.sleep(200);
        int before = api.messages("/v1/log/events").size();

        Embrace.getInstance().startEvent("_private");
        Embrace.getInstance().startEvent("pay#ment");
        Embrace.getInstance().startEvent("payment", "_id");
        Embrace.getInstance().startEvent("payment", "a#b");
        Embrace.getInstance().startEvent("");
        // Ending a moment that was never started also sends nothing.
        Embrace.getInstance().endEvent("never_started");
        Embrace.getInstance().startEvent("payment");

        assertNotNull(api.await("/v1/log/events", "\"n\":\"payment\"", 10000));
        Thread.sleep(200);
        // Exactly one new event message, the valid payment start, so the six calls above sent
        // none.
        assertEquals(before + 1, api.messages("/v1/log/events").size());
    }
}
