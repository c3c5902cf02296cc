package io.embrace.android.whether;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import okhttp3.OkHttpClient;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import io.embrace.android.whether.network.OkHttp3Stack;

@RunWith(RobolectricTestRunner.class)
public class WeatherForecastActivityTest {

    /** The screen, granted coarse location as the system answers its request, then given a fix. */
    static WeatherForecastActivity grantedWithFix() {
        WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        // The permission is granted in the shadow first, then the result is delivered as the
        // system would deliver it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(0, new String[]{ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.7749);
        fix.setLongitude(-122.4194);
        // Hands the fix to the location listeners the activity registered.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        return activity;
    }

    /** Summary and temperature now, then a line "hour summary temperature" per hourly row. */
    static String screen(WeatherForecastActivity activity) {
        StringBuilder s = new StringBuilder()
                .append(((TextView) activity.findViewById(R.id.current_forecast_text)).getText()).append('\n')
                .append(((TextView) activity.findViewById(R.id.current_temperature_text)).getText());
        ViewGroup rows = activity.findViewById(R.id.hourly_forecast_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            for (int id : new int[]{R.id.time_text, R.id.forecast_text, R.id.temperature_text}) {
                // Each row starts a new line with its time, then its summary and temperature
                // separated by spaces.
                s.append(id == R.id.time_text ? '\n' : ' ')
                        .append(((TextView) rows.getChildAt(i).findViewById(id)).getText());
            }
        }
        return s.toString();
    }

    /** The screen for a forecast answer: its current data, then hours 1 to 8. */
    static String expected(String answer) throws Exception {
        JSONObject now = new JSONObject(answer).getJSONObject("currently");
        // The int cast drops the fraction: 61.9 gives "61 degrees Fahrenheit".
        String s = now.getString("summary") + "\n" + (int) now.getDouble("temperature") + " degrees Fahrenheit";
        JSONArray hours = new JSONObject(answer).getJSONObject("hourly").getJSONArray("data");
        // Index 0 is skipped: the screen's eight rows are hours 1 to 8.
        for (int i = 1; i <= 8; i++) {
            JSONObject hour = hours.getJSONObject(i);
            // Times are Unix seconds, so they are multiplied by 1000 for Date. "h a" in the US
            // locale gives e.g. "3 PM", in the JVM's default time zone.
            s += "\n" + new SimpleDateFormat("h a", Locale.US).format(new Date(hour.getLong("time") * 1000))
                    + " " + hour.getString("summary") + " " + (int) hour.getDouble("temperature") + "°";
        }
        return s;
    }

    @Test
    public void grantedLocationFixShowsTheFetchedForecast() throws Exception {
        // The same coordinates as the fix given in grantedWithFix.
        String url = TestWhetherApplication.forecast().baseUrl() + "key/37.7749,-122.4194";
        // "currently" follows the clock: the screen shows an answer from around its own fetch
        String before = expected(Await.fetch(url));
        WeatherForecastActivity activity = grantedWithFix();
        TextView temperature = activity.findViewById(R.id.current_temperature_text);
        // A filled temperature field shows the answer has been drawn.
        Await.until("the forecast", () -> temperature.length() > 0);
        String after = expected(Await.fetch(url));

        String shown = screen(activity);
        assertEquals(shown.equals(before) ? before : after, shown);
        assertEquals("Weather data updated", ShadowToast.getTextOfLatestToast());

        // fixes arriving before the next fetch is due leave one update pending, which fetches once
        stubs.forecast.ForecastStandIn forecast = TestWhetherApplication.forecast();
        // Requests so far, so only fetches caused below are counted.
        int fetches = forecast.requestCount();
        // The next fetch is due 300 ms ahead, so the three fixes below all arrive early.
        activity.nextWeatherDataUpdateTimeMs = System.currentTimeMillis() + 300;
        for (int i = 0; i < 3; i++) {
            activity.onLocationChanged(activity.lastKnownLocation);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps past the due time on the real clock, then advances the looper so the pending
        // update runs.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Await.until("the fetch", () -> forecast.requestCount() > fetches);
        // Another 300 ms gives any second fetch time to arrive before asserting that there was
        // exactly one.
        Thread.sleep(300);
        assertEquals(fetches + 1, forecast.requestCount());
    }

    /** The screen, with the location permission request it starts taken off the record. */
    static WeatherForecastActivity opened() {
        WeatherForecastActivity activity = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        // Takes the permission request's activity start off the record, so later checks see only
        // what the test causes.
        shadowOf(activity).getNextStartedActivity();
        return activity;
    }

    @Test
    public void fiveTapsOnTheTriggerOpenTheConsole() {
        WeatherForecastActivity activity = opened();
        View trigger = activity.findViewById(R.id.embrace_console_trigger_view);
        // Four taps open nothing; the fifth opens the console.
        for (int tap = 1; tap <= 4; tap++) {
            trigger.performClick();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        trigger.performClick();
        assertEquals(EmbraceConsoleActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void poweredByDarkSkyOpensTheDarkSkyPage() {
        WeatherForecastActivity activity = opened();
        activity.findViewById(R.id.powered_by_dark_sky_text).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://darksky.net/poweredby/", intent.getDataString());
    }

    @Test
    public void okHttp3StackSendsBodyTypeAndHeadersAndReturnsTheResponse() throws Exception {
        // StringBuffer because the server handler writes from its own thread.
        StringBuffer seen = new StringBuffer();
        // Port 0 takes a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            seen.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ')
                    .append(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            for (String name : new String[]{"Content-Type", "X-Own", "X-Both", "X-Extra"}) {
                seen.append('\n').append(name).append(": ").append(exchange.getRequestHeaders().getFirst(name));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.getResponseHeaders().set("X-Answer", "42");
            // 11 is the byte length of {"ok":true}.
            exchange.sendResponseHeaders(201, 11);
            exchange.getResponseBody().write("{\"ok\":true}".getBytes(UTF_8));
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/things?x=1";
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                    new JSONObject("{\"n\":2}"), response -> { }, error -> { }) {
                @Override
                public Map<String, String> getHeaders() {
                    return Map.of("X-Own", "own", "X-Both", "request");
                }
            };
            // Extra headers are passed beside the request's own. The expected text shows the extra
            // value winning for X-Both.
            HttpResponse response = new OkHttp3Stack(new OkHttpClient())
                    .performRequest(request, Map.of("X-Both", "additional", "X-Extra", "extra"));

            // The Content-Type with charset comes from the JSON request body, not from either
            // header map.
            assertEquals("POST /things?x=1 {\"n\":2}\nContent-Type: application/json; charset=utf-8\n"
                    + "X-Own: own\nX-Both: additional\nX-Extra: extra", seen.toString());
            assertEquals("HTTP/1.1 201 Created", response.getStatusLine().toString());
            assertEquals("42", response.getFirstHeader("X-Answer").getValue());
            assertEquals("application/json", response.getEntity().getContentType().getValue());
            assertEquals("{\"ok\":true}", EntityUtils.toString(response.getEntity()));
        } finally {
            server.stop(0);
        }
    }
}
