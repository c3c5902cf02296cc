// Stand-in for the forecast API (the Dark Sky forecast endpoint that the Whether app calls), used
// by the tests and the start command. Answers are computed by a plain model, not stored.
package stubs.forecast;

import com.sun.net.httpserver.HttpExchange;

import stubs.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ForecastStandIn extends StandInServer {

    /**
     * Any key segment is accepted, unlike the real service, which checks it; coordinates must be
     * plain decimals, so a leading plus or an exponent gives 400.
     */
    private static final Pattern PATH = Pattern.compile(
            "/forecast/[^/]+/(-?\\d+(?:\\.\\d+)?),(-?\\d+(?:\\.\\d+)?)");
    private static final int HOURS = 48;

    private final AtomicInteger requests = new AtomicInteger();

    public synchronized ForecastStandIn start(int port) throws IOException {
        listen(port);
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/forecast/";
    }

    public int requestCount() {
        return requests.get();
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        while (in.read(buffer) != -1) {
            // drain the request body
        }
        in.close();
        // Rejected requests are counted too.
        requests.incrementAndGet();

        String path = exchange.getRequestURI().getPath();
        Matcher m = PATH.matcher(path);
        int status = 400;
        String body;
        if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            body = "{\"error\":\"expected GET /forecast/{key}/{latitude},{longitude}\"}";
        } else {
            double latitude = Double.parseDouble(m.group(1));
            double longitude = Double.parseDouble(m.group(2));
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
                body = "{\"error\":\"latitude or longitude out of range\"}";
            } else {
                status = 200;
                body = forecast(latitude, longitude, System.currentTimeMillis() / 1000);
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        PrintStream p = log;
        if (p != null) {
            p.println(exchange.getRequestMethod() + " " + path + " -> " + status);
        }
    }

    static String forecast(double latitude, double longitude, long now) {
        // Hourly points start at the top of the current UTC hour, e.g. now 7205 gives 7200, then
        // run 48 hours.
        long hourStart = now - now % 3600;
        StringBuilder hours = new StringBuilder();
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < HOURS; i++) {
            long time = hourStart + i * 3600L;
            String summary = summary(latitude, longitude, time);
            Integer count = counts.get(summary);
            counts.put(summary, count == null ? 1 : count + 1);
            if (i > 0) {
                hours.append(',');
            }
            hours.append(point(latitude, longitude, time, summary));
        }
        String common = null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // Strict comparison keeps the first-seen summary on a tie, since LinkedHashMap keeps
            // insertion order.
            if (common == null || e.getValue() > counts.get(common)) {
                common = e.getKey();
            }
        }
        return String.format(Locale.US,
                "{\"latitude\":%s,\"longitude\":%s,\"timezone\":\"UTC\",\"currently\":%s,"
                        + "\"hourly\":{\"summary\":\"%s for the next two days.\",\"data\":[%s]}}",
                Double.toString(latitude), Double.toString(longitude),
                point(latitude, longitude, now, summary(latitude, longitude, now)),
                common, hours);
    }

    private static String point(double latitude, double longitude, long time, String summary) {
        return String.format(Locale.US, "{\"time\":%d,\"summary\":\"%s\",\"temperature\":%.2f}",
                time, summary, temperature(latitude, longitude, time));
    }

    /** Degrees Fahrenheit: latitude band, plus season, plus the daily cycle (peak 15:00). */
    static double temperature(double latitude, double longitude, long time) {
        // 80 at the equator, about 5 at the poles; mild in the mid-latitudes.
        double base = 80 - 75 * Math.pow(Math.abs(latitude) / 90, 1.5);
        double dayOfYear = (time / 86400.0) % 365.2425;
        // Coldest in mid-January in the north; the southern hemisphere is the other way round.
        double season = -0.3 * Math.abs(latitude)
                * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.2425);
        if (latitude < 0) {
            season = -season;
        }
        double daily = 8 * Math.cos(2 * Math.PI * (solarHour(longitude, time) - 15) / 24);
        return base + season + daily;
    }

    static double solarHour(double longitude, long time) {
        // Longitude -90 at 03:00 UTC gives 3 - 6 = -3, which the next line wraps to 21.
        double hour = (time % 86400) / 3600.0 + longitude / 15;
        return ((hour % 24) + 24) % 24;
    }

    /** 0 (clear) to 1 (overcast), a smooth function of place and hour. */
    static double cloud(double latitude, double longitude, long time) {
        double hours = time / 3600.0;
        double c = 0.5 + 0.3 * Math.sin(latitude * 0.13 + hours * 0.21)
                + 0.2 * Math.sin(longitude * 0.17 - hours * 0.09);
        return Math.max(0, Math.min(1, c));
    }

    static String summary(double latitude, double longitude, long time) {
        double cloud = cloud(latitude, longitude, time);
        if (cloud > 0.8) {
            return temperature(latitude, longitude, time) <= 32 ? "Snow" : "Light Rain";
        } else if (cloud > 0.6) {
            return "Mostly Cloudy";
        } else if (cloud > 0.35) {
            return "Partly Cloudy";
        }
        return "Clear";
    }

    public static void main(String[] args) throws IOException {
        ForecastStandIn standIn = new ForecastStandIn();
        standIn.log = System.out;
        standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Forecast stand-in on " + standIn.baseUrl());
    }
}
