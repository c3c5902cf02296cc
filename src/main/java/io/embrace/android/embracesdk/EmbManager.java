/*
 * Gates all event recording on three flags (disabled, safe mode, initialized), loads, applies and
 * caches the remote configuration, and tracks timed moments from start to end. Startup first
 * restores the cached config from the app files directory and then asks the server for a new one;
 * both paths go through updateConfig, which can disable or reactivate the data managers. Open
 * start events live in a map keyed by name plus optional identifier, their story ids are written
 * to a file after each change, and a one-thread scheduler sends a late event when no end arrives
 * within the threshold. Log, crash and moment events get payloads from addMetadataPayloadsToEvent
 * before going to EmbServer. Most mutating methods synchronize on the singleton, and the
 * late-timer callback takes the same lock.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbLogLevel;
import io.embrace.android.embracesdk.helpers.EmbUuid;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;
import io.embrace.android.embracesdk.helpers.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; fields below are guarded by the instance
 * lock in the synchronized methods.
 */
class EmbManager {

    /**
     * Application manifest meta-data key that getApiKeyFromManifest reads the API key from.
     */
    private static final String EmbApiKeyMetaData = "io.embrace.android.embracesdk.api.key";

    /**
     * Static, chosen once in the constructor: debug builds get the debug level, all others the
     * info level.
     */
    static EmbLogLevel logLevel;
    /**
     * Seeded from the persisted config flag; disableSdk sets it true and reactivateSdk false, and
     * while true shouldRecordEvents is false.
     */
    private boolean sdkDisabled;
    /**
     * Seeded from whether the previous session's startup was recorded as failed; moves together
     * with sdkDisabled in disableSdk and reactivateSdk.
     */
    private boolean sdkInSafeMode;
    /**
     * Set only at the end of the enabled branch of performStartup or by reactivateSdk; until then
     * every recording method returns early.
     */
    private boolean sdkInitialized;
    /**
     * Starts true and is then overwritten by each applied config, cached or fetched.
     */
    private boolean screenshotsEnabled;

    /**
     * Turns true on the first config that came from the server and is never reset.
     */
    private boolean configFetched;
    private EmbDevice device;
    private String apiKey;
    /**
     * Open start events keyed by internal key (name, or name#identifier); an entry lives from
     * startEvent until endEvent or a replacing start.
     */
    private Map<String, EmbEvent> events;
    /**
     * Story ids whose late event must not trigger a snapshot; filled only when startEvent is
     * called with shouldTakeScreenshot false.
     */
    private Set<String> disallowScreenshotStoryIds;
    /**
     * Story id to internal event key for each open moment; its keys become the crash event's story
     * id and the whole map is saved to file after each change.
     */
    private Map<String, Serializable> activeStories;
    /**
     * Pending late timers by internal event key, so endEvent, a replacing start or the timer
     * itself can cancel and drop them.
     */
    private Map<String, Future> eventLateTimers;
    /**
     * Late thresholds in milliseconds by plain event name, replaced wholesale by each applied
     * config; the "_default" entry covers names with no own entry.
     */
    private Map<String, Long> eventLateThresholds;
    /**
     * Throwables already handed to processAndSendCrash; a second report of the same one is
     * dropped.
     */
    private Set<Throwable> pendingThrowables;
    /**
     * One worker thread, so late timers fire one at a time and off the caller's thread.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    /**
     * Held weakly so this long-lived singleton does not keep a finished activity in memory.
     */
    private WeakReference<Activity> foregroundActivity;

    /**
     * Selects which of the shared collections addObjectWithKey and removeObjectWithKey touch.
     */
    private enum EmbManagerMapResource {
        EmbManagerMapResourceEvents,
        EmbManagerMapResourceActiveStories,
        EmbManagerMapResourceLateTimers,
        EmbManagerMapResourceScreenshots

    }

    private static final String TAG = "[Embrace]";
    final AppBuildConfig buildConfig;

    /**
     * Created eagerly when the class is first loaded, so the constructor's context lookups run at
     * that moment.
     */
    private static final EmbManager singleton = new EmbManager();
    static EmbManager getInstance() {
        return singleton;
    }

    /**
     * Embrace.getInstance() is touched before Embrace.getContext() is read; the context then feeds
     * AppBuildConfig and the log level choice.
     */
    private EmbManager() {
        Embrace.getInstance();
        Context context = Embrace.getContext();

        buildConfig = new AppBuildConfig(context);
        device = EmbDevice.getInstance();
        sdkDisabled = EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig();
        sdkInSafeMode = EmbSystemUtils.getInstance().sdkStartupFailedLastSession();
        screenshotsEnabled = true;

        if (buildConfig.isDebug()) {
            logLevel = EmbLogLevel.EmbLogLevelDebug;
        } else {
            logLevel = EmbLogLevel.EmbLogLevelInfo;
        }

        events = new HashMap<>();
        activeStories = new HashMap<>();
        disallowScreenshotStoryIds = new HashSet<>();
        eventLateThresholds = new HashMap<>();
        eventLateTimers = new HashMap<>();
        pendingThrowables = new HashSet<>();
    }

