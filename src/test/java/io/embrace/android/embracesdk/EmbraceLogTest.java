package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.embrace.android.whether.EmbraceConsoleActivity;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * Info and error logs with their payloads; an error log's screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceLogTest {

    @Test
    public void logsCarryPayloadsAndErrorTakesScreenshot() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();
        Map<String, Object> properties = new HashMap<>();
        properties.put("count", 3);
        // An arbitrary object next to a number. The expected pr holds only count, so the object is
        // dropped.
        properties.put("skipped", new Object());

        // An info log with an empty message. The final count of logging messages, two, shows it
        // was never sent.
        Embrace.getInstance().logInfo("", properties);
        Embrace.getInstance().logInfo("cache warmed", properties);
        ApiStandIn.Message info = api.await("/v1/log/logging", "cache warmed", 10000);
        JSONObject event = info.jsonObject().getJSONObject("et");
        assertEquals("info", event.getString("t"));
        assertEquals("{\"count\":3}", event.getJSONObject("pr").toString());
        // The X-EM-LID header is "il:" followed by the log's id.
        assertEquals("il:" + event.getString("li"), info.header("X-EM-LID"));
        for (String key : new String[]{"d", "a", "u", "tl"}) {
            assertTrue(key, info.jsonObject().has(key));
        }
        // The stack trace comes from the calling thread, so it names this test class.
        assertTrue(info.jsonObject().getJSONObject("sk").getJSONArray("tt").toString()
                .contains("EmbraceLogTest"));
        // An info log takes no screenshot; the error log below does.
        assertFalse(event.getBoolean("sc"));

        Embrace.getInstance().logError("payment failed", null);
        JSONObject error = api.await("/v1/log/logging", "payment failed", 10000).jsonObject().getJSONObject("et");
        assertEquals("error", error.getString("t"));
        assertTrue(error.getBoolean("sc"));
        ApiStandIn.Message screenshot =
                api.await("/v1/screenshot/YOUR_EMBRACE_API_KEY/logs/" + error.getString("li"), null, 10000);
        assertTrue(screenshot.bytes.length > 0);
        // Two logging messages in all: "cache warmed" and "payment failed".
        assertEquals(1, api.messages("/v1/log/logging").size() - 1);
    }
}
