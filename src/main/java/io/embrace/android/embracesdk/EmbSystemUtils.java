/*
 * Holds the SDK's lasting device and user data behind one eager singleton: device id, user
 * identity fields, personas, a retry flag, the saved disabled flag, startup markers and version
 * history. Every getter and setter goes straight to SharedPreferencesUtils with the current
 * context, so values are shared by all threads and survive restarts. Only the device id is also
 * cached in memory. In each start recordStartupBegun must come before recordStartupCompleted for
 * sdkStartupFailedLastSession to hold. A second updateAppAndUserData call in the same run would
 * set the previous-version keys to the current versions.
 */
package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.helpers.EmbUuid;
import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;

import java.util.Calendar;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK's state on the device, kept in SharedPreferences so that it outlives the process. Each
 * call reads the context from Embrace.getContext(); before start() has one, reads give their
 * defaults and writes are dropped, without logging.
 */
class EmbSystemUtils {

    /**
     * The previous-version keys hold what the run before this one saw. The private last-version
     * keys hold this run's values, so that the next run can compare against them.
     */
    static final String EmbPreviousAppVersionKey = "io.embrace.prev_app_version";
    static final String EmbPreviousOsVersionKey = "io.embrace.prev_os_version";
    static final String EmbInstallDateKey = "io.embrace.install_date";
    private static final String EmbLastAppVersionKey = "io.embrace.last_app_version";
    private static final String EmbLastOsVersionKey = "io.embrace.last_os_version";
    private static final String EmbDeviceIdKey = "io.embrace.device_id";
    private static final String EmbUserIdentifierKey = "io.embrace.user_id";
    private static final String EmbUserEmailAddressKey = "io.embrace.user_email";
    static final String EmbUsernameKey = "io.embrace.username";
    private static final String EmbUserPayerKey = "io.embrace.user_payer";
    private static final String EmbUserPersonasKey = "io.embrace.user_personas";
    private static final String EmbCustomPersonasKey = "io.embrace.custom_personas";
    private static final String EmbUserMessageNeedsRetryKey = "io.embrace.user_message_retry";
    static final String EmbSdkDisabledKey = "io.embrace.sdk_disabled";
    static final String EmbStartupBegunKey = "io.embrace.startup_begun";
    static final String EmbStartupCompletedKey = "io.embrace.startup_completed";

    /**
     * The private constructor keeps this the only instance.
     */
    private static final EmbSystemUtils singleton = new EmbSystemUtils();

    /**
     * In-memory copy of the stored id. It is set by the first getDeviceId that finds or makes an
     * id, and after that it is never read from storage again.
     */
    private String deviceId;

    private EmbSystemUtils() {
    }

    static EmbSystemUtils getInstance() {
        return singleton;
    }

    /**
     * Made once per installation, then read back on every start.
     */
    synchronized String getDeviceId() {
        // Synchronized, so two threads on first use cannot each make and store a different id.
        if (deviceId == null) {
            deviceId = getString(EmbDeviceIdKey);
            // With no context yet, no id is made and null is returned. The field stays null, so a
            // call after start tries again.
            if (deviceId == null && Embrace.getContext() != null) {
                // Example: a 36-character random UUID with four dashes becomes a 32-character
                // upper-case hex string.
                deviceId = EmbUuid.getEmbUuid(UUID.randomUUID().toString());
                // It is stored at once, so every later process reads this id instead of making a
                // new one.
                setString(EmbDeviceIdKey, deviceId);
            }
        }
        return deviceId;
    }

    String userIdentifier() {
        return getString(EmbUserIdentifierKey);
    }

    void setUserIdentifier(String identifier) {
        setString(EmbUserIdentifierKey, identifier);
    }

    String userEmailAddress() {
        return getString(EmbUserEmailAddressKey);
    }

    void setUserEmailAddress(String emailAddress) {
        setString(EmbUserEmailAddressKey, emailAddress);
    }

    String getUsername() {
        return getString(EmbUsernameKey);
    }

    void setUsername(String username) {
        setString(EmbUsernameKey, username);
    }

