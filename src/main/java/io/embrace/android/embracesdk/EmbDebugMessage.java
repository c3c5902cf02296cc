/*
 * A debug message with a severity, a stack of exceptions and extra key-value info, convertible to
 * and from the server's JSON payload. The four-argument constructor builds a new message stamped
 * with the current time. The string constructor rebuilds a message from such a payload: it reads
 * the fields of the "db" object back and keeps every other top-level JSON object as an additional
 * payload. getServerPayload attaches user, device and app objects under "u", "d" and "a", then
 * writes "db", the format version "v" and all additional payloads. Two private switches convert
 * severities to and from their lowercase names.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbApiConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class EmbDebugMessage implements Timestamped, Serializable {

    // each type is sent to the server as its lowercase name
    enum EmbDebugMessageType {
        DEBUG, ERROR, WARNING, INFO
    }

    private long timestamp;
    private String message;
    private EmbDebugMessageType embDebugMessageType;
    private Stack<EmbException> exceptionStack;
    private Map<String, Object> additionalInfo;
    /**
     * Used as initialised by the four-argument constructor; the JSON constructor replaces it with
     * a fresh map.
     */
    private Map<String, JSONObject> additionalPayloads = new HashMap<>();

    EmbDebugMessage(EmbDebugMessageType embDebugMessageType, String message, Stack<EmbException> exceptionStack, Map<String, Object> additionalInfo) {
        this.timestamp = System.currentTimeMillis();
        this.message = message;
        this.embDebugMessageType = embDebugMessageType;
        this.exceptionStack = exceptionStack;
        this.additionalInfo = additionalInfo;
    }

    EmbDebugMessage(String jsonStr) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            EmbLogger.logWarning("Failed to initialize EmbDebugMessage from JSON string.");
            // An unparsable string is treated as an empty object, so the message gets the current
            // time, an empty text and a null severity.
            json = new JSONObject();
        }
        JSONObject infoJsonObject = json.optJSONObject("db");
        if (infoJsonObject == null) {
            infoJsonObject = new JSONObject();
        }
        this.timestamp = infoJsonObject.optLong("ts", System.currentTimeMillis());
        this.message = infoJsonObject.optString("m");
        // optString returns "" for a missing key, and "" falls to the default case, so a missing
        // "sv" gives a null severity.
        this.embDebugMessageType = getDebugMessageTypeForString(infoJsonObject.optString("sv"));

        this.exceptionStack = new Stack<>();
        JSONArray exceptionArray = infoJsonObject.optJSONArray("ex");
        if (exceptionArray != null) {
            for (int i = 0; i < exceptionArray.length(); i++) {
                // Each array element is read with optString and passed to the EmbException string
                // constructor.
                this.exceptionStack.add(new EmbException(exceptionArray.optString(i)));
            }
        }

        this.additionalInfo = new HashMap<>();
        JSONObject additionalInfoJson = infoJsonObject.optJSONObject("v");
        if (additionalInfoJson != null) {
            for (Iterator<String> iter = additionalInfoJson.keys(); iter.hasNext(); ) {
                String key = iter.next();
                this.additionalInfo.put(key, additionalInfoJson.opt(key));
            }
        }

        this.additionalPayloads = new HashMap<>();

        // Only top-level values that are JSON objects are kept. "v" holds a number, so it is
        // skipped, while saved "u", "d" and "a" objects return as payloads and are overwritten by
        // the next getServerPayload call.
        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
            String key = iter.next();
            JSONObject payload = json.optJSONObject(key);
            if (payload != null && !key.equals("db")) {
                this.additionalPayloads.put(key, payload);
            }
        }
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

    synchronized void addPayload(JSONObject json, String name) {
        // A null body or name is only logged, so any payload already stored under that name stays.
        if (json != null && name != null) {
            this.additionalPayloads.put(name, json);
        } else {
            EmbLogger.logWarning("can't add additional debug payload with a null key or body");
        }
    }

    JSONObject getServerPayload() {
        JSONObject messageJson = new JSONObject();
        // This changes additionalPayloads, so each call replaces the user, device and app objects
        // with current ones.
        addPayload(EmbUser.getInstance().toJsonObject(), "u");
        addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
        addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");

        try {
            JSONObject infoJsonObject = new JSONObject();
            infoJsonObject.put("m", this.message);
            infoJsonObject.put("ts", this.timestamp);
            // A null severity makes the value null, and JSONObject.put with a null value removes
            // the key, so "sv" is omitted.
            infoJsonObject.put("sv", this.getStringForDebugMessageType(embDebugMessageType));

            JSONArray jsonExceptionArray = new JSONArray();
            if (exceptionStack != null) {
                Iterator<EmbException> embExceptionIterator = this.exceptionStack.iterator();
                while (embExceptionIterator.hasNext()) {
                    jsonExceptionArray.put(embExceptionIterator.next().toJson());
                }
            }
            infoJsonObject.put("ex", jsonExceptionArray);

            if (additionalInfo != null) {
                // JSONObject wraps the map's values, so nested maps and collections become JSON
                // too.
                JSONObject infoValues = new JSONObject(additionalInfo);
                infoJsonObject.put("v", infoValues);
            }

            messageJson.put("db", infoJsonObject);
            messageJson.put("v", EmbApiConstants.EmbMessageFormatVersion);
            // These are put last, so a payload named "db" or "v" replaces the entry written above.
            for (String key : additionalPayloads.keySet()) {
                messageJson.put(key, additionalPayloads.get(key));
            }
        } catch (JSONException e) {
            // Any JSON error makes the whole payload null rather than partly filled.
            messageJson = null;
        }

        return messageJson;
    }

    private String getStringForDebugMessageType(EmbDebugMessageType embDebugMessageType) {
        String val = null;
        if (embDebugMessageType == null) {
            return val;
        }

        switch (embDebugMessageType) {
            case DEBUG:
                val = "debug";
                break;
            case WARNING:
                val = "warning";
                break;
            case INFO:
                val = "info";
                break;
            case ERROR:
                val = "error";
                break;
            default:
                break;
        }
        return val;
    }

    private EmbDebugMessageType getDebugMessageTypeForString(String debugMessageTypeStr) {
        EmbDebugMessageType type;

        // The names must match exactly and in lowercase; any other string, including "", gives
        // null.
        switch (debugMessageTypeStr) {
            case "debug":
                type = EmbDebugMessageType.DEBUG;
                break;
            case "warning":
                type = EmbDebugMessageType.WARNING;
                break;
            case "info":
                type = EmbDebugMessageType.INFO;
                break;
            case "error":
                type = EmbDebugMessageType.ERROR;
                break;
            default:
                type = null;
                break;
        }
        return type;
    }
}
