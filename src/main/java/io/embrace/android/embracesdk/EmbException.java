/*
 * Holds an exception's name, message and stack-trace lines, and converts them to and from a JSON
 * object with keys "n", "m" and "tt".
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbException {
    private String exceptionName;
    private String exceptionMessage;
    /**
     * Starts empty, so toJson writes an empty "tt" array when no trace is set.
     */
    private List<String> exceptionStackTrace = new ArrayList<>();

    EmbException() {
    }

    /**
     * Invalid JSON is logged and treated as an empty object. optString yields "" for a missing "n"
     * or "m", so restored fields are empty strings, not null.
     */
    EmbException(final String jsonStr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            EmbLogger.logWarning("Failed to initialize EmbException from JSON string.");
            json = new JSONObject();
        }

        exceptionName = json.optString("n");
        exceptionMessage = json.optString("m");
        JSONArray array = json.optJSONArray("tt");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                exceptionStackTrace.add(array.optString(i));
            }
        }

    }

    void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Replaces the whole list rather than adding to it.
     */
    void setExceptionStackTrace(List<String> exceptionStackTrace) {
        this.exceptionStackTrace = exceptionStackTrace;
    }

    /**
     * Name and message are omitted when null, while "tt" is always written; a JSONException makes
     * the result null.
     */
    JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (exceptionName != null) {
                jsonObject.put("n", exceptionName);
            }
            if (exceptionMessage != null) {
                jsonObject.put("m", exceptionMessage);
            }

            JSONArray stackTraceArray = new JSONArray();
            for (String stackTrace : exceptionStackTrace) {
                stackTraceArray.put(stackTrace);
            }
            jsonObject.put("tt", stackTraceArray);
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }
}
