/*
 * Immutable record of one breadcrumb, either a screen view or a touch gesture, that serialises to
 * compact JSON for the server. View breadcrumbs carry a screen name; gesture breadcrumbs carry an
 * element, a location stored as an "x,y" integer string and a gesture type. toJsonObject writes
 * only the fields that are present, and writes the location and type code only for gestures.
 */
package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbBreadcrumb {

    public enum EmbBreadcrumbType {
        EmbBreadcrumbTypeView, EmbBreadcrumbTypeTap, EmbBreadcrumbTypeDoubleTap, EmbBreadcrumbTypeLongPress
    }

    private final EmbBreadcrumbType type;
    private final Long timestamp;
    private final String screen;
    private final String location;
    private final String element;

    EmbBreadcrumb(String screen, long timestamp) {
        this(screen, null, null, timestamp, EmbBreadcrumbType.EmbBreadcrumbTypeView);
    }

    EmbBreadcrumb(Pair<Float, Float> location, String element, long timestamp, EmbBreadcrumbType type) {
        this(null, location, element, timestamp, type);
    }

    private EmbBreadcrumb(String screen, Pair<Float, Float> location, String element, long timestamp, EmbBreadcrumbType type) {
        this.type = type;
        this.screen = screen;
        this.element = element;
        this.timestamp = timestamp;
        // A null location becomes "0,0", so location is never null and view breadcrumbs also hold
        // "0,0".
        this.location = getStringForPoint(location);
    }

    @SuppressWarnings("Convert2streamapi")
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (timestamp != null) {
                json.put("ts", timestamp);
            }
            if (screen != null) {
                json.put("vn", screen);
            }
            if (element != null) {
                json.put("tt", element);
            }
            // Since location is always set, this type check is what keeps "tl" and "t" out of view
            // breadcrumbs.
            if (location != null && type != EmbBreadcrumbType.EmbBreadcrumbTypeView) {
                json.put("tl", location);
                if (getStringForTapType(type) != null) {
                    json.put("t", getStringForTapType(type));
                }
            }

        } catch (JSONException e) {
            // On a JSON error the method returns null, so callers must handle a null result.
            json = null;
        }

        return json;
    }

    Long getTimestamp() {
        return this.timestamp;
    }

    String getScreen() {
        return this.screen;
    }


    private String getStringForPoint(Pair<Float, Float> location) {
        // Casting truncates toward zero, so (12.7, 40.2) becomes "12,40"; Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%d,%d", (int) (location != null ? location.first : 0f), (int) (location != null ? location.second : 0f));
    }

    private String getStringForTapType(EmbBreadcrumbType type) {
        String val = null;

        switch (type) {
            case EmbBreadcrumbTypeTap:
                val = "s";
                break;
            case EmbBreadcrumbTypeDoubleTap:
                val = "d";
                break;
            case EmbBreadcrumbTypeLongPress:
                val = "l";
                break;
            // The view type maps to null, so no "t" key is written for it.
            default:
                break;
        }

        return val;
    }
}
