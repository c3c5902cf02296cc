package io.embrace.android.embracesdk;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Samples this process's share of device CPU time from /proc every 100 ms while enabled. It
 * records intervals where that share reaches 90% or more. Sampling starts only through
 * onManagerStatusChanged(true).
 */
class EmbProcessManager {

    private final static int SAMPLE_INTERVAL_IN_MILLISECONDS = 100;
    private final static long SHUTDOWN_TIMEOUT_MS = 2000;

    private EmbInterval currentInterval = null;
    private ScheduledExecutorService executorService;
    private Future cpuInfoFuture;
    private BufferedReader procStatsBufferedReader;
    private BufferedReader procStatsPidBufferedReader;
    private boolean isManagerEnabled;
    private boolean inHighCpuPeriod;
    private long totalUpTimeBefore;
    /**
     * These hold the previous readings. totalUpTimeBefore == 0 means no baseline has been taken
     * yet.
     */
    private long totalProcessCpuTimeBefore;

    private final List<EmbFilterable> criticalIntervals;

    private Runnable cpuInfoRunnable = new Runnable() {
        @Override
        public void run() {
            recordSample();
        }
    };

    private static final EmbProcessManager manager = new EmbProcessManager();

    static EmbProcessManager getManager() {
        return manager;
    }

    private EmbProcessManager() {
        isManagerEnabled = false;
        inHighCpuPeriod = false;

        // The sampling thread adds to it while sessions and events read it.
        criticalIntervals = Collections.synchronizedList(new ArrayList<EmbFilterable>());
        executorService = Executors.newSingleThreadScheduledExecutor();
    }