    /**
     * Re-reads the manifest on every call and overwrites apiKey, so a missing key leaves it null;
     * returns true only for a non-empty key.
     */
    synchronized boolean setupApiKey() {
        boolean hasApiKey = false;

        this.apiKey = getApiKeyFromManifest();

        if (!TextUtils.isEmpty(this.apiKey)) {
            Log.d(TAG, String.format("Embrace SDK started successfully with key %s", this.apiKey));
            hasApiKey = true;
        }

        return hasApiKey;
    }

    /**
     * Returns null when the package lookup fails, the meta-data bundle is absent or the key is
     * missing; a non-string value, such as a number, is turned into text with toString.
     */
    private String getApiKeyFromManifest() {
        String apiKey = null;

        try {
            ApplicationInfo ai = Embrace.getContext().getPackageManager()
                .getApplicationInfo(Embrace
                    .getContext()
                    .getPackageName(), PackageManager.GET_META_DATA);

            Object value = ai.metaData != null ? ai.metaData.get(EmbApiKeyMetaData) : null;

            if (value != null) {
                apiKey = value.toString();
            }

        } catch (PackageManager.NameNotFoundException e) {
            EmbLogger.logError("Unable to get api key", e);
        }

        return apiKey;
    }

    String getApiKey() {
        return apiKey;
    }

    /**
     * Order matters: startup is marked begun, the cached config is applied, and only then are the
     * flags tested to choose between a config fetch alone and the full start.
     */
    void performStartup() throws EmbraceSdkException {
        boolean inBackground = EmbApplicationStateManager.getManager().isInBackground();

        // The matching recordStartupCompleted is called at the end of the enabled branch and in
        // the config fetch's success callback.
        EmbSystemUtils.getInstance().recordStartupBegun();

        // Because restoreConfig goes through updateConfig, a cached config can already disable or
        // reactivate the SDK and change the flags tested on the next line; a malformed cache
        // throws here and stops startup.
        restoreConfig(); //we will restore the saved config whether the SDK is disabled or not

        if (sdkDisabled || sdkInSafeMode) {
            EmbLogger.logWarning("sdk disabled or in safe mode");
            // While disabled or in safe mode, a fresh config is requested only in the foreground;
            // that config is the only path back through reactivateSdk.
            if (!inBackground) {
                fetchConfig();
            }
        } else {
            // The reply is applied in the callback's onSuccess, which calls updateConfig and may
            // disable the SDK after the start below.
            fetchConfig();
            EmbLogger.logInfo("sdk enabled, starting");

            EmbSessionManager.manager.performStartup(inBackground);
            EmbSessionManager.manager.recordColdStart();
            EmbSessionManager.manager.enable();
            EmbSystemUtils.getInstance().updateAppAndUserData();

            EmbSystemUtils.getInstance().recordStartupCompleted();

            EmbExceptionHandler.enable();

            // Set only after the session, exception handler and user data are enabled, so events
            // logged before this point are dropped by shouldRecordEvents.
            sdkInitialized = true;
            EmbSessionManager.manager.scheduleAndSendSessionStart();
        }
    }

