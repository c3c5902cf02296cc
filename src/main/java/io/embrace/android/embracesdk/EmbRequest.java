package io.embrace.android.embracesdk;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sets the headers of an HTTP request to the Embrace API.
 */
class EmbRequest {

    /**
     * Joins two values with a colon, for example "a:b".
     */
    static final String EMB_STORY_ID_HEADER_FORMAT = "%s:%s";
    private static final String EMB_CONTENT_ENCODING_GZIP = "gzip";
    /**
     * Gives a user agent of the form "Embrace/a/<version>", built once per request in the
     * constructor.
     */
    private static final String EMB_USER_AGENT_FORMAT = "Embrace/a/%s";
    private static final String EMB_APP_ID_HEADER = "X-EM-AID";
    private static final String EMB_STORY_ID_HEADER = "X-EM-SID";
    private static final String EMB_LOG_ID_HEADER = "X-EM-LID";
    private static final String EMB_DEVICE_ID_HEADER = "X-EM-DID";

    private final byte[] payload;
    private final URL url;
    private final String userAgent;
    private final Map<String, String> headers;
    private Handler callbackHandler;

    URL getUrl() {
        return url;
    }

    byte[] getPayload() {
        return payload;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    EmbRequest(URL url) {
        this(url, null, null);
    }

    EmbRequest(URL url, Map<String, String> headers) {
        this(url, headers, null);
    }

    /**
     * Stores the URL to send the request to, the extra headers and the payload.
     *
     * @param url     to send the request to
     * @param headers extra headers of the request
     * @param payload the request body
     */
    EmbRequest(URL url, Map<String, String> headers, byte[] payload) {
        this.url = url;
        this.headers = headers;
        this.payload = payload;
        userAgent = String.format(
                EMB_USER_AGENT_FORMAT,
                EmbManager.getInstance().getEmbraceVersionString());
    }

    /**
     * Returns the handler of the request callback
     *
     * @return the embrace callback handler released on this request
     */
    Handler getCallbackHandler() {
        return callbackHandler;
    }

    /**
     * Sets the callback of the handler
     *
     * @param callbackHandler the passed in callback
     */
    synchronized void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * Initialises an HTTP POST connection with the headers required by the Embrace API.
     *
     * @return a populated HTTP headers of the request object
     */
    HttpURLConnection createConnection() throws IOException {
        // openConnection does not connect yet, so all headers must be set before the connection is
        // used.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty(
                "Accept",
                "application/json");
        connection.setRequestProperty(
                "User-Agent",
                userAgent);
        connection.setRequestProperty(
                "Content-Type",
                "application/json");
        // This class does not compress the payload, so whoever writes the body must send gzip data
        // to match this header.
        connection.setRequestProperty(
                "Content-Encoding",
                EMB_CONTENT_ENCODING_GZIP);
        connection.setRequestProperty(
                "Accept-Encoding",
                EMB_CONTENT_ENCODING_GZIP);
        connection.setRequestProperty(
                EMB_APP_ID_HEADER,
                EmbManager.getInstance().getApiKey());
        connection.setRequestProperty(
                EMB_DEVICE_ID_HEADER,
                EmbSystemUtils.getInstance().getDeviceId());

       // Only these three internal keys are read from the map, and each maps to one wire header.
       // Other entries are ignored.
       if (headers != null) {
            if (headers.containsKey("internal_content_type")) {
                // Replaces the application/json Content-Type set above.
                connection.setRequestProperty(
                        "Content-Type",
                        headers.get("internal_content_type"));
            }
            if (headers.containsKey("story_id_header")) {
                connection.setRequestProperty(
                        EMB_STORY_ID_HEADER,
                        headers.get("story_id_header"));
            }
            if (headers.containsKey("log_id_header")) {
                connection.setRequestProperty(
                        EMB_LOG_ID_HEADER,
                        headers.get("log_id_header"));
            }
        }
        connection.setRequestMethod("POST");
        // POST with output enabled so the caller can write the payload as the request body.
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * A GET request that carries only Accept and User-Agent. No app id, device id, gzip or
     * content-type headers are sent.
     */
    HttpURLConnection createRemoteConfigConnection() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty(
                "Accept",
                "application/json");
        connection.setRequestProperty(
                "User-Agent",
                userAgent);
        connection.setRequestMethod("GET");
        return connection;
    }
}
