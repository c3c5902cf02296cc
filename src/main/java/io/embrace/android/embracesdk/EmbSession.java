/*
 * Models one app session: its id, start and end times, sequence number, app state, battery level,
 * flags, the ids of stories and logs recorded during it, cached data blobs and extra payloads
 * keyed by body name. A session is either created fresh from a session number or rebuilt from a
 * string written by toJson, and both directions share the same short keys ("id", "st", "et", "sn",
 * "ls", "ba" and so on), so renaming a key on one side breaks the round trip. toServerPayloadJson
 * builds the core object that both toJson (local storage) and serverPayload (upload) build on. The
 * list and payload mutators and the serializers are synchronized on the instance.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbApiConstants;
import io.embrace.android.embracesdk.helpers.EmbUuid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbSession {

    private final static String KEY_CACHED_APP_DATA = "cached_app_data";
    private final static String KEY_CACHED_DEVICE_DATA = "cached_device_data";
    private final static String KEY_CACHED_PERFORMANCE_DATA = "cached_performance_data";
    private final static String KEY_CACHED_BREADCRUMB_DATA = "cached_breadcrumb_data";
    private final static String KEY_CACHED_USER_DATA = "cached_user_data";
    private final static String KEY_ADDITIONAL_PAYLOADS = "additional_payloads";

    /**
     * "st" is both the start-time key and the message type of startMessagePayload, while "en" is
     * the type written into every toServerPayloadJson object.
     */
    private final static String EMB_SESSION_TYPE_START = "st";
    private final static String EMB_SESSION_TYPE_END = "en";

    private String sessionId;
    private Date startTime;
    private Date endTime;
    private Integer number;
    private List<String> storyIds;
    private List<String> infoLogIds;
    private List<String> errorLogIds;
    private Map<String, JSONObject> additionalPayloads;
    /**
     * receivedTermination and coldStart change only through their setters and are persisted under
     * "tr" and "cs".
     */
    private boolean receivedTermination;
    private boolean coldStart;
    private JSONObject cachedAppData;
    private JSONObject cachedDeviceData;
    private JSONObject cachedPerformanceData;
    private JSONObject cachedBreadcrumbData;
    private JSONObject cachedUserData;
    private Date lastHeartbeatTime;
    private String lastApplicationState;
    /**
     * Captured once, when the session is constructed, and written under "ba".
     */
    private float startingBatteryLevel;
    /**
     * Becomes true only in endSession, and only on the call that first sets endTime.
     */
    private boolean endedCleanly;
    /**
     * Assigned only in the JSON constructor, from "tt", and written back unchanged by
     * toServerPayloadJson.
     */
    private Date terminationTime;

    /**
     * endTime, lastHeartbeatTime, terminationTime and every cached blob stay null until set
     * elsewhere, so serializers omit them; the id is a random UUID passed through EmbUuid.
     */
    EmbSession(Integer sessionNumber) {
        this.sessionId = EmbUuid.getEmbUuid(UUID.randomUUID().toString());
        this.startTime = Calendar.getInstance().getTime();
        this.number = sessionNumber;
        this.storyIds = new ArrayList<>();
        this.lastApplicationState = EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
        this.startingBatteryLevel = EmbPowerManager.getManager().getBatteryLevel();
        this.additionalPayloads = new HashMap<>();
        this.infoLogIds = new ArrayList<>();
        this.errorLogIds = new ArrayList<>();
    }

    /**
     * A malformed string is logged and replaced by an empty object, so every field falls back to
     * its default: for example "not json" yields a new random id, a start time of now, number 0
     * and all flags false.
     */
    EmbSession(String jsonString) {
        JSONObject serializedSession;
        try {
            serializedSession = new JSONObject(jsonString);
        } catch (JSONException e) {
            EmbLogger.logWarning("Failed to initialize EmbSession from JSON string.");
            serializedSession = new JSONObject();
        }

        this.sessionId = serializedSession.optString("id", EmbUuid.getEmbUuid(UUID.randomUUID().toString()));
        this.startTime = new Date(serializedSession.optLong(EMB_SESSION_TYPE_START, Calendar.getInstance().getTime().getTime()));
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // endTime null and lets endSession end the session later.
        this.endTime = serializedSession.isNull("et") ? null : new Date(serializedSession.optLong("et"));
        this.number = serializedSession.optInt("sn", 0);
        this.receivedTermination = serializedSession.optBoolean("tr", false);
        this.coldStart = serializedSession.optBoolean("cs", false);
        this.cachedAppData = serializedSession.optJSONObject(KEY_CACHED_APP_DATA);
        this.cachedDeviceData = serializedSession.optJSONObject(KEY_CACHED_DEVICE_DATA);
        this.cachedPerformanceData = serializedSession.optJSONObject(KEY_CACHED_PERFORMANCE_DATA);
        this.cachedBreadcrumbData = serializedSession.optJSONObject(KEY_CACHED_BREADCRUMB_DATA);
        this.cachedUserData = serializedSession.optJSONObject(KEY_CACHED_USER_DATA);
        this.endedCleanly = serializedSession.optBoolean("ce", false);
        this.startingBatteryLevel = (float) serializedSession.optDouble("ba", 0.0);
        this.lastHeartbeatTime = serializedSession.isNull("ht") ? null : new Date(serializedSession.optLong("ht"));
        this.terminationTime = serializedSession.isNull("tt") ? null : new Date(serializedSession.optLong("tt"));
        // The fallback state is read from the app's current background status, not from when the
        // session was stored.
        this.lastApplicationState = serializedSession.optString("ls", EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active");

        JSONArray storyIdArray = serializedSession.optJSONArray("ss");
        this.storyIds = parseJsonStringArray(storyIdArray);

        // Additional payloads are a JSON object with keys equal to the name of the body key in the payload
        // and values of the body content.
        this.additionalPayloads = new HashMap<>();
        // Entries whose value is not a JSON object are silently skipped rather than failing the
        // whole restore.
        JSONObject additionalPayloadJson = serializedSession.optJSONObject(KEY_ADDITIONAL_PAYLOADS);
        if (additionalPayloadJson != null) {
            Iterator<String> iter = additionalPayloadJson.keys();
            while (iter.hasNext()) {
                String nextKey = iter.next();
                JSONObject nextPayload = additionalPayloadJson.optJSONObject(nextKey);
                if (nextPayload != null) {
                    this.additionalPayloads.put(nextKey, nextPayload);
                }
            }
        }

        this.infoLogIds = parseJsonStringArray(serializedSession.optJSONArray("il"));
        this.errorLogIds = parseJsonStringArray(serializedSession.optJSONArray("el"));
    }

    /**
     * Only the first call stamps an end time; a session restored with "et" already present keeps
     * its stored endedCleanly value, even when that value is false.
     */
    void endSession() {
        if (endTime == null) {
            endTime = Calendar.getInstance().getTime();
            endedCleanly = true;
        }
    }

    /**
     * Refreshes the heartbeat time and the foreground/background state together.
     */
    void recordHeartbeat() {
        lastHeartbeatTime = Calendar.getInstance().getTime();
        lastApplicationState = EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
    }

    synchronized void recordStateChange() {
        lastApplicationState = EmbApplicationStateManager.getManager().isInBackground() ? "inactive" : "active";
    }

    synchronized void addStoryId(String storyId) {
        storyIds.add(storyId);
    }

    synchronized void addInfoLogId(String messageId) {
        infoLogIds.add(messageId);
    }

    synchronized void addErrorLogId(String messageId) {
        errorLogIds.add(messageId);
    }

    /**
     * A second payload with the same body key replaces the first; a null key or body is only
     * logged, never stored.
     */
    synchronized void addPayload(JSONObject payload, String bodyKey) {
        if (payload != null && bodyKey != null) {
            additionalPayloads.put(bodyKey, payload);
        } else {
            EmbLogger.logWarning("can't add additional event payload with a null key or body");
        }
    }

    /**
     * Absent (null) fields are left out rather than written as JSON null, and "t" is always "en",
     * even for a session that has not ended. Any JSONException discards the whole object and
     * returns null.
     */
    private synchronized JSONObject toServerPayloadJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (sessionId != null) {
                jsonObject.put("id", sessionId);
            }
            if (startTime != null) {
                jsonObject.put(EMB_SESSION_TYPE_START, startTime.getTime());
            }
            if (endTime != null) {
                jsonObject.put("et", endTime.getTime());
            }
            if (number != null) {
                jsonObject.put("sn", number);
            }
            if (lastHeartbeatTime != null) {
                jsonObject.put("ht", lastHeartbeatTime.getTime());
            }
            if (terminationTime != null) {
                jsonObject.put("tt", terminationTime.getTime());
            }

            jsonObject.put("ls", lastApplicationState);
            jsonObject.put("ba", startingBatteryLevel);
            jsonObject.put("ce", endedCleanly);
            jsonObject.put("tr", receivedTermination);
            jsonObject.put("cs", coldStart);
            // The id lists are copied into fresh arrays under "ss", "il" and "el", the same keys
            // parseJsonStringArray reads back.
            JSONArray storyIdsJsonArray = new JSONArray();
            for (String storyId : storyIds) {
                storyIdsJsonArray.put(storyId);
            }
            jsonObject.put("ss", storyIdsJsonArray);
            jsonObject.put("t", EMB_SESSION_TYPE_END);

            JSONArray infoLogIdsJsonArray = new JSONArray();
            for (String messageId : infoLogIds) {
                infoLogIdsJsonArray.put(messageId);
            }

            jsonObject.put("il", infoLogIdsJsonArray);

            JSONArray errorLogIdsJsonArray = new JSONArray();
            for (String messageId : errorLogIds) {
                errorLogIdsJsonArray.put(messageId);
            }
            jsonObject.put("el", errorLogIdsJsonArray);
        } catch (JSONException exception) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Produces the string the JSON constructor accepts, adding the cached blobs and additional
     * payloads on top of the server fields. It returns an empty string when the core object could
     * not be built, and returns no string when encoding the extras fails.
     */
    synchronized String toJson() {
        String rawJson = "";
        JSONObject jsonObject = toServerPayloadJson();

        if (jsonObject == null) {
            return rawJson;
        }

        try {
            // With org.json, putting a null value removes the key, so caches that were never set
            // are simply absent and read back as null.
            jsonObject.put(KEY_CACHED_APP_DATA, cachedAppData);
            jsonObject.put(KEY_CACHED_DEVICE_DATA, cachedDeviceData);
            jsonObject.put(KEY_CACHED_PERFORMANCE_DATA, cachedPerformanceData);
            jsonObject.put(KEY_CACHED_BREADCRUMB_DATA, cachedBreadcrumbData);
            jsonObject.put(KEY_CACHED_USER_DATA, cachedUserData);
            // Additional payloads are nested under one key here, unlike serverPayload, which
            // spreads them at the top level.
            jsonObject.put(KEY_ADDITIONAL_PAYLOADS, new JSONObject(
                additionalPayloads != null ? additionalPayloads : new HashMap<String, JSONObject>()
            ));
            rawJson = jsonObject.toString();
        } catch (JSONException e) {
            EmbLogger.logWarning("An exception was thrown while encoding additional values to JSON", e);
        }

        return rawJson;
    }

    /**
     * The upload body holds the format version under "v", the session object under "s", and each
     * additional payload under its own body key. If toServerPayloadJson returns null, the null put
     * leaves "s" out instead of failing.
     */
    synchronized JSONObject serverPayload() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("v", EmbApiConstants.EmbMessageFormatVersion);
            jsonObject.put("s", toServerPayloadJson());

            // Add all the additional payloads
            for (String key : additionalPayloads.keySet()) {
                jsonObject.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException exception) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * A lighter message sent at session start, holding only id, start time, number, cold-start
     * flag and type "st"; it has no end, heartbeat or id-list fields.
     */
    Map startMessagePayload() {
        Map<String, Object> map = new HashMap<>();
        if (sessionId != null) {
            map.put("id", sessionId);
        }
        if (startTime != null) {
            map.put(EMB_SESSION_TYPE_START, startTime.getTime());
        }
        if (number != null) {
            map.put("sn", number);
        }
        map.put("cs", coldStart);
        map.put("t", EMB_SESSION_TYPE_START);
        return map;
    }

    boolean getColdStart() {
        return coldStart;
    }

    void setColdStart(boolean coldStart) {
        this.coldStart = coldStart;
    }

    String getSessionId() {
        return sessionId;
    }

    Date getStartTime() {
        return startTime;
    }

    Date getEndTime() {
        return endTime;
    }

    void setReceivedTermination(boolean receivedTermination) {
        this.receivedTermination = receivedTermination;
    }

    /**
     * When nothing is cached, a new empty object is returned and not stored, so changes to it are
     * lost; callers must pass data back through the matching setter.
     */
    JSONObject getCachedAppData() {
        return cachedAppData != null ? cachedAppData : new JSONObject();
    }

    public JSONObject getCachedDeviceData() {
        return cachedDeviceData != null ? cachedDeviceData : new JSONObject();
    }

    JSONObject getCachedPerformanceData() {
        return cachedPerformanceData != null ? cachedPerformanceData : new JSONObject();
    }

    JSONObject getCachedBreadcrumbData() {
        return cachedBreadcrumbData != null ? cachedBreadcrumbData : new JSONObject();
    }

    public JSONObject getCachedUserData() {
        return cachedUserData != null ? cachedUserData : new JSONObject();
    }

    void setCachedAppData(JSONObject appData) {
        cachedAppData = appData;
    }

    public void setCachedDeviceData(JSONObject deviceData) {
        cachedDeviceData = deviceData;
    }

    void setCachedPerformanceData(JSONObject performanceData) {
        cachedPerformanceData = performanceData;
    }

    void setCachedBreadcrumbData(JSONObject breadcrumbData) {
        cachedBreadcrumbData = breadcrumbData;
    }

    void setCachedUserData(JSONObject userData) {
        cachedUserData = userData;
    }

    /**
     * A null array gives an empty list, and elements that are not strings are dropped: ["a", 5,
     * null, "b"] yields ["a", "b"], since a JSON null comes back from opt as JSONObject.NULL, not
     * as a String.
     */
    static List<String> parseJsonStringArray(JSONArray jsonArray) {
        List<String> stringList = new ArrayList<>();
        if (jsonArray == null) {
            return stringList;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            Object arrayObject = jsonArray.opt(i);

            if (arrayObject != null && arrayObject instanceof String) {
                stringList.add((String) arrayObject);
            }
        }

        return stringList;
    }
}
