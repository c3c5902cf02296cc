// Stand-in for the SDK's API server (the *.emb-api.com hosts), used by the tests and the start
// command. It is not the real service: it serves a fixed config and keeps what the SDK sends.
package stubs.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import stubs.StandInServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class ApiStandIn extends StandInServer {

    private static final List<String> LOG_PATHS = Arrays.asList("/v1/log/sessions",
            "/v1/log/events", "/v1/log/logging", "/v1/log/users", "/v1/debugMessages");
    private static final List<String> CONFIG_PARAMS =
            Arrays.asList("appId", "osVersion", "appVersion", "deviceId");
    private static final Pattern SCREENSHOT_PATH =
            Pattern.compile("/v1/screenshot/[^/]+/(moments|logs)/[^/]+\\.jpg");

    private final String configJson;
    private final List<Message> messages = new ArrayList<Message>();
    /**
     * Status for accepted log and screenshot posts only; config answers and rejections ignore it.
     */
    private volatile int answerStatus = 200;

    public ApiStandIn(String configJson) {
        // A null config is served as an empty object; a config that is not a JSON object is
        // rejected here, so serve never sends one.
        this.configJson = configJson == null ? "{}" : configJson;
        try {
            new JSONObject(this.configJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("config is not a JSON object: " + e.getMessage());
        }
    }

    public synchronized ApiStandIn start(int port) throws IOException {
        listen(port);
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void answerWith(int status) {
        answerStatus = status;
    }

    public List<Message> messages() {
        synchronized (messages) {
            return new ArrayList<Message>(messages);
        }
    }

    public List<Message> messages(String path) {
        List<Message> result = new ArrayList<Message>();
        for (Message m : messages()) {
            if (m.path.startsWith(path)) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Polls a fresh snapshot every 20 ms and returns the first match, or null on timeout or
     * interrupt; a null contains matches any message, even a screenshot with no JSON.
     */
    public Message await(String path, String contains, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Message m : messages(path)) {
                if (contains == null || (m.json != null && m.json.contains(contains))) {
                    return m;
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return null;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public void clear() {
        synchronized (messages) {
            messages.clear();
        }
    }

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> headers = firstValues(exchange.getRequestHeaders());

        if ("GET".equals(method) && "/v2/config".equals(path)) {
            String params = query == null ? "" : "&" + query;
            for (String name : CONFIG_PARAMS) {
                // The leading "&" lets the first parameter match too; each needs a nonempty value,
                // so "appId=&osVersion=1" fails on appId.
                if (!params.matches(".*&" + name + "=[^&].*")) {
                    respond(exchange, 400, "{\"error\":\"missing " + name + "\"}");
                    return;
                }
            }
            keep(new Message(method, path, query, headers, null, null));
            respond(exchange, 200, configJson);
        } else if ("POST".equals(method) && LOG_PATHS.contains(path)) {
            String encoding = headers.get("content-encoding");
            String text;
            try {
                // Bodies that are not gzip, or not a JSON object once unpacked, get 400 and are
                // never kept.
                if (encoding == null || !"gzip".equalsIgnoreCase(encoding.trim())) {
                    throw new IOException("body is not gzip-encoded");
                }
                text = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))),
                        StandardCharsets.UTF_8);
                new JSONObject(text);
            } catch (IOException | JSONException e) {
                respond(exchange, 400, "{\"error\":\"expected a gzip-compressed JSON object\"}");
                return;
            }
            keep(new Message(method, path, query, headers, text, null));
            respond(exchange, answerStatus, "{}");
        } else if ("POST".equals(method) && SCREENSHOT_PATH.matcher(path).matches()) {
            if (body.length == 0) {
                respond(exchange, 400, "{\"error\":\"empty image\"}");
                return;
            }
            keep(new Message(method, path, query, headers, null, body));
            respond(exchange, answerStatus, "{}");
        } else {
            respond(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void keep(Message m) {
        synchronized (messages) {
            messages.add(m);
        }
        PrintStream out = log;
        if (out != null) {
            StringBuilder line = new StringBuilder(m.method).append(' ').append(m.path);
            for (Map.Entry<String, String> e : m.headers.entrySet()) {
                if (e.getKey().startsWith("x-em-")) {
                    line.append(' ').append(e.getKey().toUpperCase(Locale.ROOT))
                            .append('=').append(e.getValue());
                }
            }
            line.append(' ').append(m.bytes != null ? m.bytes.length + " bytes"
                    : m.json != null ? m.json : m.query);
            out.println(line);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> firstValues(Headers headers) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            if (!e.getValue().isEmpty()) {
                result.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().get(0));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String config = args.length > 1
                ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                : null;
        ApiStandIn standIn = new ApiStandIn(config);
        standIn.log = System.out;
        standIn.start(port);
        System.out.println("API stand-in on " + standIn.baseUrl());
    }

    public static final class Message {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String json;
        public final byte[] bytes;

        Message(String method, String path, String query, Map<String, String> headers,
                String json, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.json = json;
            this.bytes = bytes;
        }

        public JSONObject jsonObject() {
            try {
                return json == null ? null : new JSONObject(json);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }
}
