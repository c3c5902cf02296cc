/*
 * Holds one memory reading stamped with the wall-clock time at construction, and serializes it to
 * compact JSON.
 */
package io.embrace.android.embracesdk;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class EmbMemorySample implements Timestamped {

    private final long timestamp;
    private final long memoryFree;
    private final long memoryUsed;

    /**
     * The memory manager passes megabytes: the app heap in use first, then the system's available
     * memory.
     */
    EmbMemorySample(long memoryUsage, long freeMemory) {
        this.timestamp = Calendar.getInstance().getTimeInMillis();

        this.memoryFree = freeMemory;
        this.memoryUsed = memoryUsage;

    }

    JSONObject toJson() {
        JSONObject jsonMemorySample = new JSONObject();

        try {

            // Zero fields are left out, so a heap under 1 MB, which rounds down to 0, produces no
            // "us" key.
            if(timestamp != 0L) {
                jsonMemorySample.put("ts", timestamp);
            }

            if(memoryUsed != 0L) {
                jsonMemorySample.put("us", memoryUsed);
            }

            if(memoryFree != 0L) {
                jsonMemorySample.put("fr", memoryFree);
            }

        } catch (JSONException e) {
            jsonMemorySample = null;
        }

        return jsonMemorySample;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

}
