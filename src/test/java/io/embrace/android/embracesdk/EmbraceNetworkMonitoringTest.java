package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.embrace.android.whether.EmbraceConsoleActivity;
import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * HttpURLConnection requests opened after start behave as the platform's and are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceNetworkMonitoringTest {

    @Test
    public void urlConnectionsAnswerAsUsualAndAreReportedWithTheirCodes() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only the path "/weather" gets 200 with "sunny"; any other path gets 404 with the
                // 12-byte body "no such page".
                boolean found = exchange.getRequestURI().getPath().equals("/weather");
                byte[] body = (found ? "sunny" : "no such page").getBytes(StandardCharsets.UTF_8);
                // The length passed is the body's exact byte count, so the response has a fixed
                // length and the client can read it to its end.
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // Built from the port the server actually bound, because the reported URLs are keyed by
        // this exact string.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ActivityController<EmbraceConsoleActivity> console =
                Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();

        HttpURLConnection ok = (HttpURLConnection) new URL(base + "/weather").openConnection();
        assertEquals(200, ok.getResponseCode());
        assertEquals("sunny", read(ok.getInputStream()));
        HttpURLConnection missing = (HttpURLConnection) new URL(base + "/missing").openConnection();
        assertEquals(404, missing.getResponseCode());
        // For a 404, HttpURLConnection's getInputStream throws, so the body has to be read from
        // getErrorStream.
        assertEquals("no such page", read(missing.getErrorStream()));
        // stop(0) shuts the server down at once, because both responses have already been read in
        // full.
        server.stop(0);

        console.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        JSONObject requests = api.await("/v1/log/sessions", "\"t\":\"en\"", 10000).jsonObject()
                .getJSONObject("p").getJSONObject("nr").getJSONObject("hr");
        JSONObject codes = requests.getJSONObject("rs");
        // Each URL was requested once, so each status count is 1.
        assertEquals(1, codes.getJSONObject(base + "/weather").getInt("200"));
        assertEquals(1, codes.getJSONObject(base + "/missing").getInt("404"));
        JSONObject problem = requests.getJSONArray("pr").getJSONObject(0);
        assertEquals(base + "/missing", problem.getString("url"));
        assertEquals("GET", problem.getString("x"));
        // 12 is the byte length of "no such page", the 404 body the handler sent.
        assertEquals(12, problem.getLong("bi"));
    }

    /**
     * Reads the stream to its end (read returns -1) in 256-byte chunks, closes it and decodes the
     * bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