    private void startObservingCpuInfo() {
        cpuInfoFuture = executorService.scheduleAtFixedRate(cpuInfoRunnable,
                0, SAMPLE_INTERVAL_IN_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private Float readCpuUsage() {
        // Each read takes only the first line, so both files are reopened on every sample to read
        // current values from the start.
        closeBufferedReaderStreams();
        openBufferedReaderStreams();

        Float result = null;

        long totalUpTime = getTotalUpTime();
        long totalProcessCpuTime = getTotalProcessCpuTime();

        // -1 from either reader means a read failed. That sample is skipped and the old baseline
        // is kept.
        if (totalUpTime > -1 && totalProcessCpuTime > -1) {
            // The first valid sample only sets the baseline and returns null.
            if (totalUpTimeBefore != 0) {
                long totalUpTimeDiff = totalUpTime - totalUpTimeBefore;
                long totalProcessCpuTimeDiff = totalProcessCpuTime - totalProcessCpuTimeBefore;
                // A zero difference would divide by zero, so the sample yields null instead.
                if (totalUpTimeDiff > 0) {
                    // Process time over device time between two samples. For example, device
                    // 1000→1100 and process 200→295 give 95/100 = 0.95, which counts as high
                    // utilization.
                    result = restrictPercentage(totalProcessCpuTimeDiff / (float) totalUpTimeDiff);
                } else {
                    result = null;
                }
            }

            totalUpTimeBefore = totalUpTime;
            totalProcessCpuTimeBefore = totalProcessCpuTime;
        }

        return result;
    }

    /**
     * Reads the up time from the /proc/stat file constructs a string as follows:
     * String[] /proc/stat file as:
     * <p/>
     * cpu  user_time nice_time system_time idle_time iowait_time irq_time softirq_time steal_time
     * <p/>
     * Then sums up all of the times and returns the total up time for the entire device's CPU
     *
     * @return the total up time for the device's CPU
     */
    private long getTotalUpTime() {
        long totalUpTime = -1;

        if (procStatsBufferedReader != null) {
            try {
                String line = procStatsBufferedReader.readLine();
                // The limit of 9 keeps the steal time and any later fields together in tokens[8],
                // unused. tokens[0] is "cpu", and "[ ]+" absorbs the double space after it.
                String[] tokens = line.split("[ ]+", 9);

                long userTime = Long.parseLong(tokens[1]);
                long niceTime = Long.parseLong(tokens[2]);
                long systemTime = Long.parseLong(tokens[3]);
                long idleTime = Long.parseLong(tokens[4]);
                long ioWaitTime = Long.parseLong(tokens[5]);
                long irqTime = Long.parseLong(tokens[6]);
                long softIrqTime = Long.parseLong(tokens[7]);

                // The sum includes idle time, so it is total elapsed CPU time across the device,
                // not busy time.
                totalUpTime = userTime
                        + niceTime
                        + systemTime
                        + idleTime
                        + ioWaitTime
                        + irqTime
                        + softIrqTime;
            } catch (IOException e) {
                EmbLogger.logError("error reading file stream", e);
            }
        } else {
            EmbLogger.logError(String.format("File stream %s is not opened", "/proc/stat"));
        }
        return totalUpTime;
    }

    /**
     * Reads the cpu time for the process and constructs a string during the following:
     * cat /proc/self/stat "…27473 27473 0 1 27473 1076 0 0 1806 17 11400 23669 49 19 20 0 11 0
     * 95264 96202752 6948 4294967295 1 1 0 0 0 0 0 0 4612 1 1082136575 0 0 17 1 0 0 0 0 0 0 0 0 0…"
     * <p/>
     * Then sums up all of the times and returns the total up time for the process
     *
     * @return the total process cpu time for the given pid
     */
    private long getTotalProcessCpuTime() {
        long totalProcessCpuTime = -1;

        if (procStatsPidBufferedReader != null) {
            try {
                String line = procStatsPidBufferedReader.readLine();
                // With limit 18, indexes 13–16 are utime, stime, cutime and cstime. Those are
                // fields 14–17 of /proc/<pid>/stat.
                String[] tokens = line.split("[ ]+", 18);

                long utimeTime = Long.parseLong(tokens[13]);
                long stimeTime = Long.parseLong(tokens[14]);
                long cutimeTime = Long.parseLong(tokens[15]);
                long cstimeTime = Long.parseLong(tokens[16]);

                totalProcessCpuTime = utimeTime
                        + stimeTime
                        + cutimeTime
                        + cstimeTime;
            } catch (IOException e) {
                EmbLogger.logError("error reading file stream", e);
            }
        } else {
            EmbLogger.logError(String.format("File stream %s is not opened",
                    "/proc/" + android.os.Process.myPid() + "/stat"));
        }
        return totalProcessCpuTime;
    }

    /**
     * Records a CPU sample and adds or removes from criticalIntervals based on it
     */
    private void recordSample() {
        Float cpuPercentage = readCpuUsage();
        if (cpuPercentage != null) {
            // A value of exactly 0.90 counts as high.
            boolean isHighUtilization = cpuPercentage >= EmbPrivateConstants.EmbCpuProfilingCriticalThreshold;
            // Only transitions open or close intervals, so a run of high samples extends a single
            // interval.
            if (isHighUtilization && !inHighCpuPeriod) {
                startHighUtilizationPeriod();
            } else if (!isHighUtilization && inHighCpuPeriod) {
                endHighUtilizationPeriod();
            }
        }
    }

    /**
     * Fetches the critical events in-between the particular intervals. The events filter out
     * from the list the ones that are under the minimum amount of 50 ms
     *
     * @param intervalStartTime beginning of the interval
     * @param intervalEndTime   end of the interval
     * @return list of EmbIntervals where the CPU load has been in full utilization
     */
    List<EmbInterval> getCriticalIntervalsBetweenWithDuration(long intervalStartTime,
                                                              long intervalEndTime) {
        // Intervals shorter than 50 are dropped.
        return getCriticalIntervalsBetweenWithDuration(intervalStartTime, intervalEndTime, EmbPrivateConstants.EmbCriticalIntervalDuration);
    }

    private List<EmbInterval> getCriticalIntervalsBetweenWithDuration(long intervalStartTime,
                                                                      long intervalEndTime,
                                                                      long duration) {
        List<EmbInterval> filtered;
        synchronized (criticalIntervals) {
            filtered = (List<EmbInterval>) FilterableUtils
                .filter(criticalIntervals, intervalStartTime, intervalEndTime);
        }

        Iterator<EmbInterval> cursor = filtered.iterator();
        while(cursor.hasNext()) {
            EmbInterval e = cursor.next();
            // Intervals whose duration is below the given minimum are removed from the result.
            if(e.getDuration() < duration) {
                cursor.remove();
            }
        }

        return filtered;
    }

    /**
     * Retrieves a list of critical intervals during a particular session. A session without an
     * end time is passed on with an end timestamp of 0.
     *
     * @param session that is being captured
     * @return List of EmbIntervals containing the period of CPU load full capacity
     */
    List<EmbInterval> getCriticalIntervalsDuringSession(EmbSession session) {
        // An open session is queried with endTime 0; FilterableUtils.filter decides what 0 means.
        long endTime = session.getEndTime() != null
                ? session.getEndTime().getTime()
                : 0;

        return getCriticalIntervalsBetweenWithDuration(session.getStartTime().getTime(), endTime);
    }

    /**
     * Starts a new interval of high CPU utilization
     */
    private void startHighUtilizationPeriod() {
        inHighCpuPeriod = true;
        EmbInterval newInterval = new EmbInterval();
        criticalIntervals.add(newInterval);
        currentInterval = newInterval;
    }

    /**
     * Ends the current interval of high CPU utilization, if any
     */
    private void endHighUtilizationPeriod() {
        inHighCpuPeriod = false;
        if (currentInterval != null) {
            currentInterval.endInterval();
            currentInterval = null;
        }
    }

    /**
     * Checks to see if the process manager been enabled / disabled or has it not had a status change.
     *
     * @param isManagerEnabled whether or not the manager is enabled
     * @return EmbProcessManagerStatus the kind of status change
     */
    private EmbProcessManagerStatus didManagerStatusChanged(boolean isManagerEnabled) {
        return this.isManagerEnabled == isManagerEnabled
                ? EmbProcessManagerStatus.NO_CHANGE
                : !isManagerEnabled && this.isManagerEnabled
                        ? EmbProcessManagerStatus.PROCESS_MANAGER_DISABLED
                        : EmbProcessManagerStatus.PROCESS_MANAGER_ENABLED;
    }

    /**
     * Called when the status of the manager changes.
     * If the status changed to false, it cancels the recording of any new samples of CPU usage.
     * If it is switched to true, it restarts the recording of data.
     */
    synchronized void onManagerStatusChanged(boolean isManagerEnabled) {

        switch(didManagerStatusChanged(isManagerEnabled)) {
            case PROCESS_MANAGER_DISABLED:
                executorService.shutdown();
                // cancel(true) interrupts a sample that is already running.
                cpuInfoFuture.cancel(true);

                try {
                    // Waits up to 2000 ms before forcing shutdownNow.
                    if(!executorService.awaitTermination(SHUTDOWN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        EmbLogger.logWarning("Executor service was not safely terminated.");
                        executorService.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    EmbLogger.logWarning("Error while shutting down executor", e);
                    executorService.shutdownNow();
                    // Restores the interrupt flag so the caller can still see the interrupt.
                    Thread.currentThread().interrupt();
                }


                // The list is cleared first. Ending the open interval afterwards only resets
                // currentInterval and inHighCpuPeriod, because that interval is no longer stored.
                criticalIntervals.clear();

                if (inHighCpuPeriod) {
                     endHighUtilizationPeriod();
                }

                // The streams are reopened when the manager is enabled again.
                closeBufferedReaderStreams();
                break;

            case PROCESS_MANAGER_ENABLED:
                // A shut-down executor cannot be restarted, so a new one is created before
                // scheduling again.
                if (executorService.isShutdown()) {
                    executorService = Executors.newSingleThreadScheduledExecutor();
                }

                openBufferedReaderStreams();
                startObservingCpuInfo();
                break;
            default:
        }

        // Stored after the switch so that the next call compares against this value.
        this.isManagerEnabled = isManagerEnabled;
    }

    /**
     * If the value of the percentage is greater than 1, it is set to 1
     *
     * @param percentage the calculated percentage of process cpu
     * @return the percentage capped at 1
     */
    private float restrictPercentage(float percentage) {
        // Only the upper bound is applied. For example, 1.3 becomes 1.0.
        return percentage > 1.0f ? 1.0f : percentage;
    }

    /**
     * A file that fails to open leaves its reader null. The getters log this and return -1, so the
     * sample is skipped.
     */
    private synchronized void openBufferedReaderStreams() {
        try {
            procStatsBufferedReader = new BufferedReader(new FileReader("/proc/stat"));
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error opening stream", e);
            procStatsBufferedReader = null;
        }

        try {
            procStatsPidBufferedReader =
                    new BufferedReader(new FileReader(
                            "/proc/" + android.os.Process.myPid() + "/stat"));
        } catch (FileNotFoundException e) {
            EmbLogger.logError("error opening stream", e);
            procStatsPidBufferedReader = null;
        }
    }

    private synchronized void closeBufferedReaderStreams() {
        if (procStatsBufferedReader != null) {
            try {
                procStatsBufferedReader.close();
            } catch (IOException e) {
                EmbLogger.logError("error closing stream", e);
            } finally {
                // The field is cleared even if close fails, so a closed reader is never read
                // again.
                procStatsBufferedReader = null;
            }
        }

        if (procStatsPidBufferedReader != null) {
            try {
                procStatsPidBufferedReader.close();
            } catch (IOException e) {
                EmbLogger.logError("error closing stream", e);
            } finally {
                procStatsPidBufferedReader = null;
            }
        }
    }

    private enum EmbProcessManagerStatus {
        NO_CHANGE,
        PROCESS_MANAGER_ENABLED,
        PROCESS_MANAGER_DISABLED
    }
}
