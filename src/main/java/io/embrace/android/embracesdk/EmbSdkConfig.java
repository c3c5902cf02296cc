/*
 * Reads the remote SDK configuration from JSON and keeps the threshold, offset, screenshot switch,
 * personas and per-event limits. It can write them back to JSON for the device cache, using the
 * same keys the constructor reads. isEnabled turns the device id into a 0 to 100 percent value and
 * checks it against the window set by offset and threshold.
 */
package io.embrace.android.embracesdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines the remote configuration params of the Embrace SDK.
 */
class EmbSdkConfig {

  // Constants
  private static final int EmbDefaultThreshold = 100; // 100 percent
  private static final int EmbDefaultOffset = 0; // in percent

  // Variables
  private int threshold;
  private int offset;
  private boolean screenshotsEnabled;
  private Set<String> appPersonas;
  private Map<String, Long> eventLimits;

  /**
   * The defaults are set first, so any field missing from the input keeps them. A JSONException,
   * such as a field of the wrong type, is rethrown as EmbraceSdkException, so no partly filled
   * config is returned.
   */
  EmbSdkConfig(JSONObject config) throws EmbraceSdkException{
    threshold = EmbDefaultThreshold;
    offset = EmbDefaultOffset;
    appPersonas = new HashSet<>();
    eventLimits = new HashMap<>();

    try {
      if (config.has("threshold")) {
        threshold = config.getInt("threshold");
      }
      if(config.has(("offset"))){
        offset = config.getInt("offset");
      }
      if(config.has("screenshots_enabled")){
        screenshotsEnabled = config.getBoolean("screenshots_enabled");
      } else {
        EmbLogger.logWarning("enable screenshot field not present in config");
        // Screenshots are on when the field is missing, not the boolean default of false.
        screenshotsEnabled = true;
      }
      if(config.has("personas")){
        JSONArray personas = config.getJSONArray("personas");
        for (int i=0; i<personas.length(); i++) {
          appPersonas.add(personas.getString(i));
        }
      }
      if(config.has("event_limits")) {
        JSONObject eventLimit = config.getJSONObject("event_limits");
        // Each key of event_limits maps to a long limit, and a value that is not a number aborts
        // the whole parse.
        Iterator<?> keys = eventLimit.keys();
        while(keys.hasNext() ) {
          String key = (String)keys.next();
          eventLimits.put(key, eventLimit.getLong(key));
        }
      }

      } catch (JSONException exception) {
      EmbLogger.logWarning("Unable to convert JSON to object");
      throw new EmbraceSdkException("Unable to convert JSON to object", exception);
    }
  }

  int getThreshold(){
    return threshold;
  }

  boolean isScreenshotsEnabled(){
    return screenshotsEnabled;
  }

  Set<String> getAppPersonas(){
    return appPersonas;
  }

  Map<String, Long> getEventLimits(){
    return eventLimits;
  }



  /**
   * Encodes the object so it can be saved in the device cache.
   *
   * @return String representation of the object.
   */
  String encodeObjectForSaving() throws EmbraceSdkException {
    JSONObject object = new JSONObject();
    try {
      object.put("threshold", threshold);
      object.put("offset", offset);
      object.put("screenshots_enabled", screenshotsEnabled);
      object.put("event_limits", new JSONObject(eventLimits));
      JSONArray personas = new JSONArray();
      for(String persona : appPersonas) {
        personas.put(persona);
      }
      object.put("personas", personas);
    } catch (JSONException exception) {
      EmbLogger.logWarning("Unable to convert object to JSON");
      throw new EmbraceSdkException("Unable to convert object to JSON", exception);
    }
    return object.toString();
  }

  boolean isEnabled(EmbSystemUtils utils) {
    String deviceId = utils.getDeviceId();
    if(deviceId == null || deviceId.length() < 2) {
      return false;
    }

    // The last two hex digits of the device id place the device within 0 - 100 percent
    String lastTwo = deviceId.substring(deviceId.length()-2);
    int value = Integer.valueOf(lastTwo, 16);
    // Example: a suffix of "80" gives 128, and 128 / 255 * 100 is about 50.2 percent. With offset
    // 0 and threshold 100 the window is 0 to 100 and the device is enabled, while threshold 50
    // sets the upper bound to 50 and disables it.
    float percent = ((float)value / 255f) * 100f;
    int lower = Math.max(0, offset);
    int upper = Math.min(offset+threshold, 100);
    // The bounds are clamped to 0 to 100, and an empty window, such as threshold 0, disables every
    // device.
    return (lower != upper) && lower <= percent && upper >= percent;
  }
}
