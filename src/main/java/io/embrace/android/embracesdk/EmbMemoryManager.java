/*
 * Samples app heap use and system available memory on a background schedule, and records memory
 * warnings, so both can be read back for a time window or a session. onManagerStatusChanged drives
 * the lifecycle: turning on schedules memoryInfoRunnable at a fixed rate, and turning off cancels
 * it, stops the executor and clears everything stored. Samples live in a drop-oldest deque capped
 * at 600, while warnings go to an unbounded list.
 */
package io.embrace.android.embracesdk;

import android.app.ActivityManager;
import android.content.Context;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class responsible for collecting information about the memory usage of the application
 */
class EmbMemoryManager {

    private static final int MEMORY_LOG_MAX = 600;
    private static final int BYTES_IN_MB = 1048576;
    private static final long SHUTDOWN_TIMEOUT_MS = 2000L;

    private enum EmbMemoryManagerStatus {
        NO_CHANGE,
        MEMORY_MANAGER_ENABLED,
        MEMORY_MANAGER_DISABLED
    }

    private static final EmbMemoryManager manager = new EmbMemoryManager();
    /**
     * Replaced by a new single-thread scheduler when re-enabled after a shutdown, since a
     * shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    private Future memoryInfoFuture;

    private boolean isManagerEnabled;
    private final EmbFixedSizeDeque<Timestamped> samples;
    private final List<Timestamped> memoryWarnings;

    /**
     * Catches and logs the interrupt from the deque insert, so this run ends normally rather than
     * by an exception, which would suppress the later runs of the fixed-rate schedule.
     */
    private Runnable memoryInfoRunnable = new Runnable()
    {
        @Override
        public void run() {
            try {
                recordSample();
            } catch (InterruptedException e) {
                EmbLogger.logError("Error while adding memory sample", e);
            }
        }
    };

    private EmbMemoryManager() {
        this.isManagerEnabled = false;
        this.samples = new EmbFixedSizeDeque<>(MEMORY_LOG_MAX);
        this.memoryWarnings = new ArrayList<>();
    }

    static EmbMemoryManager getManager() {
        return EmbMemoryManager.manager;
    }

    private void startObservingMemoryInfo() {
        // The first sample is taken at once (delay 0), then one every
        // EmbMemoryProfilingSampleIntervalInSeconds seconds.
        memoryInfoFuture = executorService.scheduleAtFixedRate(memoryInfoRunnable, 0, EmbPrivateConstants.EmbMemoryProfilingSampleIntervalInSeconds, TimeUnit.SECONDS);
    }

    List<EmbMemorySample> getMemorySamplesWithinInterval(long startTimestamp, long endTimestamp) {
        // Filters a copy of the deque, so the sampler thread can keep adding while the window is
        // selected.
        return (List<EmbMemorySample>) TimestampUtils.getWithinInterval(new ArrayList<>(samples), startTimestamp, endTimestamp);
    }

    List<EmbMemorySample> getMemorySamplesDuringSession(EmbSession session) {
        // A session with no end time is queried with 0 as the end.
        return getMemorySamplesWithinInterval(session.getStartTime().getTime(), session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    List<EmbSystemEvent> getMemoryWarningsWithinInterval(long startTimestamp, long endTimestamp) {
        return (List<EmbSystemEvent>) TimestampUtils.getWithinInterval(memoryWarnings, startTimestamp, endTimestamp);
    }

    List<EmbSystemEvent> getMemoryWarningsDuringSession(EmbSession session) {
        return getMemoryWarningsWithinInterval(session.getStartTime().getTime(), session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    // region EmbMemorySample

    private void recordSample() throws InterruptedException {
        // Both values become whole megabytes by integer division, e.g. 52,428,800 bytes gives 50
        // and 1,048,575 bytes gives 0.
        samples.forcePutLast(new EmbMemorySample(getAppHeapMemoryUsed()/BYTES_IN_MB, getSystemMemoryAvailable()/BYTES_IN_MB));
    }

    private long getAppHeapMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();

        // Heap in use is the memory the runtime has reserved minus the part of it still free.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private long getSystemMemoryAvailable() {

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) Embrace.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        return memoryInfo.availMem;
    }

    //endregion

    void handleMemoryWarning() {
        EmbSystemEvent memoryWarning = new EmbSystemEvent();
        memoryWarnings.add(memoryWarning);
    }

    /**
     * Maps the old and new flags to an action: equal flags mean no change, true to false means
     * disable, false to true means enable.
     */
    private EmbMemoryManagerStatus didManagerStatusChanged(boolean isManagerEnabled) {
        if(this.isManagerEnabled == isManagerEnabled) {
            return EmbMemoryManagerStatus.NO_CHANGE;
        } else if(!isManagerEnabled && this.isManagerEnabled) {
            return EmbMemoryManagerStatus.MEMORY_MANAGER_DISABLED;
        } else {
            return EmbMemoryManagerStatus.MEMORY_MANAGER_ENABLED;
        }
    }

    void onManagerStatusChanged(boolean isManagerEnabled) {
        switch (didManagerStatusChanged(isManagerEnabled)) {
            case NO_CHANGE:
                break;
            case MEMORY_MANAGER_ENABLED:
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }
                startObservingMemoryInfo();
                break;
            case MEMORY_MANAGER_DISABLED:
                // The future is set here because this branch is reached only after an enable
                // started the schedule.
                memoryInfoFuture.cancel(true);
                executorService.shutdown();
                try {
                    // Waits up to two seconds for a running sample to finish, then forces the
                    // shutdown if it has not.
                    if (!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    EmbLogger.logWarning("Error while shutting down executor", ie);
                    executorService.shutdownNow();
                    // Restores the interrupt flag, so the caller can still see that the thread was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }

                // Stored data is dropped, so a later enable starts with empty samples and
                // warnings.
                samples.clear();
                memoryWarnings.clear();
                break;
        }

        // Updated last so that didManagerStatusChanged compared against the previous state.
        this.isManagerEnabled = isManagerEnabled;
    }

}
