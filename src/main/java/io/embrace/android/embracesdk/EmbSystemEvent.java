/*
 * Captures one system event with the wall-clock time it was made and an optional float value, and
 * turns it into a JSON object. The no-argument constructor makes an event with no value, and
 * toJson then leaves out the value key.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbApiConstants;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something the system reported at one moment: a memory warning (no value) or a battery level
 * measurement (0 - 1).
 */
class EmbSystemEvent implements Timestamped {

    private final long timestamp;
    private final Float value;

    EmbSystemEvent() {
        this(null);
    }

    EmbSystemEvent(Float value) {
        // The time is taken from Calendar when the event is built, so the event's time is when it
        // happened, not when it is serialized.
        this.timestamp = Calendar.getInstance().getTimeInMillis();
        this.value = value;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A memory warning has no value, so only its time is written.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(EmbApiConstants.EmbEventTimestampKey, timestamp);
            if (value != null) {
                json.put(EmbApiConstants.EmbIntervalValueKey, value.doubleValue());
            }
        } catch (JSONException e) {
            // org.json rejects a NaN or infinite double, so such a value makes the caller get null
            // instead of a half-built object.
            json = null;
        }
        return json;
    }
}
