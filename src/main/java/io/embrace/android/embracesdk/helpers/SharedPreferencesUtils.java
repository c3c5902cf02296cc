/*
 * Wraps Android SharedPreferences for one private preference file of the SDK, with typed getters
 * and setters that accept a null context. Each call looks up the file again from the given
 * context. Writes use apply, so they are visible to later reads in this process at once and reach
 * disk without blocking the caller. String sets are copied on the way in and on the way out.
 */
package io.embrace.android.embracesdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the SDK's SharedPreferences. Without a context (before Embrace.start has one)
 * reads give the default and writes are dropped.
 */
public final class SharedPreferencesUtils {

    /**
     * Every SDK key lives in this one file. MODE_PRIVATE limits it to this app.
     */
    private static final String EmbPreferencesName = "io.embrace.android.embracesdk.preferences";

    private SharedPreferencesUtils() {
    }

    private static SharedPreferences getPreferences(Context context) {
        // A null context gives null here, and every method below turns that into its default or a
        // skipped write.
        return context == null ? null : context.getSharedPreferences(EmbPreferencesName, Context.MODE_PRIVATE);
    }

    public static String getStringPreference(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? null : preferences.getString(key, null);
    }

    public static void setStringPreference(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            preferences.edit().putString(key, value).apply();
        }
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    public static void setLongPreference(Context context, String key, long value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            preferences.edit().putLong(key, value).apply();
        }
    }

    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = getPreferences(context);
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * Gives a copy that the caller may change, or null when nothing is stored.
     */
    public static Set<String> getStringSetPreference(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> value = preferences == null ? null : preferences.getStringSet(key, null);
        // The platform's returned set must not be changed, hence the HashSet copy.
        return value == null ? null : new HashSet<>(value);
    }

    public static void setStringSetPreference(Context context, String key, Set<String> value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            // Copying before storing keeps later changes to the caller's set from reaching the
            // stored set. A null set clears the key.
            preferences.edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
        }
    }
}
