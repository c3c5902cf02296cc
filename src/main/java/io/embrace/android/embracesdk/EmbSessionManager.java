/*
 * Tracks app sessions for the SDK through one shared instance, so session state lives in a single
 * object. A session is created at startup when the app is in the foreground, or later when the app
 * returns to the foreground. While a session is current, a heartbeat runs every five seconds. It
 * caches app, device, user, performance and breadcrumb data into the session and saves the whole
 * unsent-session map to a file. When the app goes to the background, the session is ended and
 * queued on a one-thread executor, which sends it with fresh payloads; sessions left in the file
 * by an earlier run are reloaded at startup and handed to the server as failed sessions. The
 * manager also takes throttled JPEG screenshots tied to a message id and builds the
 * network-request summary that goes into the performance payload.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import io.embrace.android.embracesdk.constants.EmbApiConstants;
import io.embrace.android.embracesdk.constants.EmbPrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmbSessionManager {

    /**
     * Heartbeat period. It is scheduled at a fixed rate with zero initial delay, so the first beat
     * runs as soon as it is scheduled.
     */
    private static final int EmbSessionHeartbeatIntervalInSeconds = 5;
    /**
     * JPEG quality passed to Bitmap.compress, which takes values from 0 to 100.
     */
    private static final int EmbScreenshotJpegCompressionValue = 70;
    /**
     * Length of the screenshot cooldown. A main-looper Handler clears recentScreenshotTaken after
     * this delay.
     */
    private static final int EmbScreenshotCooldownIntervalInMilliseconds = 3000;
    /**
     * The termination file must hold exactly this text for the previous run to count as
     * terminated. Any other content, or a missing file, leaves the flag false.
     */
    private static final String EmbSessionTerminationReceivedString = "yes";
    /**
     * Keys of the persisted session-info map, which pairs the last session number with the device
     * id it was counted for.
     */
    private static final String EmbSessionInfoNumberKey = "num";
    private static final String EmbSessionInfoUUIDKey = "id";
    /**
     * Longest time disable() waits for queued executor work before it forces a shutdown with
     * shutdownNow.
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 2000;

    /**
     * The only instance, because the constructor is private.
     */
    static final EmbSessionManager manager = new EmbSessionManager();

    /**
     * Selects which of the two id slots of EmbScreenshot receives the message id in
     * sendScreenshot.
     */
    enum EmbScreenshotReason {
        LATE,
        LOG,
    }

    /**
     * unsentSessions mirrors the unsent-session file through saveUnsentSessions and
     * loadUnsentSessions.
     */
    private final Map<String, EmbSession> sessions;
    /**
     * Sessions still to be delivered, keyed by session id. An entry is removed when any send
     * callback fires, whatever the outcome, or at startup once it has been handed to the server as
     * a failed session.
     */
    private final Map<String, EmbSession> unsentSessions;
    /**
     * Null before a foreground session exists, and between endCurrentSession and the next
     * createSession.
     */
    private EmbSession currentSession;
    /**
     * An ended session waiting for sendPreviousSession. That method clears it, so each ended
     * session is sent from here at most once.
     */
    private EmbSession lastSession;
    /**
     * Handle of the periodic heartbeat. It is cancelled when a session ends, when a new one is
     * created and on disable.
     */
    private Future sessionHeartbeatTimer;
    /**
     * Set only at startup from the termination file, and never set back to false in this class.
     */
    private boolean lastSessionReceivedTermination;
    /**
     * Cooldown flag. It is set after a screenshot is sent and cleared by a delayed main-thread
     * runnable.
     */
    private boolean recentScreenshotTaken;
    /**
     * Guards enable() and disable() so that repeated calls do nothing.
     */
    private boolean isManagerEnabled = false;
    /**
     * Has a single worker thread, so session sends and heartbeats run one at a time. enable()
     * replaces this executor and disable() shuts it down.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);

    /**
     * Wraps sendPreviousSession so that a checked EmbraceSdkException is logged on the executor
     * thread instead of being thrown out of the task.
     */
    private Runnable sendSessionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendPreviousSession();
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("Error while sending session", e);
            }
        }
    };

    /**
     * Catching the checked exception keeps it from ending the periodic task: a scheduleAtFixedRate
     * task that throws is never run again.
     */
    private Runnable processSessionHeartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                processSessionHeartbeat();
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("error while processing session heartbeat", e);
            }
        }
    };

    private EmbSessionManager() {
        super();

        this.sessions = new HashMap<>();
        this.unsentSessions = new HashMap<>();
    }

    /**
     * Reads and deletes the termination marker, flushes sessions cached by the previous run along
     * with the termination flag, then creates a session only when the app starts in the
     * foreground. Synchronized with the lock taken by the save and load methods.
     */
    synchronized void performStartup(boolean inBackground) throws EmbraceSdkException {
        // check to see if last session was terminated properly
        String embraceTerminationMessage = EmbFileUtils.readStringFromFile(EmbFileCache.EmbFileCacheTerminationMessage);

        if (EmbSessionTerminationReceivedString.equals(embraceTerminationMessage)) {
            this.lastSessionReceivedTermination = true;
        }

        // The marker is removed after reading, so the next startup only sees a marker written
        // during this run.
        EmbFileUtils.removeFileAtPath(EmbFileCache.EmbFileCacheTerminationMessage);

        // Runs before createSession, so the session created here is never part of the failed
        // batch.
        this.checkForUnsentSessions(this.lastSessionReceivedTermination);

        // if need be, create a session
        if (!inBackground) {
            // When starting in the background, applicationEnteredForeground creates the first
            // session later.
            this.createSession();
        }
    }

    /**
     * Creates and starts tracking a new session.
     * <p>
     * Assumes {@link #endCurrentSession()} has already been
     * called.
     */
    private void createSession() throws EmbraceSdkException {
        // When a session is already current, it is put back into unsentSessions and no new session
        // is made. Callers must end the current session first.
        if (currentSession != null) {
            EmbLogger.logWarning("tried to create a new session but a current session exists");

            unsentSessions.put(currentSession.getSessionId(), currentSession);
            return;
        }

        // Merges the file contents into unsentSessions before the new session is added. The next
        // save rewrites the whole file, so this keeps entries already on disk.
        loadUnsentSessions();

        // create new session
        EmbSession newSession = new EmbSession(numberForNextSession());

        this.currentSession = newSession;

        this.sessions.put(newSession.getSessionId(), newSession);
        this.unsentSessions.put(newSession.getSessionId(), newSession);

        // Cancels any earlier heartbeat so that at most one periodic task from this path exists
        // for the new session.
        if (sessionHeartbeatTimer != null) {
            sessionHeartbeatTimer.cancel(true);
        }

        // Until the SDK is initialized, the heartbeat and the start message wait for a later call
        // to scheduleAndSendSessionStart.
        if (EmbManager.getInstance().isSdkInitialized()) {
            scheduleAndSendSessionStart();
        }

        EmbLogger.logDebug(String.format("created new session with id %s", newSession.getSessionId()));
    }

    /**
     * The ended session stays in unsentSessions and is saved to the file before it is queued. If
     * the process dies before the send completes, the next startup still finds the session in the
     * file.
     */
    private void endCurrentSession() {
        EmbSession session = this.currentSession;

        if (session == null) {
            EmbLogger.logWarning("can't end current session because current session is null");
            return;
        }

        session.endSession();

        if (sessionHeartbeatTimer != null) {
            sessionHeartbeatTimer.cancel(true);
        }

        // Must be assigned before the send runnable is scheduled, because that runnable reads
        // lastSession.
        this.lastSession = session;

        try {
            // A save failure is only logged, and the session is still queued for sending.
            saveUnsentSessions();
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving unsent sessions", e);
        }

        // Cleared only after the save, so heartbeats that run meanwhile still find the session.
        this.currentSession = null;

        // When events are not being recorded, lastSession is kept but not sent, and the next ended
        // session overwrites it.
        if (EmbManager.getInstance().shouldRecordEvents()) {
            executorService.schedule(sendSessionRunnable, 0, TimeUnit.MILLISECONDS);
        } else {
            EmbLogger.logWarning("Sdk is disabled, ignoring sending of session");
        }
    }

    /**
     * Continues the stored count only when the stored id equals this device's id, and otherwise
     * restarts at 1. Example: stored {num: 4, id: this device} gives 5, which is written back and
     * returned; a missing file or a different id gives 1.
     */
    private Integer numberForNextSession() throws EmbraceSdkException {
        Map<String, Object> sessionInfo = EmbFileUtils.readSessionInfoFile();

        Integer sessionNumber = 0;

        if (sessionInfo != null) {
            EmbLogger.logDebug(String.format("got session info %s", sessionInfo.toString()));

            String sessionUUID = sessionInfo.get(EmbSessionInfoUUIDKey).toString();

            if (sessionUUID.equals(EmbSystemUtils.getInstance().getDeviceId())) {
                sessionNumber = (Integer) sessionInfo.get(EmbSessionInfoNumberKey);
            }
        } else {
            EmbLogger.logDebug("session info was null");
        }

        sessionNumber += 1;

        Map<String, Object> sessionInfoMap = new HashMap<>();
        sessionInfoMap.put(EmbSessionInfoNumberKey, sessionNumber);
        sessionInfoMap.put(EmbSessionInfoUUIDKey, EmbSystemUtils.getInstance().getDeviceId());

        // Written back before returning, so numbering carries on across restarts.
        EmbFileUtils.updateSessionInfoFileContents(sessionInfoMap);

        return sessionNumber;
    }

    /**
     * Runs on the executor after endCurrentSession. It attaches fresh user, app and device
     * payloads (keys u, a, d), then performance and breadcrumb payloads, before sending.
     */
    private void sendPreviousSession() throws EmbraceSdkException {
        final EmbSession previousSession = this.lastSession;

        if (previousSession == null) {
            EmbLogger.logWarning("can't send previous session because it's null");
            return;
        }

        // Cleared before sending, so a second run of the runnable finds null and returns.
        this.lastSession = null;

        // add in user metadata, app info, device info, and performance data
        previousSession.addPayload(EmbUser.getInstance().toJsonObject(), "u");
        previousSession.addPayload(EmbDevice.getInstance().getAppInfoJsonObject(), "a");
        previousSession.addPayload(EmbDevice.getInstance().getDeviceInfoJsonObject(), "d");

        this.addPerformanceMetaDataToSession(previousSession);
        this.addBreadcrumbsToSession(previousSession);

        // send the previous session
        EmbServer.getInstance().sendSession(previousSession, new EmbraceApiCallback() {
            // These run on a network thread: the map is changed under the lock its saves take.
            @Override
            public void onSuccess(String response) throws Exception {
                synchronized (EmbSessionManager.this) {
                    unsentSessions.remove(previousSession.getSessionId());
                    saveUnsentSessions();
                }
            }

            @Override
            public void onError(String response, int responseCode) throws Exception {
                synchronized (EmbSessionManager.this) {
                    unsentSessions.remove(previousSession.getSessionId());
                    saveUnsentSessions();
                }
            }

            @Override
            public void onException(Exception exception) {
                synchronized (EmbSessionManager.this) {
                    unsentSessions.remove(previousSession.getSessionId());
                    try {

                        saveUnsentSessions();
                    } catch (EmbraceSdkException e) {
                        EmbLogger.logError("Error saving unsent sessions %s", e);
                    }
                }
            }
        });
    }

    /**
     * Starts the heartbeat and sends the start message for the current session. Nothing happens
     * when events are not being recorded.
     */
    void scheduleAndSendSessionStart() throws EmbraceSdkException {
        if (EmbManager.getInstance().shouldRecordEvents()) {
            sessionHeartbeatTimer = executorService.scheduleAtFixedRate(processSessionHeartbeatRunnable,
                    0, EmbSessionHeartbeatIntervalInSeconds, TimeUnit.SECONDS);

            if (currentSession != null) {
                sendSessionStart(currentSession);
            }
        } else {
            EmbLogger.logWarning("Sdk is disabled, ignoring sending of session start");
        }
    }

    /**
     * Builds a start message with keys s, d, a and v. The null callback means this method does not
     * observe the result of the send.
     */
    private void sendSessionStart(EmbSession session) throws EmbraceSdkException {
        HashMap<String, Object> sessionStartMap = new HashMap<>();
        sessionStartMap.put("s", session.startMessagePayload());
        sessionStartMap.put("d", EmbDevice.getInstance().getDeviceInfoMapObject());
        sessionStartMap.put("a", EmbDevice.getInstance().getAppInfoMapObject());
        sessionStartMap.put("v", EmbApiConstants.EmbMessageFormatVersion);

        EmbServer.getInstance().sendStartOfSession(sessionStartMap, null);
    }

    /**
     * Resends the start message for the current session without scheduling a heartbeat. Failures
     * are only logged.
     */
    void sendSessionStartAfterReactivating() {
        if (currentSession != null) {
            try {
                sendSessionStart(currentSession);
            } catch (EmbraceSdkException e) {
                EmbLogger.logError("Error while sending start of session.", e);
            }
        }
    }

    /**
     * Each beat refreshes the cached payload copies on the current session and saves the whole
     * unsent map. After a restart, checkForUnsentSessions sends these cached copies, which are at
     * most one interval (five seconds) old.
     */
    private void processSessionHeartbeat() throws EmbraceSdkException {
        EmbSession session = this.currentSession;

        if (session == null) {
            EmbLogger.logWarning("tried to process session heartbeat without current session");
            return;
        }

        session.recordHeartbeat();
        session.setCachedAppData(EmbDevice.getInstance().getAppInfoJsonObject());
        session.setCachedPerformanceData(this.getPerformanceDataForSession(session));
        session.setCachedBreadcrumbData(this.getBreadcrumbDataForSession());
        session.setCachedDeviceData(EmbDevice.getInstance().getDeviceInfoJsonObject());
        session.setCachedUserData(EmbUser.getInstance().toJsonObject());
        this.saveUnsentSessions();
    }

    /**
     * Needs a current session.
     */
    void recordColdStart() {
        this.currentSession.setColdStart(true);
    }

    /**
     * Records the state change on the current session before ending it, then deactivates the data
     * managers. Needs a current session.
     */
    void applicationEnteredBackground() {
        this.currentSession.recordStateChange();
        this.endCurrentSession();
        EmbManager.getInstance().deactivateDataManagers();
    }

    /**
     * Data managers are activated before the new session is created and its start is sent.
     */
    void applicationEnteredForeground() throws EmbraceSdkException {
        EmbManager.getInstance().activateDataManagers();
        this.createSession();
    }

    String getCurrentSessionId() {
        return this.currentSession == null ? null : this.currentSession.getSessionId();
    }

    /**
     * Story ids are recorded only while a session is current. Otherwise, for example while in the
     * background, they are dropped with a warning.
     */
    void recordNewStory(String storyId) {
        EmbSession session = this.currentSession;

        if (session == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new story id");
            return;
        }

        session.addStoryId(storyId);
    }

    /**
     * Same rule as recordNewStory: info-log ids are dropped when no session is current.
     */
    void recordInfoLog(String messageId) {
        EmbSession session = this.currentSession;

        if (session == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new info log id");
            return;
        }

        session.addInfoLogId(messageId);
    }

    /**
     * Same rule for error-log ids.
     */
    void recordErrorLog(String messageId) {
        EmbSession session = this.currentSession;

        if (session == null) {
            EmbLogger.logWarning("no current session, session manager ignoring new error log id");
            return;
        }

        session.addErrorLogId(messageId);
    }

    /**
     * Creates a new executor because disable() shuts the old one down, then starts the heartbeat.
     * It sends no start message and does nothing if the manager is already enabled.
     */
    synchronized void enable() {
        if (!isManagerEnabled) {
            executorService = Executors.newScheduledThreadPool(1);
            sessionHeartbeatTimer = executorService.scheduleAtFixedRate(processSessionHeartbeatRunnable,
                    0, EmbSessionHeartbeatIntervalInSeconds, TimeUnit.SECONDS);
            isManagerEnabled = true;
        }
    }

    /**
     * Cancels the heartbeat and waits up to 2000 ms for queued work before forcing shutdown. When
     * disabled from config, the current session is also removed from the map and the file, so it
     * is not sent at the next startup.
     */
    synchronized void disable(boolean isDisabledFromConfig) {
        if (isManagerEnabled) {
            try {
                if (sessionHeartbeatTimer != null) {
                    sessionHeartbeatTimer.cancel(true);
                }

                executorService.shutdown();
                if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    EmbLogger.logWarning("Executor service was not safely terminated.");
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                EmbLogger.logWarning("Error while shutting down executor", e);
                executorService.shutdownNow();
                // Restores the interrupt status that awaitTermination cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
            }

            // Runs after the executor has stopped, so a heartbeat save cannot put the session back
            // into the file afterwards.
            if (isDisabledFromConfig && currentSession != null) {
                unsentSessions.remove(currentSession.getSessionId());
                try {
                    saveUnsentSessions();
                } catch (EmbraceSdkException e) {
                    EmbLogger.logWarning("Error while saving usnent sessions", e);
                }
            }

            isManagerEnabled = false;
        }
    }

    /**
     * Returns false when screenshots are disabled, the app is in the background or the cooldown is
     * active. Otherwise it captures and sends a screenshot on the calling thread and starts the
     * 3000 ms cooldown.
     */
    boolean triggerEventSnapshot(final String messageId, EmbScreenshotReason embScreenshotReason) throws EmbraceSdkException {
        boolean screenShotTaken = true;
        if (!EmbManager.getInstance().isScreenshotsEnabled() || EmbApplicationStateManager.getManager().isInBackground() || this.recentScreenshotTaken) {
            EmbLogger.logDebug("screenshots disabled or cooling down");
            screenShotTaken = false;
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            // The reset is posted before the capture, so the cooldown is measured from this point
            // and not from the end of the send.
            h.postDelayed(new Runnable() {

                @Override
                public void run() {
                    recentScreenshotTaken = false;
                }
            }, EmbScreenshotCooldownIntervalInMilliseconds);

            sendScreenshot(messageId, embScreenshotReason, EmbManager.getInstance().getForegroundActivity());

            recentScreenshotTaken = true;
        }
        return screenShotTaken;
    }

    /**
     * Compresses the bitmap to JPEG at quality 70 and recycles it, so callers must not use the
     * bitmap afterwards. Returns null for a null bitmap.
     */
    byte[] processScreenshot(Bitmap screenshot) {

        if (screenshot == null) {
            EmbLogger.logWarning("asked to process null screenshot, aborting");
            return null;
        }

        EmbLogger.logDebug("processing screenshot");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        screenshot.compress(Bitmap.CompressFormat.JPEG, EmbScreenshotJpegCompressionValue, outputStream);

        screenshot.recycle();

        return outputStream.toByteArray();
    }

    /**
     * A LATE reason puts the message id in the first constructor slot and null in the second, and
     * LOG does the reverse. The data is null when there is no foreground activity to capture.
     */
    void sendScreenshot(String messageId, EmbScreenshotReason reason, Activity activity) throws EmbraceSdkException {
        Bitmap bitmap = this.takeScreenshot(activity);
        byte[] data = this.processScreenshot(bitmap);

        EmbScreenshot screenshot = new EmbScreenshot(reason == EmbScreenshotReason.LATE ? messageId : null,
                reason == EmbScreenshotReason.LATE ? null : messageId,
                data);

        EmbServer.getInstance().sendScreenshot(screenshot, null);
    }

    /**
     * Draws the activity's decor view into a new ARGB_8888 bitmap sized to the view. Returns null
     * when the activity or its decor view is null.
     */
    Bitmap takeScreenshot(Activity activity) throws EmbraceSdkException {
        if (activity == null) {
            return  null;
        }

        View v = activity.getWindow().getDecorView();

        if (v == null) {
            return null;
        }

        Bitmap b = Bitmap.createBitmap(v.getWidth(),
                v.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);

        v.draw(canvas);

        return b;
    }

    /**
     * Turns each frame of the calling thread's stack into its toString form, in the order
     * Thread.getStackTrace returns them (innermost first).
     */
    List<String> getStackTraceForCurrentThread() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        List<String> augmentedStackReturnAddresses = new ArrayList<>();

        for (StackTraceElement ste : trace) {
            augmentedStackReturnAddresses.add(ste.toString());
        }

        return augmentedStackReturnAddresses;
    }

    /**
     * Reloads the file and drops the current session from the set. Each remaining session gets the
     * termination flag and its cached payloads, and the set goes to the server as failed sessions.
     * The map is then cleared and the empty map saved, so the same sessions are not handed over
     * again.
     */
    private void checkForUnsentSessions(boolean sessionsFromPreviousTermination) throws EmbraceSdkException {
        loadUnsentSessions();

        if (currentSession != null && unsentSessions.containsKey(currentSession.getSessionId())) {
            unsentSessions.remove(currentSession.getSessionId());
        }

        if (!unsentSessions.isEmpty()) {
            EmbLogger.logDebug(String.format("found %s unsent sessions in cache, sending to server", unsentSessions.size()));

            for (EmbSession session : unsentSessions.values()) {
                // Every loaded session gets the same flag, taken from the single marker read at
                // startup.
                session.setReceivedTermination(sessionsFromPreviousTermination);
                session.addPayload(session.getCachedAppData(), "a");
                session.addPayload(session.getCachedUserData(), "u");
                session.addPayload(session.getCachedDeviceData(), "d");
                session.addPayload(session.getCachedPerformanceData(), "p");
                session.addPayload(session.getCachedBreadcrumbData(), "br");
            }

            // Handed over before the map is cleared, because clear() empties the values view that
            // is passed here.
            EmbServer.getInstance().addFailedSessions(unsentSessions.values());
            unsentSessions.clear();
            saveUnsentSessions();
        }
    }

    /**
     * Adds the current session to the map and writes the file at once, on the calling thread.
     * Needs a current session.
     */
    void saveSessionAfterCrash() throws EmbraceSdkException {
        this.unsentSessions.put(this.currentSession.getSessionId(), this.currentSession);
        this.saveUnsentSessions();
    }

    /**
     * Stores the breadcrumb summary under key br.
     */
    private void addBreadcrumbsToSession(EmbSession session) {
        JSONObject breadcrumbs = this.getBreadcrumbDataForSession();
        session.addPayload(breadcrumbs, "br");
    }

    /**
     * Stores the performance summary under key p.
     */
    private void addPerformanceMetaDataToSession(EmbSession session) {
        JSONObject performance = this.getPerformanceDataForSession(session);
        session.addPayload(performance, "p");
    }

    /**
     * Builds {vb: recent views, tb: recent taps}, each list capped by its constant. Returns null
     * if a JSON put fails.
     */
    private JSONObject getBreadcrumbDataForSession() {
        JSONObject breadcrumbDataMap = new JSONObject();

        List<EmbBreadcrumb> viewBreadcrumbList = EmbBreadcrumbManager.getManager().getRecentViewBreadcrumbs(EmbPrivateConstants.EmbBreadcrumbViewSize);
        JSONArray viewBreadCrumbArray = new JSONArray();

        for (EmbBreadcrumb viewBreadcrumb : viewBreadcrumbList) {
            viewBreadCrumbArray.put(viewBreadcrumb.toJsonObject());
        }

        List<EmbBreadcrumb> tapBreadcrumbList = EmbBreadcrumbManager.getManager().getRecentTapBreadcrumbs(EmbPrivateConstants.EmbBreadcrumbTapSize);
        JSONArray tapBreadCrumbArray = new JSONArray();

        for (EmbBreadcrumb tapBreadcrumb : tapBreadcrumbList) {
            tapBreadCrumbArray.put(tapBreadcrumb.toJsonObject());
        }

        try {
            breadcrumbDataMap.put("vb", viewBreadCrumbArray);
            breadcrumbDataMap.put("tb", tapBreadCrumbArray);
        } catch (JSONException e) {
            // swallow error
            breadcrumbDataMap = null;
        }

        return breadcrumbDataMap;
    }


    /**
     * Collects the battery level, system memory and per-session intervals, samples and events
     * under short keys. Returns null for a null session, and discards the whole object if any put
     * throws JSONException.
     */
    private JSONObject getPerformanceDataForSession(EmbSession session) {
        if (session == null) {
            EmbLogger.logWarning("can't compute performance data without session");
            return null;
        }

        JSONObject performanceInfoMap = new JSONObject();

        try {
            performanceInfoMap.put("bt", EmbPowerManager.getManager().getBatteryLevel());
            performanceInfoMap.put("ds", EmbDevice.getInstance().getSystemMemoryAsJson());

            List<EmbInterval> criticalProcIntervals = EmbProcessManager.getManager().getCriticalIntervalsDuringSession(session);
            JSONArray processEventArray = new JSONArray();

            for (EmbInterval processEvent : criticalProcIntervals) {
                processEventArray.put(processEvent.getServerPayload());
            }

            performanceInfoMap.put("cp", processEventArray);

            List<EmbMemorySample> memorySamples = EmbMemoryManager.getManager().getMemorySamplesDuringSession(session);
            JSONArray memorySampleArray = new JSONArray();

            for (EmbMemorySample memorySample : memorySamples) {
                memorySampleArray.put(memorySample.toJson());
            }

            performanceInfoMap.put("me", memorySampleArray);

            List<EmbSystemEvent> memoryWarnings = EmbMemoryManager.getManager().getMemoryWarningsDuringSession(session);
            JSONArray memoryWarningsArray = new JSONArray();

            for (EmbSystemEvent memoryWarning : memoryWarnings) {
                memoryWarningsArray.put(memoryWarning.toJson());
            }

            performanceInfoMap.put("mw", memoryWarningsArray);

            List<EmbInterval> chargingIntervals = EmbPowerManager.getManager().getChargingIntervalsDuringSession(session);
            JSONArray chargingEventArray = new JSONArray();

            for (EmbInterval chargingEvent : chargingIntervals) {
                chargingEventArray.put(chargingEvent.getServerPayload());
            }

            performanceInfoMap.put("bc", chargingEventArray);

            List<EmbSystemEvent> batteryMeasurements = EmbPowerManager.getManager().getBatteryMeasurementsDuringSession(session);
            JSONArray batteryMeasurementArray = new JSONArray();

            for (EmbSystemEvent measurement : batteryMeasurements) {
                batteryMeasurementArray.put(measurement.toJson());
            }

            performanceInfoMap.put("bm", batteryMeasurementArray);

            List<EmbInterval> netIntervals = EmbNetworkManager.getManager().getReachabilityIntervalsDuringSession(session);
            JSONArray networkStatusChangeEventArray = new JSONArray();

            for (EmbInterval netStatusChangeEvent : netIntervals) {
                networkStatusChangeEventArray.put(netStatusChangeEvent.getServerPayload());
            }

            performanceInfoMap.put("ns", networkStatusChangeEventArray);

            List<EmbNetworkPerformance> performanceInfo = EmbNetworkManager.getManager().getRequestsDuringSession(session);
            // nr holds the request summary built by getNetworkRequestDataWithPerformance.
            performanceInfoMap.put("nr", this.getNetworkRequestDataWithPerformance(performanceInfo));
        } catch (JSONException e) {
            // swallow error
            performanceInfoMap = null;
        }

        return performanceInfoMap;
    }

    /**
     * Serializes each session to a JSON string keyed by its id and replaces the file with the
     * whole map. It takes the same lock as the send callbacks.
     */
    private synchronized void saveUnsentSessions() throws EmbraceSdkException {
        Map<String, String> unsentSessionStrings = new HashMap<>();

        for (Map.Entry<String, EmbSession> entry : unsentSessions.entrySet()) {
            unsentSessionStrings.put(entry.getKey(), entry.getValue().toJson());
        }

        EmbFileUtils.saveMapToFile(unsentSessionStrings, EmbFileCache.EmbFileCacheUnsentSessions);
    }

    /**
     * Adds file entries onto the in-memory map without clearing it first. A file entry replaces an
     * in-memory session that has the same id.
     */
    private synchronized void loadUnsentSessions() throws EmbraceSdkException {
        Map<String, String> unsentSessionStrings = EmbFileUtils.readMapFromFile(EmbFileCache.EmbFileCacheUnsentSessions);

        for (Map.Entry<String, String> entry : unsentSessionStrings.entrySet()) {
            unsentSessions.put(entry.getKey(), new EmbSession(entry.getValue()));
        }
    }

    /**
     * Skips requests with a status code of 0 or less. For the rest, it builds rd (per formatted
     * url, a list of elapsed, status and start entries with count rc), rs (per raw url, counts of
     * each status code) and pr (the full JSON of slow or failing requests), all wrapped under hr.
     * Example: three calls to one url returning 200, 200 and 404 give rs {url: {"200": 2, "404":
     * 1}}, and only the 404 goes to pr.
     */
    private JSONObject getNetworkRequestDataWithPerformance(List<EmbNetworkPerformance> performanceInfo) {
        JSONObject jsonObject = new JSONObject();
        int timeThreshold = EmbManager.getInstance().getProblematicRequestLatency();

        Map<String, List<EmbNetworkInfo>> requestStats = new HashMap<>();
        Map<String, Map<String, Integer>> requestStatsCurrent = new HashMap<>();
        JSONArray performanceLogs = new JSONArray();

        for (EmbNetworkPerformance performance : performanceInfo) {
            if (performance.getStatusCode() > 0) {
                // A request without a formatted url is left out of both maps but can still be
                // added to pr.
                if (performance.getFormattedUrl() != null) {
                    List<EmbNetworkInfo> networkInfos;

                    if (requestStats.get(performance.getFormattedUrl()) != null) {
                        networkInfos = requestStats.get(performance.getFormattedUrl());
                    } else {
                        networkInfos = new ArrayList<>();
                    }

                    networkInfos.add(new EmbNetworkInfo(performance.getElapsedTime(), performance.getStatusCode(), performance.getStartTime()));

                    requestStats.put(performance.getFormattedUrl(), networkInfos);

                    // count status codes per raw url
                    Map<String, Integer> statusCodeCounts = requestStatsCurrent.get(performance.getUrl());
                    String statusCodeString = String.valueOf(performance.getStatusCode());

                    if (statusCodeCounts != null) {
                        if (statusCodeCounts.get(statusCodeString) != null) {
                            statusCodeCounts.put(statusCodeString, statusCodeCounts.get(statusCodeString) + 1);
                        } else {
                            statusCodeCounts.put(statusCodeString, 1);
                        }

                    } else {
                        Map<String, Integer> newStatusCodeCounts = new HashMap<>();
                        newStatusCodeCounts.put(statusCodeString, 1);

                        requestStatsCurrent.put(performance.getUrl(), newStatusCodeCounts);
                    }
                }

                // Example: with a threshold of 1000, a 200 response that took 1200 is logged,
                // while a 200 that took 800 is not.
                if (performance.getStatusCode() >= 300 || performance.getElapsedTime() >= timeThreshold) {
                    performanceLogs.put(performance.toJson());
                }
            }
        }

        JSONObject resultNetworkInfo = new JSONObject();

        for (String key : requestStats.keySet()) {
            JSONObject networkInfo = new JSONObject();

            List<EmbNetworkInfo> networkInfos = requestStats.get(key);
            JSONArray networkInfoArray = new JSONArray();

            for (EmbNetworkInfo info : networkInfos) {
                networkInfoArray.put(info.toJson());
            }

            // A url whose entry fails to build is left out of rd.
            try {
                networkInfo.put("rq", networkInfoArray);
                networkInfo.put("rc", networkInfoArray.length());
                resultNetworkInfo.put(key, networkInfo);
            } catch (JSONException e) {
                networkInfo = new JSONObject();
            }
        }

        JSONObject resultJson = new JSONObject();

        try {
            // new JSONObject(Map) converts the nested count maps into JSON objects.
            resultJson.put("rs", new JSONObject(requestStatsCurrent));
            resultJson.put("rd", resultNetworkInfo);
            resultJson.put("pr", performanceLogs);
            jsonObject.put("hr", resultJson);
        } catch (JSONException e) {
            // swallow error
            jsonObject = null;
        }

        return jsonObject;
    }
}
