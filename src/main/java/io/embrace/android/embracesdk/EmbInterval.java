/*
 * Records a span that starts at construction and is closed at most once, with an optional label
 * and extra JSON objects stored by key. getServerPayload builds the server object from the times
 * and label, then merges in the extra objects, and the time getters let filtering code place the
 * span in a window.
 */
package io.embrace.android.embracesdk;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EmbInterval implements EmbFilterable {

    /**
     * Zero means not set: toJson leaves out a time while it is zero, and getDuration reports -1.
     */
    private long startTime = 0L, endTime = 0L;
    private String value;
    private Map<String, Object> additionalPayloads;



    EmbInterval() {
        this.startTime = Calendar.getInstance().getTimeInMillis();
        this.additionalPayloads = new HashMap<>();
    }

    EmbInterval(String value) {
        this();
        this.value = value;
    }

    /**
     * Stores the payload under bodyKey, replacing any earlier one with that key; a null on either
     * side is only logged.
     */
    void addPayload(JSONObject payload, String bodyKey) {

        if(payload != null && bodyKey != null) {
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbLogger.logWarning("can't add additional event payload with a null key or body");
        }


    }

    /**
     * Only the first call records the end, so later calls keep the original end time.
     */
    void endInterval() {
        if(this.endTime == 0) {
            this.endTime = Calendar.getInstance().getTimeInMillis();
        }
    }

    long getDuration() {

        if(endTime != 0 && startTime != 0) {
            return endTime - startTime;
        }
        return -1;
    }

    private JSONObject toJson() {
        JSONObject jsonInterval = new JSONObject();
        try {
            if(startTime != 0) {
                jsonInterval.put("st", startTime);
            }

            if(endTime != 0) {
                jsonInterval.put("en", endTime);
            }

            if(value != null) {
                jsonInterval.put("v", value);
            }
        } catch (JSONException e) {
            jsonInterval = null;
        }

        return jsonInterval;
    }

    JSONObject getServerPayload() {

        // Extra payloads are written after the base fields, so a key such as "st" would replace
        // the start time.
        JSONObject payload = toJson();
        try {
            for (String key : additionalPayloads.keySet()) {
                payload.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            payload = null;
        }
        return payload;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }
}
