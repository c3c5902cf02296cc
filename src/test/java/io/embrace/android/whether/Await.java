package io.embrace.android.whether;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import stubs.api.ApiStandIn;

/** Bounded waits for what arrives from background threads, and a plain fetch. */
final class Await {

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms and idles the main looper each round. The deadline is checked only
        // after a false answer, so a condition already true returns at once.
        for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The first message to the API stand-in's path, from number {@code from} on, that matches. */
    static JSONObject message(String path, int from, Predicate<JSONObject> match) throws Exception {
        // A one-slot array lets the lambda keep the match, since it cannot assign a local
        // variable.
        JSONObject[] found = new JSONObject[1];
        until("a matching message to " + path, () -> {
            List<ApiStandIn.Message> messages = TestWhetherApplication.api.messages(path);
            // Starts at from, so messages counted before an action are skipped: from = 3 checks
            // index 3 onward. The scan stops at the first match.
            for (int i = from; i < messages.size() && found[0] == null; i++) {
                found[0] = match.test(messages.get(i).jsonObject()) ? messages.get(i).jsonObject() : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first event or log of the type ("et"."t") and name ("et"."n"). */
    static JSONObject event(String path, String type, String name) throws Exception {
        return message(path, 0, m -> type.equals(m.optJSONObject("et").optString("t"))
                && name.equals(m.optJSONObject("et").optString("n")));
    }

    static String fetch(String url) throws Exception {
        return new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }
}
