package io.embrace.android.embracesdk;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * (Singleton) - Responsible for detecting whether the battery is charging and storing
 * the currently recorded periods of charging.
 * It stores a set number of battery measurements and at a set interval it retrieves battery data.
 */
public class EmbPowerManager {
    /**
     * Up to 600 measurements are kept; at one every 60 seconds that covers 10 hours of readings.
     */
    private final static int BATTERY_MEASUREMENTS_LOG_MAX = 600;
    private final static long SHUTDOWN_TIMEOUT_MS = 2000;
    private static final Integer EmbBatteryMeasurementIntervalInSeconds = 60;

    private static final String EmbBatteryLevelKey = "bt";
    private static final String EmbBatteryChargingKey = "bc";
    /**
     * Created when the class is first used, so the constructor's call to Embrace.getContext()
     * needs the context to be available before getManager is first called.
     */
    private static final EmbPowerManager manager = new EmbPowerManager();
    private ScheduledExecutorService executorService;
    private Future batteryInfoFuture;
    private EmbBatteryBroadcastReceiver batteryBroadcastReceiver;

    private EmbInterval currentChargingInterval;
    private boolean isBatteryCharging;
    private boolean isSdkDisabled;

    private EmbFixedSizeDeque<EmbSystemEvent> batteryMeasurements;
    private List<EmbFilterable> chargingIntervals;
    /**
     * Runs on the single scheduler thread. A Runnable cannot throw checked exceptions, so the
     * InterruptedException is logged here.
     */
    private Runnable batteryInfoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                recordBatteryLevel();
            } catch (InterruptedException exception) {
                EmbLogger.logError("Error while adding battery measurement",
                        exception);
            }
        }
    };

    static EmbPowerManager getManager() {
        return manager;
    }

    /**
     * Instantiates a new Batery manager and inits a listener for BATTERY_CHANGED intents
     */
    private EmbPowerManager() {
        executorService = Executors.newSingleThreadScheduledExecutor();
        batteryBroadcastReceiver = new EmbBatteryBroadcastReceiver();
        // Battery broadcasts add to it on the executor thread while sessions and events read it.
        chargingIntervals = Collections.synchronizedList(new ArrayList<EmbFilterable>());
        batteryMeasurements = new EmbFixedSizeDeque<>(BATTERY_MEASUREMENTS_LOG_MAX);
        // For ACTION_BATTERY_CHANGED, registerReceiver returns the current sticky intent. This
        // gives the charging status at startup without waiting for a broadcast.
        Intent batteryStatus = registerBroadcastReceiver();
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // FULL counts as charging, the same rule isBatteryCharging(int) applies to later
        // broadcasts.
        isBatteryCharging =
                status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
        // A broadcast only opens an interval when the status changes. Charging that is already
        // under way at startup is therefore opened here.
        if (isBatteryCharging) {
            EmbInterval chargingInterval = new EmbInterval();
            chargingIntervals.add(chargingInterval);
            currentChargingInterval = chargingInterval;
        }
        startObservingBatteryLevel();
    }

    private void startObservingBatteryLevel() {
        // An initial delay of 0 takes the first measurement at once, then one every 60 seconds.
        batteryInfoFuture = executorService.scheduleAtFixedRate(batteryInfoRunnable,
                0, EmbBatteryMeasurementIntervalInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Registers an event receiver and initiates a new broadcast receiver
     *
     * @return intent from registering the receiver
     */
    private Intent registerBroadcastReceiver() {
        batteryBroadcastReceiver = new EmbBatteryBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        return Embrace.getContext().registerReceiver(batteryBroadcastReceiver, intentFilter);
    }

    /**
     * Gets the battery level
     *
     * @return float of the current battery level as a percentage 0 - 1
     */
    float getBatteryLevel() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver registers nothing and only reads the sticky battery intent.
        Intent batteryStatus = Embrace.getContext().registerReceiver(null, intentFilter);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is divided by scale. For example, level 57 and scale 100 give 0.57.
        return (float) level / (float) scale;
    }

    /**
     * Retrieves a list of charging intervals that happened in-between a particular interval.
     *
     * @param timestamp - start timestamp of the interval
     * @param endTime   - end timestamp of the interval
     * @return List of EmbIntervals containing the period of charging
     */
    List<EmbInterval> getChargingIntervalsBetween(long timestamp, long endTime) {
        // The unchecked cast holds because only EmbInterval objects are ever added to
        // chargingIntervals.
        synchronized (chargingIntervals) {
            return (List<EmbInterval>) FilterableUtils.filter(chargingIntervals, timestamp, endTime);
        }
    }

    /**
     * Retrieves a list of past charging intervals during a particular session. A session without
     * an end time is passed on with an end timestamp of 0.
     *
     * @param session that is being captured
     * @return List of EmbIntervals containing the period of charging
     */
    List<EmbInterval> getChargingIntervalsDuringSession(EmbSession session) {
        // An open session is queried with endTime 0; FilterableUtils.filter decides what 0 means.
        long endTime = session.getEndTime() != null ?
                session.getEndTime().getTime() : 0;
        return getChargingIntervalsBetween(session.getStartTime().getTime(), endTime);
    }

    /**
     * Retrieves the battery measurements that fall within a particular interval.
     *
     * @param timestamp - start timestamp of the interval
     * @param endTime   - end timestamp of the interval
     * @return A list of batteryLogEntries that have been logged in-between a particular interval
     */
    private List<EmbSystemEvent> getBatteryMeasurementsBetween(long timestamp, long endTime) {
        // The deque is copied into a new list, so the filter works on a snapshot rather than the
        // live buffer.
        return (List<EmbSystemEvent>) TimestampUtils.getWithinInterval(new ArrayList<>(batteryMeasurements),
                timestamp, endTime);
    }

    /**
     * Retrieves a list of battery level measurements that have been logged over the time it takes
     * a user session to complete.
     *
     * @param session the user session
     * @return a list of batteryLogEntries that have been logged in-between a particular interval
     */
    List<EmbSystemEvent> getBatteryMeasurementsDuringSession(EmbSession session) {
        long endTime = session.getEndTime() != null ?
                session.getEndTime().getTime() : 0;
        return getBatteryMeasurementsBetween(session.getStartTime().getTime(), endTime);
    }

    /**
     * Records the current battery level as an EmbSystemEvent, dropping the oldest measurement
     * when the buffer is full.
     */
    private synchronized void recordBatteryLevel() throws InterruptedException {
        EmbSystemEvent batteryLog = new EmbSystemEvent(getBatteryLevel());
        batteryMeasurements.forcePutLast(batteryLog);
    }

    private boolean isBatteryCharging(int status) {
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /***
     * Check if the charging status of the battery has changed. Considering three different
     * options: "Not charging", "Started charging" and "Stopped charging"
     * using the value extracted from the status extra key of the battery
     * <p/>
     * broadcast.
     *
     * @param status of the battery passed in from the intent extra.
     * @return {@see BatteryChargingStatusUpdate}
     */
    private BatteryChargingStatusUpdate didBatteryChargingStatusChange(int status) {
        // Charging now but not before gives STARTED. Not charging now but charging before gives
        // STOPPED. Anything else is NO_CHANGE. A missing status extra (-1) counts as not charging.
        return isBatteryCharging(status)
                ? !isBatteryCharging ? BatteryChargingStatusUpdate.BATTERY_STARTED_CHARGING : BatteryChargingStatusUpdate.NO_CHANGE
                : isBatteryCharging ? BatteryChargingStatusUpdate.BATTERY_STOPPED_CHARGING : BatteryChargingStatusUpdate.NO_CHANGE;

    }

    /**
     * Used to log the period of charging. An interval is ended if the battery status intent has
     * been fired again with a indicating that charging has stopped, if this is the case the
     * interval of charging has ended.
     *
     * @param status passed in from the Intent.ACTION_BATTERY_CHANGED intent
     */
    private void onBatteryStateChanged(int status) {
        // Runs on the executor thread, where handleBatteryStateChange posts it.
        EmbInterval chargingInterval;
        switch (didBatteryChargingStatusChange(status)) {
            case BATTERY_STARTED_CHARGING:
                chargingInterval = new EmbInterval();
                chargingIntervals.add(chargingInterval);
                currentChargingInterval = chargingInterval;
                break;
            case BATTERY_STOPPED_CHARGING:
                // A stop with no open interval, for example after the lists were cleared, only
                // updates the flag.
                if (currentChargingInterval != null) {
                    currentChargingInterval.endInterval();
                    currentChargingInterval = null;
                    EmbLogger.logDebug("Ending previous charging interval");
                }
                break;
            default:
        }
        // Updated after the switch so that didBatteryChargingStatusChange compares against the
        // previous state.
        isBatteryCharging = isBatteryCharging(status);
    }

    /**
     * Called from the battery state change broadcast receiver. Posts a new task to the executor
     * service when the intent has been received.
     *
     * @param intent intent passed in from the Intent.ACTION_BATTERY_CHANGED intent
     */
    synchronized void handleBatteryStateChange(final Intent intent) {
        // Once the executor is shut down, schedule would be rejected, so broadcasts received while
        // shut down are dropped.
        if (!executorService.isShutdown()) {
            executorService.schedule(new Runnable() {
                @Override
                public void run() {
                    onBatteryStateChanged(intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
                }
            }, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Compares the passed in SDK status with the stored one to decide whether the SDK was
     * enabled, disabled or not changed.
     */
    private SdkStatusUpdate didSdkStatusChanged(boolean isSdkEnabled) {
        return isSdkDisabled != isSdkEnabled ? SdkStatusUpdate.NO_CHANGE
                : isSdkEnabled ? SdkStatusUpdate.SDK_ENABLED : SdkStatusUpdate.SDK_DISABLED;
    }

    /**
     * True when the SDK's data managers are activated, false when they are deactivated. The
     * battery sampling starts with the manager, so only a change from the stored state acts.
     */
    void onSdkStatusChanged(boolean isSdkEnabled) {
        switch (didSdkStatusChanged(isSdkEnabled)) {
            case SDK_DISABLED:
                //Cancel futures
                batteryInfoFuture.cancel(true);

                //Clear executor service
                executorService.shutdown();

                try {
                    // Waits up to 2000 ms for a running task to finish before forcing shutdownNow.
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS,
                            TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException exception) {
                    EmbLogger.logWarning("Error while shutting down executor", exception);
                    executorService.shutdownNow();
                    // Restores the interrupt flag so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                }
                // All stored measurements and charging intervals are discarded, not just stopped.
                batteryMeasurements.clear();
                chargingIntervals.clear();

                break;

            case SDK_ENABLED:
                // A shut-down executor cannot be restarted, so a new one is created before
                // scheduling again.
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                startObservingBatteryLevel();
                break;
            default:
        }
        // Stored after the switch so that the next call compares against this value.
        this.isSdkDisabled = !isSdkEnabled;
    }

    /**
     * Transfer object to json object for sending
     *
     * @return json object
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put(EmbBatteryLevelKey, getBatteryLevel());
            json.put(EmbBatteryChargingKey, isBatteryCharging);
        } catch (JSONException exception) {
            EmbLogger.logError("error creating battery event object", exception);
            // On failure the method returns null, so callers must handle a null object.
            json = null;
        }

        return json;
    }

    private enum SdkStatusUpdate {
        NO_CHANGE,
        SDK_ENABLED,
        SDK_DISABLED
    }

    private enum BatteryChargingStatusUpdate {
        NO_CHANGE,
        BATTERY_STARTED_CHARGING,
        BATTERY_STOPPED_CHARGING
    }
}
