package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.android.whether.EmbraceConsoleActivity;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * A logged network call reaches the session's performance data; invalid ones are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceNetworkCallTest {

    @Test
    public void loggedCallIsReportedInSessionAndInvalidOnesAreNot() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        ActivityController<EmbraceConsoleActivity> console =
                Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();
        // Read once so that both times come from it: the cart call runs from now - 700 to now,
        // which gives the 700 asserted for "dur".
        long now = System.currentTimeMillis();
        Embrace embrace = Embrace.getInstance();

        embrace.logNetworkCall("https://shop.example/cart", HttpMethod.PUT, 503, now - 700, now, 12, 34);
        embrace.logNetworkCall("", HttpMethod.GET, 200, now, now, 0, 0);
        // Status 99 and status 600 test just outside both ends of the status codes that are kept,
        // and the next two pass -1 as the start time and then as the end time.
        embrace.logNetworkCall("https://shop.example/low", HttpMethod.GET, 99, now, now, 0, 0);
        embrace.logNetworkCall("https://shop.example/high", HttpMethod.GET, 600, now, now, 0, 0);
        embrace.logNetworkCall("https://shop.example/start", HttpMethod.GET, 200, -1, now, 0, 0);
        embrace.logNetworkCall("https://shop.example/end", HttpMethod.GET, 200, now, -1, 0, 0);

        console.pause().stop();
        // The paused main looper runs delayed work only when idled, so 600 ms of simulated time
        // lets the stop's posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        JSONObject requests = api.await("/v1/log/sessions", "\"t\":\"en\"", 10000).jsonObject()
                .getJSONObject("p").getJSONObject("nr").getJSONObject("hr");

        // "rs" counts calls per URL and then per status code as a string key.
        assertEquals(1, requests.getJSONObject("rs").getJSONObject("https://shop.example/cart").getInt("503"));
        JSONObject problem = requests.getJSONArray("pr").getJSONObject(0);
        assertEquals("PUT", problem.getString("x"));
        assertEquals(700, problem.getLong("dur"));
        // The sixth argument, 12, comes back under "bo", and the seventh, 34, comes back under
        // "bi".
        assertEquals(34, problem.getLong("bi"));
        assertEquals(12, problem.getLong("bo"));
        assertFalse(requests.toString().contains("shop.example/low"));
        assertFalse(requests.toString().contains("shop.example/high"));
        assertFalse(requests.toString().contains("shop.example/start"));
        assertFalse(requests.toString().contains("shop.example/end"));
    }
}