    /**
     * Accepts only info and error log types; any other type is logged as a warning and nothing is
     * sent. Payloads are attached before the send, and the session manager counts the log after
     * it.
     */
    synchronized void logMessage(String message, EmbEvent.EmbEventType eventType, boolean includeScreenshot, Map properties, List<String> stackTraces) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning(String.format("sdk is disabled, ignoring message %s", message));
            return;
        }

        EmbEvent logEvent = null;

        switch (eventType) {
            case EmbEventTypeInfoLog:
                logEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeInfoLog, message, properties);
                break;

            case EmbEventTypeErrorLog:
                logEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeErrorLog, message, properties);
                break;


            default:
                EmbLogger.logWarning("received log message of unknown type, ignoring");
                break;
        }

        if (logEvent != null) {
            boolean screenshot = false;
            if (includeScreenshot) {
                // A snapshot is attempted only when requested, and the flag stored on the event is
                // whatever the session manager reports.
                screenshot = EmbSessionManager
                    .manager
                    .triggerEventSnapshot(logEvent.getStoryId(), EmbSessionManager.EmbScreenshotReason.LOG);
            }
            logEvent.setScreenshotTaken(screenshot);

            logEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());

            // Each string becomes one element of the "tt" array under payload key "sk".
            addStackTrace(stackTraces, logEvent);

            addMetadataPayloadsToEvent(logEvent, null);

            EmbServer.getInstance().sendEvent(logEvent, null);

            if (eventType == EmbEvent.EmbEventType.EmbEventTypeInfoLog) {
                EmbSessionManager.manager.recordInfoLog(logEvent.getStoryId());
            } else if (eventType == EmbEvent.EmbEventType.EmbEventTypeErrorLog) {
                EmbSessionManager.manager.recordErrorLog(logEvent.getStoryId());
            }
        }
    }

    /**
     * Every user setter shares this guard: before startup finishes or while disabled, the update
     * is dropped with a warning, not queued.
     */
    synchronized void setUserIdentifier(String identifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user identifier update");
            return;
        }

        EmbUser.getInstance().updateInternalIdentifier(identifier, EmbSystemUtils.getInstance());
    }

    synchronized void setUserEmailAddress(String emailAddress) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user email address update");
            return;
        }

        EmbUser.getInstance().updateEmailAddress(emailAddress, EmbSystemUtils.getInstance());
    }

    synchronized void setUserIsPayer(boolean value) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user payer update");
            return;
        }

        EmbUser.getInstance().updatePayingUser(value, EmbSystemUtils.getInstance());
    }

    synchronized void setUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user persona update");
            return;
        }

        EmbUser.getInstance().setPersona(persona, EmbSystemUtils.getInstance());
    }

    synchronized void removeUserPersona(String persona) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring user persona update");
            return;
        }

        EmbUser.getInstance().removePersona(persona, EmbSystemUtils.getInstance());
    }

    synchronized void setUsername(String username) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logWarning("sdk is disabled, ignoring username update");
            return;
        }

        // Overlong names are cut, not rejected: with a limit of 10, "abcdefghijkl" is stored as
        // "abcdefghij"; null and short names pass unchanged.
        if (username != null && username.length() > EmbPrivateConstants.EmbUsernameMaximumAllowedLength) {
            EmbLogger.logWarning(String.format(Locale.getDefault(), "username %s is longer than maximum allowed length of %d; it will be truncated", username, EmbPrivateConstants.EmbUsernameMaximumAllowedLength));

            username = username.substring(0, EmbPrivateConstants.EmbUsernameMaximumAllowedLength);
            EmbUser.getInstance().updateUsername(username, EmbSystemUtils.getInstance());
        } else {
            EmbUser.getInstance().updateUsername(username, EmbSystemUtils.getInstance());
        }
    }

    /**
     * Fixed literal, not read from build metadata.
     */
    String getEmbraceVersionString() {
        return "2.0.3";
    }

    /**
     * True only when a previous version was saved and differs; with no saved value, as on a first
     * run, it is false.
     */
    boolean isAppUpdated() {
        String currentVersion = device.getAppVersion();

        String prevVersion = SharedPreferencesUtils
            .getStringPreference(Embrace.getContext(), EmbSystemUtils.EmbPreviousAppVersionKey);

        // currentVersion is dereferenced, so this relies on the device reporting a non-null app
        // version.
        return (prevVersion != null) && !currentVersion.equals(prevVersion);
    }

    /**
     * Same rule as isAppUpdated, applied to the operating system version.
     */
    boolean osUpdated() {
        String os = device.getOperatingSystemVersion();

        String prevVersion = SharedPreferencesUtils
            .getStringPreference(Embrace.getContext(), EmbSystemUtils.EmbPreviousOsVersionKey);

        return (prevVersion != null) && !os.equals(prevVersion);
    }

    /**
     * True when an install time is stored and at most one day has passed; a missing value reads as
     * -1 and gives false.
     */
    boolean isFirstDay() {
        long installDate = SharedPreferencesUtils
            .getLongPreference(Embrace.getContext(), EmbSystemUtils.EmbInstallDateKey, -1);

        // The seconds constant is scaled by 1000L so the product is a long in milliseconds and is
        // compared with the elapsed time; an install 1,000 ms ago passes.
        return (installDate != -1) && (Calendar
            .getInstance()
            .getTimeInMillis() - installDate <= EmbPrivateConstants.EmbOneDayTimeIntervalInSeconds * 1000L);
    }

    /**
     * All three must hold; any one of disabled, safe mode or not yet started blocks recording.
     */
    boolean shouldRecordEvents() {
        return !sdkDisabled && !sdkInSafeMode && sdkInitialized;
    }

    boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Stories are allowed by default; only ids placed in the set by startEvent are refused.
     */
    private boolean shouldTakeScreenshotForStory(String storyId) {
        return !disallowScreenshotStoryIds.contains(storyId);
    }

    /**
     * Persists the enabled state first, then compares the current flags with the config to pick a
     * transition. Personas and the cache write happen only for server configs, so a restored cache
     * is not written back.
     */
    private synchronized void updateConfig(EmbSdkConfig config, boolean fromServer) throws EmbraceSdkException {
        if (fromServer && !configFetched) {
            configFetched = true;
        }

        EmbSystemUtils systemUtils = EmbSystemUtils.getInstance();

        // This persisted flag is what the constructor and activateDataManagers read, so it must be
        // written before reactivateSdk runs below.
        systemUtils.setSdkDisabled(!config.isEnabled(systemUtils));

        eventLateThresholds = config.getEventLimits();

        screenshotsEnabled = config.isScreenshotsEnabled();

        if (fromServer) {
            EmbUser.getInstance().updateServerPersonas(config.getAppPersonas(), EmbSystemUtils.getInstance());
        }

        // A disabled or safe-mode SDK with an enabling config reactivates; a running SDK with a
        // disabling config is disabled; in every other case the flags stay as they are.
        if ((sdkDisabled || sdkInSafeMode) && config.isEnabled(systemUtils)) {
            reactivateSdk();
        } else if (!sdkDisabled && !sdkInSafeMode && !config.isEnabled(systemUtils)) {
            disableSdk();
        }

        if (fromServer) {
            cacheConfig(config);
        }
    }

    /**
     * Requests the config from the server; the reply is handled only inside the callback below.
     */
    private void fetchConfig() throws EmbraceSdkException {
        EmbServer
                .getInstance()
                .fetchConfigurationCompletion(new EmbraceApiCallback() {

                    @Override
                    public void onSuccess(String responseBody) throws EmbraceSdkException {
                        // Marks startup completed on every successful reply, also in the disabled
                        // or safe-mode branch of performStartup.
                        EmbSystemUtils.getInstance().recordStartupCompleted();

                        try {
                            JSONObject jobj = new JSONObject(responseBody);

                            EmbSdkConfig config = new EmbSdkConfig(jobj);

                            // updateConfig is synchronized, so applying the reply waits for any
                            // event call holding the lock.
                            updateConfig(config, true);
                        } catch (JSONException e) {
                            String errorMessage = "Failed to create the config object: %s";
                            EmbLogger.logError(errorMessage, e);
                            e.printStackTrace();
                            // Both failure branches log, print and rethrow as EmbraceSdkException
                            // to whoever invokes the callback.
                            throw new EmbraceSdkException(errorMessage, e);
                        } catch (Exception e) {
                            String errorMessage = "An exception was thrown while attempting to update the SDK config: %s";
                            EmbLogger.logError(errorMessage, e);
                            e.printStackTrace();
                            throw new EmbraceSdkException(errorMessage, e);
                        }
                    }

                    // HTTP errors and exceptions are only logged; the state from the cached config
                    // stays in force.
                    public void onError(String responseBody, int code) {
                        EmbLogger.logError(String.format("error fetching config: %s", responseBody));
                    }

                    public void onException(Exception exception) {
                        EmbLogger.logError(String.format("error fetching config: %s", exception.getLocalizedMessage()));
                    }
                });
    }

    /**
     * Reads the whole cache file into a buffer sized by its length and applies it as a non-server
     * config.
     */
    private synchronized void restoreConfig() throws EmbraceSdkException {

        // Same location as cacheConfig: the app files directory plus the last segment of the cache
        // path.
        File cachedConfig = new File(
                Embrace.getContext().getFilesDir(),
                EmbFileUtils.getPathForCache(EmbFileCache.EmbFileCacheConfig).getLastPathSegment());

        // A missing file reports length 0, and opening it throws FileNotFoundException, which
        // lands in the IOException branch below.
        int length = (int) cachedConfig.length();

        byte[] bytes = new byte[length];

        FileInputStream in = null;

        try {
            in = new FileInputStream(cachedConfig);
            in.read(bytes);

            String contents = new String(bytes);

            JSONObject jobj = new JSONObject(contents);

            if (jobj != null) {
                EmbSdkConfig config = new EmbSdkConfig(jobj);
                updateConfig(config, false);
            }
        } catch (IOException ioe) {
            // Absence of a cache is treated as normal, not as an error.
            EmbLogger.logInfo("no cached config data found in cache");
        } catch (JSONException e) {
            // Unlike a missing file, bad JSON is fatal: the exception escapes performStartup
            // before fetchConfig is reached.
            EmbLogger.logError("error creating config object", e);
            throw new EmbraceSdkException("error creating config object", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing output stream", e);
                throw new EmbraceSdkException("error closing output stream", e);
            }
        }
    }

    /**
     * Writes the server config as UTF-8; opening without append replaces any earlier cache in
     * full.
     */
    private synchronized void cacheConfig(EmbSdkConfig config) throws EmbraceSdkException {
        FileOutputStream out = null;

        File cachedConfig = new File(
                Embrace.getContext().getFilesDir(),
                EmbFileUtils.getPathForCache(EmbFileCache.EmbFileCacheConfig).getLastPathSegment());

        try {
            out = new FileOutputStream(cachedConfig);

            byte[] encodedConfig = config.encodeObjectForSaving().getBytes("UTF-8");

            out.write(encodedConfig);
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error openning file", e);
            throw new EmbraceSdkException("error openning file", e);
        } catch (IOException e) {
            EmbLogger.logError("error saving output stream", e);
            throw new EmbraceSdkException("error saving output stream", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                EmbLogger.logError("error closing output stream", e);
                throw new EmbraceSdkException("error closing output stream", e);
            }
        }
    }

    /**
     * Sets both flags so shouldRecordEvents turns false, then switches off every data manager;
     * sdkInitialized is left as it is.
     */
    void disableSdk() {
        EmbLogger.logWarning("disabling sdk");
        sdkDisabled = true;
        sdkInSafeMode = true;

        deactivateDataManagers();
    }

    /**
     * Clears both flags and marks the SDK initialized even if performStartup never took its
     * enabled branch, then sends a session start before turning the managers back on.
     */
    void reactivateSdk() {
        EmbLogger.logInfo("reactivating sdk");

        sdkDisabled = false;
        sdkInSafeMode = false;
        sdkInitialized = true;

        EmbSessionManager.manager.sendSessionStartAfterReactivating();

        activateDataManagers();
    }

    /**
     * Reads the persisted flag, not the field, so this refuses to start the managers while the
     * stored config says disabled.
     */
    void activateDataManagers() {
        boolean sdkDisabled = EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig();

        if (!sdkDisabled) {
            EmbSessionManager.manager.enable();
            EmbPowerManager.getManager().onSdkStatusChanged(true);
            EmbMemoryManager.getManager().onManagerStatusChanged(true);
            EmbProcessManager.getManager().onManagerStatusChanged(true);
            EmbNetworkManager.getManager().enable();
        } else {
            EmbLogger.logWarning("Sdk disabled in config, won't reactivate.");
        }
    }

    void deactivateDataManagers() {
        // The session manager is told whether the disable comes from the stored config.
        EmbSessionManager.manager.disable(EmbSystemUtils.getInstance().sdkDisabledFromSavedConfig());
        EmbPowerManager.getManager().onSdkStatusChanged(false);
        EmbMemoryManager.getManager().onManagerStatusChanged(false);
        EmbProcessManager.getManager().onManagerStatusChanged(false);
        EmbNetworkManager.getManager().disable();
    }

    /**
     * Registers an open moment, replaces any open one under the same key, persists the story map,
     * arms a late timer and sends the start event.
     */
    synchronized void startEvent(final String eventName, String eventIdentifier, boolean shouldTakeScreenshot, Map properties) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring start event %s", eventName));
            return;
        }

        // Any started moment turns the process manager on; endEvent turns it off again when the
        // last open story ends.
        EmbProcessManager.getManager().onManagerStatusChanged(true);

        // ("load", "42") gives "load#42"; ("load", null) or ("load", "") gives "load".
        final String eventId = getInternalEventKey(eventName, eventIdentifier);

        EmbEvent startEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeStart, eventId, properties);
        startEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());

        EmbEvent replacedEvent = events.put(eventId, startEvent);
        if (replacedEvent != null) {
            // A start under an open key replaces that moment: its story and its lateness timer go.
            activeStories.remove(replacedEvent.getStoryId());
            disallowScreenshotStoryIds.remove(replacedEvent.getStoryId());
            removeTimer(eventId);
        }
        // The story id keys the map and the internal key is the value, the reverse of the events
        // map.
        activeStories.put(startEvent.getStoryId(), eventId);

        if (!shouldTakeScreenshot) {
            disallowScreenshotStoryIds.add(startEvent.getStoryId());
        }

        // Rewritten after activeStories changes so the file mirrors the open stories.
        updateUnfinishedStoriesLog();

        // Looked up by the plain name, not the combined key, so all identifiers of one name share
        // a limit.
        final Long lateThresholdInMilliseconds = getLateThresholdForEventWithName(eventName);
        startEvent.setLateThreshold(lateThresholdInMilliseconds);

        // The runnable calls a synchronized method, so a timer that fires during another call
        // waits for the lock before checking the event.
        Future lateTimer = executorService.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    sendLateEventForIdentifier(eventId);
                } catch (EmbraceSdkException e) {
                    EmbLogger.logError(
                            String.format("Error sending late event with identifier %s with error", eventId),
                            e);
                }
            }
        }, lateThresholdInMilliseconds, TimeUnit.MILLISECONDS);

        // Stored under the same key as the event so removeTimer can find and cancel it.
        addObjectWithKey(lateTimer, eventId, EmbManagerMapResource.EmbManagerMapResourceLateTimers);

        addMetadataPayloadsToEvent(startEvent, null);

        EmbServer.getInstance().sendEvent(startEvent, null);

        EmbSessionManager.manager.recordNewStory(startEvent.getStoryId());
    }

    /**
     * Closes the open moment under the key: sends an end event with performance data, drops all
     * state for it and cancels its timer.
     */
    synchronized void endEvent(String eventName, String eventIdentifier) throws EmbraceSdkException {
        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring end event %s", eventName));
            return;
        }

        final String eventId = getInternalEventKey(eventName, eventIdentifier);

        EmbEvent startEvent = events.get(eventId);

        if (startEvent == null) {
            // An end with no open start is only logged; nothing is sent and no state changes.
            EmbLogger.logError(String.format("no start event found for end event with name: %s identifier: %s", eventName, eventIdentifier));
        } else {
            EmbEvent endEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeEnd, eventId, startEvent.getStoryId());
            endEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());

            // The end event carries the start's timestamp alongside its own.
            endEvent.updateWithStartTime(startEvent.getTimestamp());

            // The start is passed as parent so the performance payload covers the interval from
            // start to end.
            addMetadataPayloadsToEvent(endEvent, startEvent);

            EmbServer.getInstance().sendEvent(endEvent, null);

            // Cleanup runs after the send, so addMetadataPayloadsToEvent still sees the start
            // event while building the payload.
            events.remove(eventId);
            activeStories.remove(startEvent.getStoryId());
            disallowScreenshotStoryIds.remove(startEvent.getStoryId());

            updateUnfinishedStoriesLog();

            removeTimer(eventId);

            // Closing the last open moment turns the process manager off, matching the switch-on
            // in startEvent.
            if (activeStories.size() == 0) {
                EmbProcessManager.getManager().onManagerStatusChanged(false);
            }
        }
    }

    /**
     * Passes straight to the network manager; unlike the other recording methods, it has no
     * shouldRecordEvents guard.
     */
    synchronized void logNetworkCall(
            String url,
            String httpMethod,
            int statusCode,
            long startTime,
            long endTime,
            long bytesSent,
            long bytesReceived) throws InterruptedException {
        EmbNetworkManager.getManager().logNetworkCall(url, httpMethod, statusCode, startTime, endTime, bytesSent, bytesReceived);
    }

    /**
     * Saves the whole map on every call rather than the single change.
     */
    private synchronized void updateUnfinishedStoriesLog() throws EmbraceSdkException {
        EmbFileUtils.saveMapToFile(activeStories, EmbFileCache.EmbFileCacheActiveStories);
    }

    /**
     * Picks payloads by event type: start and log events get device, telephony and app info; end,
     * late and interrupt events get performance data; crash events get device and app info only.
     */
    private void addMetadataPayloadsToEvent(EmbEvent event, EmbEvent parentEvent) {

        switch (event.getType()) {
            case EmbEventTypeStart:
            case EmbEventTypeInfoLog:
            case EmbEventTypeErrorLog:
                event.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
                event.addPayload(EmbDevice.getInstance().getTelephonyInfo(), "tl");
                event.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
                break;

            case EmbEventTypeEnd:
            case EmbEventTypeLate:
            case EmbEventTypeInterrupt:
                addPerformanceMetadataToEvent(event, parentEvent);
                break;

            // Falls into default after its two payloads, so it gets no telephony info.
            case EmbEventTypeCrash:
                event.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");
                event.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
            default:
                break;
        }

        // The user payload is added for every type, including types that match no case.
        event.addPayload(EmbUser.getInstance().toJsonObject(), "u");
    }

    /**
     * Builds the "p" payload from battery, memory, charging, CPU and network data over the
     * interval from the start's timestamp to this event's; without a start or its timestamp it
     * only logs an error.
     */
    private void addPerformanceMetadataToEvent(EmbEvent event, EmbEvent startEvent) {
        if (startEvent != null && startEvent.getTimestamp() != null) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("bt", EmbPowerManager.getManager().getBatteryLevel());
                jobj.put("ds", EmbDevice.getInstance().getSystemMemoryAsJson());

                JSONArray jarr = new JSONArray();
                List<EmbMemorySample> memorySamples = EmbMemoryManager
                    .getManager()
                    .getMemorySamplesWithinInterval(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbMemorySample sample : memorySamples) {
                    jarr.put(sample.toJson());
                }

                jobj.put("me", jarr);

                jarr = new JSONArray();
                List<EmbSystemEvent> memoryWarnings = EmbMemoryManager
                    .getManager()
                    .getMemoryWarningsWithinInterval(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbSystemEvent memoryWarning : memoryWarnings) {
                    jarr.put(memoryWarning.toJson());
                }

                jobj.put("mw", jarr);

                jarr = new JSONArray();
                List<EmbInterval> chargingIntervals = EmbPowerManager
                    .getManager()
                    .getChargingIntervalsBetween(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbInterval interval : chargingIntervals) {
                    jarr.put(interval.getServerPayload());
                }

                jobj.put("bc", jarr);

                jarr = new JSONArray();
                List<EmbInterval> criticalCPUIntervals = EmbProcessManager
                    .getManager()
                    .getCriticalIntervalsBetweenWithDuration(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbInterval interval : criticalCPUIntervals) {
                    jarr.put(interval.getServerPayload());
                }
                jobj.put("cp", jarr);

                jarr = new JSONArray();
                List<EmbInterval> netInterfaceIntervals = EmbNetworkManager
                    .getManager()
                    .getReachabilityIntervalsBetween(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbInterval interval : netInterfaceIntervals) {
                    jarr.put(interval.getServerPayload());
                }
                jobj.put("ns", jarr);

                jarr = new JSONArray();
                List<EmbNetworkPerformance> requests = EmbNetworkManager
                    .getManager()
                    .getRequestsBetween(startEvent.getTimestamp(), event.getTimestamp());
                for (EmbNetworkPerformance request : requests) {
                    jarr.put(request.toJson());
                }
                jobj.put("nr", jarr);
            } catch (JSONException e) {
                jobj = null;
            }

            event.addPayload(jobj, "p");
        } else {
            EmbLogger.logError("can't calculate performance data without start event");
        }
    }

    /**
     * Wraps the given lines in a "tt" array under "sk"; a JSON failure leaves null as the payload.
     */
    private void addStackTrace(List<String> stackTraces, EmbEvent event) {
        JSONObject jobj = new JSONObject();
        JSONArray jarr = new JSONArray();

        for (String stackTrace : stackTraces) {
            jarr.put(stackTrace);
        }

        try {
            jobj.put("tt", jarr);
        } catch (JSONException e) {
            jobj = null;
        }

        event.addPayload(jobj, "sk");
    }

    /**
     * Joins name and identifier with "#"; with no identifier the key is the name alone.
     */
    private String getInternalEventKey(String eventName, String identifier) {
        String eventKey = eventName;

        if (!TextUtils.isEmpty(identifier)) {
            eventKey = String.format("%s%s%s", eventName, "#", identifier);
        }

        return eventKey;
    }

    /**
     * Resolves in order: exact name, then the "_default" entry, then the built-in constant. With
     * map {"load": 3000}, "load" gets 3000 and "save" gets the built-in value unless "_default" is
     * set; a null map or null name also gives the built-in value.
     */
    private Long getLateThresholdForEventWithName(String displayName) {
        Long limit = EmbPrivateConstants.EmbDefaultEventLateThresholdInMilliseconds;

        if (eventLateThresholds != null && displayName != null) {
            limit = eventLateThresholds.get(displayName);

            if (limit == null) {
                Long defaultLimit = eventLateThresholds.get("_default");
                if (defaultLimit != null) {
                    limit = defaultLimit;
                } else {
                    limit = EmbPrivateConstants.EmbDefaultEventLateThresholdInMilliseconds;
                }
            }
        }

        return limit;
    }

    /**
     * Runs on the executor thread when a timer fires, under the same lock as startEvent and
     * endEvent. It sends at most one late event per start. If the SDK has stopped recording, the
     * timer is dropped and nothing is sent.
     */
    private synchronized void sendLateEventForIdentifier(String eventIdentifier) throws EmbraceSdkException {
        if (eventIdentifier == null) {
            EmbLogger.logError("can't fire late message for event with null identifier");
            return;
        }

        if (!shouldRecordEvents()) {
            EmbLogger.logInfo(String.format("sdk is disabled, ignoring late event %s", eventIdentifier));
            removeTimer(eventIdentifier);
            return;
        }

        EmbEvent startEvent = events.get(eventIdentifier);
        // The event may already be ended or replaced, because timers are cancelled but may still
        // start running.
        if (startEvent == null) {
            EmbLogger.logError(String.format("can't fire late message for event %s: start event not found", eventIdentifier));
            return;
        }

        // A start already marked late only has its timer cleared; this keeps the late event to one
        // per start.
        if (startEvent.isLate()) {
            removeTimer(eventIdentifier);
            return;
        }

        EmbLogger.logInfo(
                String.format("event %s is late, sending late message", eventIdentifier));

        EmbEvent lateEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeLate, eventIdentifier, startEvent.getStoryId());
        lateEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());

        lateEvent.updateWithStartTime(startEvent.getTimestamp());

        addMetadataPayloadsToEvent(lateEvent, startEvent);

        boolean screenshot = false;
        // Stories started with shouldTakeScreenshot false skip the snapshot, and their late event
        // reports no screenshot.
        if (shouldTakeScreenshotForStory(startEvent.getStoryId())) {
            screenshot = EmbSessionManager.manager
                    .triggerEventSnapshot(lateEvent.getStoryId(), EmbSessionManager.EmbScreenshotReason.LATE);
            removeObjectWithKey(startEvent.getStoryId(), EmbManagerMapResource.EmbManagerMapResourceScreenshots);
        }

        lateEvent.setScreenshotTaken(screenshot);

        EmbServer.getInstance().sendEvent(lateEvent, null);

        // Marked only after the send, so the isLate check above blocks any later firing for this
        // start.
        startEvent.setLate(true);

        removeTimer(eventIdentifier);
    }

    /**
     * Removes one entry from the collection named by resource; a null key is only logged.
     */
    private synchronized void removeObjectWithKey(String key, EmbManagerMapResource resource) {
        if (key == null) {
            EmbLogger.logError("can't remove object with null key from shared dictinary");
        } else {
            switch (resource) {
                case EmbManagerMapResourceEvents:
                    events.remove(key);
                    break;

                case EmbManagerMapResourceActiveStories:
                    activeStories.remove(key);
                    break;

                case EmbManagerMapResourceLateTimers:
                    eventLateTimers.remove(key);
                    break;
                case EmbManagerMapResourceScreenshots:
                    disallowScreenshotStoryIds.remove(key);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Casts the object to the collection's element type, so a mismatched resource throws
     * ClassCastException; a null key is only logged.
     */
    private synchronized void addObjectWithKey(Object object, String key, EmbManagerMapResource resource) {
        if (key == null) {
            EmbLogger.logError("can't remove object with null key from shared dictinary");
        } else {
            switch (resource) {
                case EmbManagerMapResourceEvents:
                    events.put(key, (EmbEvent) object);
                    break;

                case EmbManagerMapResourceActiveStories:
                    activeStories.put(key, (String) object);
                    break;

                case EmbManagerMapResourceLateTimers:
                    eventLateTimers.put(key, (Future) object);
                    break;

                case EmbManagerMapResourceScreenshots:
                    disallowScreenshotStoryIds.add((String) object);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Cancels the pending timer with interruption and drops its entry; does nothing when no timer
     * is stored under the key.
     */
    private void removeTimer(String eventIdentifier) {
        Future timer = eventLateTimers.get(eventIdentifier);
        if (timer != null) {
            timer.cancel(true);
            removeObjectWithKey(eventIdentifier, EmbManagerMapResource.EmbManagerMapResourceLateTimers);
        }
    }

    /**
     * Fixed constant in milliseconds, not taken from the config.
     */
    int getProblematicRequestLatency() {
        return EmbPrivateConstants.EmbDefaultSlowRequestThresholdInMilliseconds;
    }

    /**
     * Saves the session before building the report; the same throwable seen again is ignored.
     */
    synchronized void processAndSendCrash(Throwable ex) throws EmbraceSdkException {
        if (pendingThrowables.contains(ex)) {
            //crash processing is in progress, ignore
            return;
        }

        pendingThrowables.add(ex);

        EmbSessionManager.manager.saveSessionAfterCrash();

        sendCrashReportWithData(ex);
    }

    /**
     * Not guarded by shouldRecordEvents, so a crash report is built and sent in any SDK state.
     */
    void sendCrashReportWithData(Throwable ex) throws EmbraceSdkException {
        EmbEvent crashEvent = new EmbEvent(EmbEvent.EmbEventType.EmbEventTypeCrash, "_crash_report");
        crashEvent.setSessionId(EmbSessionManager.manager.getCurrentSessionId());

        // The crash belongs to every open story: with open stories "s1" and "s2" the story id is
        // their comma-joined ids, in the map's iteration order.
        crashEvent.setStoryId(TextUtils.join(",", activeStories.keySet()));

        JSONObject crashPayload = getCrashEventPayload(ex);
        if (crashPayload != null) {
            crashEvent.addPayload(crashPayload, "cr");
        }

        addMetadataPayloadsToEvent(crashEvent, null);
        EmbServer.getInstance().sendEvent(crashEvent, null);
    }

    /**
     * Pushes the outer throwable first and each cause after it, so popping yields the innermost
     * cause first: A caused by B gives the stack A, B and pop order B, A.
     */
    Stack<EmbException> getCrashPayload(Throwable ex) {
        Stack<EmbException> payload = new Stack<>();
        Throwable nestedThrowable = ex;

        // walk the cause chain, stopping at a throwable that is its own cause
        while (nestedThrowable != null && !nestedThrowable.equals(nestedThrowable.getCause())) {
            EmbException exception = new EmbException();
            exception.setExceptionName(nestedThrowable.getClass().getName().trim());
            String msg = nestedThrowable.getMessage();
            // Only non-empty messages are trimmed; a null message stays null.
            if (!TextUtils.isEmpty(msg)) {
                msg = msg.trim();
            }
            exception.setExceptionMessage(msg);

            List<String> stackLines = new ArrayList<>();

            for (StackTraceElement line : nestedThrowable.getStackTrace()) {
                stackLines.add(line.toString().trim());
            }

            exception.setExceptionStackTrace(stackLines);
            payload.push(exception);

            nestedThrowable = nestedThrowable.getCause();
        }

        return payload;
    }

    /**
     * Produces {"id": fresh id from EmbUuid, "ex": exceptions, innermost cause first}; on a JSON
     * failure it returns null and the caller skips the "cr" payload.
     */
    JSONObject getCrashEventPayload(Throwable ex) {
        JSONArray jarr = new JSONArray();
        Stack<EmbException> exceptions = getCrashPayload(ex);

        while (!exceptions.empty()) {
            EmbException e = exceptions.pop();
            jarr.put(e.toJson());
        }

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("id", EmbUuid.getEmbUuid(UUID.randomUUID().toString()));
            jobj.put("ex", jarr);
        } catch (JSONException e) {
            jobj = null;
        }

        return jobj;
    }

    boolean isScreenshotsEnabled() {
        return screenshotsEnabled;
    }

    /**
     * A different activity replaces the weak reference, the same one keeps it, and null clears it.
     */
    void setForegroundActivity(Activity foregroundActivity) {
        if (foregroundActivity != null) {
            if (this.foregroundActivity == null || !foregroundActivity.equals(this.foregroundActivity.get())) {
                this.foregroundActivity = new WeakReference<Activity>(foregroundActivity);
            }
        } else {
            this.foregroundActivity = null;
        }
    }

    /**
     * Null when nothing is set, after clearing, or once the activity has been collected.
     */
    Activity getForegroundActivity() {
        return foregroundActivity != null ? foregroundActivity.get() : null;
    }
}
