/*
 * Describes one completed network request with its URL, method, status, timing and byte counts,
 * plus a short random id made at construction. toJson gives the compact server form, the time
 * getters let it be filtered by time window, and getFormattedUrl gives a length-limited label made
 * of the method and URL.
 */
package io.embrace.android.embracesdk;

import android.text.TextUtils;
import android.util.Base64;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class EmbNetworkPerformance implements EmbFilterable {

    private final String url;
    private final String httpMethod;
    private final int statusCode;
    private final long startTime;
    private final long endTime;
    private final long bytesSent;
    private final long bytesReceived;
    private final String requestId;

    public EmbNetworkPerformance(String url,
                                 String httpMethod,
                                 int statusCode,
                                 long startTime,
                                 long endTime,
                                 long bytesSent,
                                 long bytesReceived) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.statusCode = statusCode;
        this.startTime = startTime;
        this.endTime = endTime;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        // short request id taken from the first six characters of a Base64-encoded random UUID
        requestId = String.format("%.6s", Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP).replace('+', '0').replace(' ', '0'));
    }

    JSONObject toJson() {
        JSONObject jsonNetPerf = new JSONObject();
        try {
            // Null or empty strings are written as "" so that each key is always present.
            jsonNetPerf.put("rid", !TextUtils.isEmpty(requestId) ? requestId : "");
            jsonNetPerf.put("x", !TextUtils.isEmpty(httpMethod) ? httpMethod : "");
            // Duration is end minus start, floored at -1: start 1000 and end 1250 give 250, while
            // end 0 with start 1000 gives -1.
            jsonNetPerf.put("dur", Math.max(endTime - startTime, -1));
            jsonNetPerf.put("bi", bytesReceived);
            jsonNetPerf.put("bo", bytesSent);
            jsonNetPerf.put("url", !TextUtils.isEmpty(url) ? url : "");
            jsonNetPerf.put("st", startTime);
            jsonNetPerf.put("et", endTime);
            jsonNetPerf.put("rc", statusCode);
        } catch (JSONException e) {
            jsonNetPerf = null;
        }

        return jsonNetPerf;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    String getUrl() {
        return url;
    }

    String getFormattedUrl() {
        // Joins method and URL with an underscore, e.g. GET and /items give GET_/items, then
        // passes the result to StringUtils.ellipsize with EmbMaxUrlLength; a null URL gives null,
        // while a null method is printed as "null".
        return (url != null) ? StringUtils.ellipsize(String.format("%s_%s", httpMethod, url), EmbPrivateConstants.EmbMaxUrlLength) : null;
    }

    String getHttpMethod() {
        return httpMethod;
    }

    int getStatusCode() {
        return statusCode;
    }

    long getBytesSent() {
        return bytesSent;
    }

    long getBytesReceived() {
        return bytesReceived;
    }

    long getElapsedTime() {
        // Unlike the duration in toJson, this value is not floored, so end 0 with start 1000 gives
        // -1000.
        return endTime - startTime;
    }

}
