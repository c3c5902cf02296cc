/*
 * Models one tracked event or log entry and converts it to and from the JSON sent to the server. A
 * new event takes the current wall-clock time, an "active" or "inactive" state from the
 * application state manager and a filtered copy of the caller's properties. Callers then fill in
 * session, duration, lateness and extra payloads. serverPayload wraps toJsonObject's body under
 * "et" next to a format version "v" and any extra payloads, and the string constructor reads that
 * shape back. In both directions, story ids go under "li" for info and error logs and under "id"
 * for every other type.
 */
package io.embrace.android.embracesdk;

import android.text.TextUtils;

import io.embrace.android.embracesdk.constants.EmbApiConstants;
import io.embrace.android.embracesdk.helpers.EmbUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class EmbEvent implements Serializable {

    /**
     * Each type has a full name written as "t" in JSON and a short code from getTypeAbbreviation.
     */
    enum EmbEventType {
        EmbEventTypeStart,
        EmbEventTypeLate,
        EmbEventTypeInterrupt,
        EmbEventTypeCrash,
        EmbEventTypeEnd,
        EmbEventTypeInfoLog,
        EmbEventTypeErrorLog
    }

    private String name;
    /**
     * Written as "li" for the two log types and as "id" otherwise.
     */
    private String storyId;
    private String sessionId;
    private EmbEventType type;
    /**
     * Set by updateWithStartTime; a new event keeps it null until then, so "du" is left out of its
     * JSON.
     */
    private Long duration;
    private String appState;
    private Long lateThreshold;
    private boolean screenshotTaken;
    private Long timestamp;
    /**
     * Held only in memory: neither toJsonObject nor the string constructor reads or writes it.
     */
    private boolean late;
    private Map<String, Object> customProperties;
    /**
     * Extra top-level objects keyed by name. serverPayload adds them after "v" and "et", so a
     * payload keyed "v" or "et" would replace that entry.
     */
    private final Map<String, Object> additionalPayloads = new HashMap<>();

    //Properties have a maximum of 10 values
    private static final int MAX_PROPERTY_COUNT = 10;

    private EmbEvent(EmbEventType type, String name, String storyId, Map properties) {
        this.storyId = storyId;
        this.name = name;
        this.type = type;
        this.late = false;
        this.screenshotTaken = false;
        // Wall-clock milliseconds at construction, later used as the end point in
        // updateWithStartTime.
        this.timestamp = Calendar.getInstance().getTimeInMillis();
        // State is fixed at construction: "inactive" while the app is in the background, "active"
        // otherwise.
        this.appState = EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        //noinspection unchecked
        this.customProperties = properties != null ? getPropertiesMap(properties) : new HashMap<String, Object>();
    }

    /*
        Restores an event from its serialized JSON payload
     */
    EmbEvent(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            EmbLogger.logWarning("Failed to initialize EmbEvent from JSON string.");
            json = new JSONObject();
        }
        // Event fields live under "et". Other top-level objects are extra payloads. Without "et"
        // every field takes its default, and a missing "t" gives a null type.
        JSONObject eventBodyPayload = json.optJSONObject("et");
        if (eventBodyPayload == null) {
            eventBodyPayload = new JSONObject();
        }

        // The "" default keeps null out of eventTypeForString, whose string switch would throw on
        // null.
        this.type = eventTypeForString(eventBodyPayload.optString("t", ""));
        this.name = eventBodyPayload.optString("n", null);
        // isNull is true for a missing key as well as an explicit null, so either case falls back
        // to the current time.
        this.timestamp = eventBodyPayload.isNull("ts") ? Calendar.getInstance().getTimeInMillis() : eventBodyPayload.optLong("ts");
        // Defaults to 0 rather than null, so a restored event always writes "du" again.
        this.duration = eventBodyPayload.optLong("du", 0);
        this.appState = eventBodyPayload.optString("st", EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active");
        // Left null when absent, so toJsonObject again omits "th".
        this.lateThreshold = eventBodyPayload.isNull("th") ? null : eventBodyPayload.optLong("th");
        this.screenshotTaken = eventBodyPayload.optBoolean("sc");
        // Mirrors the key choice in toJsonObject, so a round trip keeps the story id.
        if (this.type == EmbEventType.EmbEventTypeErrorLog || this.type == EmbEventType.EmbEventTypeInfoLog) {
            this.storyId = eventBodyPayload.optString("li", null);
        } else {
            this.storyId = eventBodyPayload.optString("id", null);
        }
        this.sessionId = eventBodyPayload.optString("si", null);

        // Restored properties are copied as they are, without the type check or the ten-entry cap
        // applied to new events.
        JSONObject customPropertiesJsonObject = eventBodyPayload.optJSONObject("pr");
        this.customProperties = new HashMap<>();
        if (customPropertiesJsonObject != null) {
            Iterator<String> iter = customPropertiesJsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                this.customProperties.put(key, customPropertiesJsonObject.opt(key));
            }
        }

        // Every other top-level value that is a JSON object becomes an extra payload; values that
        // are not JSON objects make optJSONObject return null and are skipped.
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            JSONObject additionalPayload = json.optJSONObject(key);
            if (additionalPayload != null && !key.equals("et")) {
                this.additionalPayloads.put(key, additionalPayload);
            }
        }
    }

    EmbEvent(EmbEventType type, String name) {
        // Gives the event a new story id built from a random UUID through EmbUuid.getEmbUuid.
        this(type, name, EmbUuid.getEmbUuid(UUID.randomUUID().toString()), null);
    }

    EmbEvent(EmbEventType type, String name, Map properties) {
        this(type, name, EmbUuid.getEmbUuid(UUID.randomUUID().toString()), properties);
    }

    EmbEvent(EmbEventType type, String name, String storyId) {
        this(type, name, storyId, null);
    }

    // Properties are Map<String, Object> where:
    //  String is the key
    //  Object is the value, either String, Long, Integer, Float, Double or Boolean
    private Map<String, Object> getPropertiesMap(Map<String, Object> properties) {
        // Null keys and disallowed values are logged and skipped without using a slot. When more
        // than ten valid entries arrive, the input map's iteration order decides which ten are
        // kept.
        Map<String, Object> resultMap = new HashMap<>();
        for (String key : properties.keySet()) {
            if (key != null) {
                if (isInstanceTypeAllowed(properties.get(key))) {
                    if (!addProperty(key, properties.get(key), resultMap)) {
                        EmbLogger.logError(String.format("Event config must have at most %d values. Object %s with key %s " +
                                        "won't be added.", MAX_PROPERTY_COUNT, key, properties.get(key)));
                    }
                }
            } else {
                EmbLogger.logError("Property key must not be null");
            }
        }
        return resultMap;
    }

    private boolean isInstanceTypeAllowed(Object value) {
        // Null counts as disallowed, and so does any other type, e.g. a Short or a nested Map,
        // each with a logged error.
        if (value == null || !(value instanceof String || value instanceof Long || value instanceof Integer
                || value instanceof Float || value instanceof Double || value instanceof Boolean)) {
            EmbLogger.logError("Property value must be either String, Long, Integer, Float, Double or Boolean.");
            return false;
        }
        return true;
    }

    private boolean addProperty(final String key, final Object value, final Map<String, Object> resultMap) {
        // Refuses an empty key, a null value, or a map already holding ten entries; the caller
        // logs the count message for any refusal.
        if (!TextUtils.isEmpty(key) && (value != null) && (resultMap.size() < MAX_PROPERTY_COUNT)) {
            resultMap.put(key, value);
            return true;
        }
        return false;
    }

    void updateWithStartTime(Long startTime) {
        if (this.timestamp == null) {
            EmbLogger.logWarning("can't set duration for event without timestamp");
        } else {
            // Duration is the gap from startTime to this event's timestamp: timestamp 5000 with
            // startTime 3200 gives 1800.
            this.duration = this.timestamp - startTime;
        }
    }

    void addPayload(JSONObject payload, String bodyKey) {
        // A second payload with the same key replaces the first.
        if (payload != null && bodyKey != null) {
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbLogger.logWarning("can't add additional event payload with a null key or body");
        }
    }

    private JSONObject toJsonObject() {
        // Null fields are left out, while "si" and "sc" are always written; any JSONException
        // makes the whole body null.
        JSONObject jsonObject = new JSONObject();

        try {
            String eventTypeString = stringForEventType(this.type);
            if (eventTypeString != null) {
                jsonObject.put("t", eventTypeString);
            }
            jsonObject.put("si", sessionIdPayload());
            jsonObject.put("sc", this.screenshotTaken);
            if (this.storyId != null) {
                if (this.type == EmbEventType.EmbEventTypeErrorLog || this.type == EmbEventType.EmbEventTypeInfoLog) {
                    jsonObject.put("li", this.storyId);
                } else {
                    jsonObject.put("id", this.storyId);
                }
            }
            if (this.name != null) {
                jsonObject.put("n", this.name);
            }
            if (this.timestamp != null) {
                jsonObject.put("ts", this.timestamp);
            }
            if (this.duration != null) {
                jsonObject.put("du", this.duration);
            }
            if (this.appState != null) {
                jsonObject.put("st", this.appState);
            }
            if (this.lateThreshold != null) {
                jsonObject.put("th", this.lateThreshold);
            }
            if (this.customProperties != null) {
                // Wraps the property map in a new JSONObject under "pr".
                jsonObject.put("pr", new JSONObject(customProperties));
            }
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    JSONObject serverPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Format version first, then the event body under "et", then each extra payload at the
            // top level.
            jsonObject.put("v", EmbApiConstants.EmbMessageFormatVersion);
            jsonObject.put("et", this.toJsonObject());
            for (String key : additionalPayloads.keySet()) {
                jsonObject.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            jsonObject = null;
        }

        return jsonObject;
    }

    private String sessionIdPayload() {
        // The list holds at most one id, so the join yields that id or an empty string, and "si"
        // is never missing from the body.
        List<String> sessionIds = new ArrayList<>();
        if (!TextUtils.isEmpty(this.sessionId)) {
            sessionIds.add(this.sessionId);
        }

        return TextUtils.join(",", sessionIds);
    }

    String getTypeAbbreviation() {
        // Short codes, e.g. "il" for info logs; null when the type is null.
        String stringType;
        if (type == null) {
            return null;
        }

        switch (type) {
            case EmbEventTypeStart:
                stringType = "s";
                break;
            case EmbEventTypeLate:
                stringType = "l";
                break;
            case EmbEventTypeEnd:
                stringType = "e";
                break;
            case EmbEventTypeInterrupt:
                stringType = "i";
                break;
            case EmbEventTypeCrash:
                stringType = "c";
                break;
            case EmbEventTypeInfoLog:
                stringType = "il";
                break;
            case EmbEventTypeErrorLog:
                stringType = "el";
                break;
            default:
                stringType = null;
                break;
        }

        return stringType;
    }

    /**
     * Full names written as "t"; eventTypeForString maps them back.
     */
    private String stringForEventType(EmbEventType type) {
        String stringType;
        if (type == null) {
            return null;
        }

        switch (type) {
            case EmbEventTypeStart:
                stringType = "start";
                break;
            case EmbEventTypeLate:
                stringType = "late";
                break;
            case EmbEventTypeEnd:
                stringType = "end";
                break;
            case EmbEventTypeInterrupt:
                stringType = "interrupt";
                break;
            case EmbEventTypeCrash:
                stringType = "crash";
                break;
            case EmbEventTypeInfoLog:
                stringType = "info";
                break;
            case EmbEventTypeErrorLog:
                stringType = "error";
                break;
            default:
                stringType = null;
                break;
        }

        return stringType;
    }

    /**
     * Inverse of stringForEventType: any unknown string, including "", gives null. It must not
     * receive null, because a string switch on null throws.
     */
    private EmbEventType eventTypeForString(String stringName) {
        EmbEventType eventType;
        switch (stringName) {
            case "start":
                eventType = EmbEventType.EmbEventTypeStart;
                break;
            case "late":
                eventType = EmbEventType.EmbEventTypeLate;
                break;
            case "interrupt":
                eventType = EmbEventType.EmbEventTypeInterrupt;
                break;
            case "crash":
                eventType = EmbEventType.EmbEventTypeCrash;
                break;
            case "end":
                eventType = EmbEventType.EmbEventTypeEnd;
                break;
            case "info":
                eventType = EmbEventType.EmbEventTypeInfoLog;
                break;
            case "error":
                eventType = EmbEventType.EmbEventTypeErrorLog;
                break;
            default:
                eventType = null;
                break;

        }

        return eventType;
    }

    void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    String getStoryId() {
        return this.storyId;
    }

    /**
     * Sent as "si" through sessionIdPayload; a null or empty id gives an empty "si".
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    EmbEventType getType() {
        return this.type;
    }

    Long getTimestamp() {
        return this.timestamp;
    }

    boolean isLate() {
        return this.late;
    }

    void setLate(boolean late) {
        this.late = late;
    }

    /**
     * Written as "th" only when non-null.
     */
    void setLateThreshold(Long lateThreshold) {
        this.lateThreshold = lateThreshold;
    }

    /**
     * Written as "sc" on every serialization.
     */
    void setScreenshotTaken(boolean screenshotTaken) {
        this.screenshotTaken = screenshotTaken;
    }
}