    boolean isUserPayer() {
        // False when never set or when there is no context.
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbUserPayerKey, false);
    }

    void setUserPayer(boolean payer) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbUserPayerKey, payer);
    }

    Set<String> userPersonas() {
        // Null, not an empty set, when nothing is stored. The set is a copy, so changes to it are
        // only kept through setUserPersonas.
        return SharedPreferencesUtils.getStringSetPreference(Embrace.getContext(), EmbUserPersonasKey);
    }

    void setUserPersonas(Set<String> personas) {
        // Replaces the whole stored set. Passing null clears the entry.
        SharedPreferencesUtils.setStringSetPreference(Embrace.getContext(), EmbUserPersonasKey, personas);
    }

    Set<String> customPersonas() {
        // Works like userPersonas but under its own key, so the two sets never mix.
        return SharedPreferencesUtils.getStringSetPreference(Embrace.getContext(), EmbCustomPersonasKey);
    }

    void setCustomPersonas(Set<String> personas) {
        SharedPreferencesUtils.setStringSetPreference(Embrace.getContext(), EmbCustomPersonasKey, personas);
    }

    boolean userMessageNeedsRetry() {
        // Stays true across restarts until setUserMessageNeedsRetry(false) clears it.
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbUserMessageNeedsRetryKey, false);
    }

    void setUserMessageNeedsRetry(boolean needsRetry) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbUserMessageNeedsRetryKey, needsRetry);
    }

    /**
     * The disabled state of the last config, applied at the next start.
     */
    boolean sdkDisabledFromSavedConfig() {
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbSdkDisabledKey, false);
    }

    void setSdkDisabled(boolean disabled) {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbSdkDisabledKey, disabled);
    }

    void recordStartupBegun() {
        // Setting begun and clearing completed together means a start that dies before
        // recordStartupCompleted leaves begun true and completed false for the next run to find.
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbStartupBegunKey, true);
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbStartupCompletedKey, false);
    }

    void recordStartupCompleted() {
        SharedPreferencesUtils.setBooleanPreference(Embrace.getContext(), EmbStartupCompletedKey, true);
    }

    /**
     * True when the last start began and never completed, so this start runs in safe mode.
     */
    boolean sdkStartupFailedLastSession() {
        // Both flags default to false, so a fresh install with nothing stored reads as not failed.
        return SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbStartupBegunKey, false)
                && !SharedPreferencesUtils.getBooleanPreference(Embrace.getContext(), EmbStartupCompletedKey, false);
    }

    /**
     * Keeps, for the whole of this run, the app and OS versions of the run before it under the
     * previous-version keys, so that only the first run after an update reports it; the install
     * date is set on the first run.
     */
    void updateAppAndUserData() {
        // Example: the stored last version is A and version B is now running. Previous becomes A
        // and last becomes B. On the next run, still on B, previous becomes B as well.
        String appVersion = EmbDevice.getInstance().getAppVersion();
        String osVersion = EmbDevice.getInstance().getOperatingSystemVersion();

        String lastAppVersion = getString(EmbLastAppVersionKey);
        // On the first run no last value exists, so previous is set to the current version and no
        // update is seen.
        setString(EmbPreviousAppVersionKey, lastAppVersion != null ? lastAppVersion : appVersion);
        setString(EmbLastAppVersionKey, appVersion);

        String lastOsVersion = getString(EmbLastOsVersionKey);
        setString(EmbPreviousOsVersionKey, lastOsVersion != null ? lastOsVersion : osVersion);
        setString(EmbLastOsVersionKey, osVersion);

        // -1 means unset, so the install date is written once and then kept. Without a context the
        // read gives -1 and the write is dropped, so a later run tries again.
        if (SharedPreferencesUtils.getLongPreference(Embrace.getContext(), EmbInstallDateKey, -1) == -1) {
            SharedPreferencesUtils.setLongPreference(Embrace.getContext(), EmbInstallDateKey,
                    Calendar.getInstance().getTimeInMillis());
        }
    }

    boolean isFirstDay() {
        return EmbManager.getInstance().isFirstDay();
    }

    private String getString(String key) {
        // Null when the key is absent or there is no context.
        return SharedPreferencesUtils.getStringPreference(Embrace.getContext(), key);
    }

    private void setString(String key, String value) {
        SharedPreferencesUtils.setStringPreference(Embrace.getContext(), key, value);
    }
}
