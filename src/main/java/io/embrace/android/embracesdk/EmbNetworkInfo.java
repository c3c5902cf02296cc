/*
 * Immutable record of one request's status code, start time and duration, serialized to JSON under
 * short keys.
 */
package io.embrace.android.embracesdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

class EmbNetworkInfo implements Serializable {

    private final long duration;
    private final int statusCode;
    private final long startTime;

    EmbNetworkInfo(long duration, int statusCode, long startTime) {
        this.duration = duration;
        this.statusCode = statusCode;
        this.startTime = startTime;
    }

    JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("rc", statusCode);
            jsonObject.put("st", startTime);
            jsonObject.put("dur", duration);
        } catch (JSONException e) {
            // On a JSON error an empty object is returned rather than null, so callers always get
            // an object.
            jsonObject = new JSONObject();
        }

        return jsonObject;
    }

}
