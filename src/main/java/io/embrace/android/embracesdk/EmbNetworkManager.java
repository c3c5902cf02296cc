/*
 * Tracks network reachability as a chain of labeled intervals and keeps a log of the last 500
 * network calls, both readable by time window or session. enable sets the flag, reads the current
 * connection and registers a connectivity receiver. Each broadcast then comes back through
 * updateNetworkState, which closes the open interval and opens a new one whenever the connection
 * type changes. disable unregisters the receiver and forgets all stored intervals, calls and the
 * last status. enable, disable, updateNetworkState and the reachability query synchronize on the
 * shared instance.
 */
package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

class EmbNetworkManager {

    private enum EmbNetworkStatus {
        NOT_REACHABLE,
        WIFI,
        WAN
    }

    private static final EmbNetworkManager manager = new EmbNetworkManager();
    private static final int NETWORK_LOG_MAX = 500;

    private boolean isManagerEnabled = false;
    /**
     * Null until the first update, so the first status seen always opens an interval.
     */
    private EmbNetworkStatus embNetworkStatus;

    /**
     * Intervals in time order; only the last one can still be open.
     */
    private List<EmbFilterable> reachabilityIntervals = new ArrayList<>();
    private EmbFixedSizeDeque<EmbFilterable> networkPerformances = new EmbFixedSizeDeque<>(NETWORK_LOG_MAX);
    private BroadcastReceiver broadcastReceiver;


    static EmbNetworkManager getManager() {
        return manager;
    }

    private EmbNetworkManager() {
    }

    void logNetworkCall(String url,
                        String httpMethod,
                        int statusCode,
                        long startTimeMs,
                        long endTimeMs,
                        long bytesSent,
                        long bytesReceived) throws InterruptedException {
        // Once 500 calls are held, each insert drops the oldest.
        networkPerformances.forcePutLast(new EmbNetworkPerformance(url, httpMethod, statusCode, startTimeMs, endTimeMs, bytesSent, bytesReceived));
    }

    private void updateConnectivityWithStatus(EmbNetworkStatus embNetworkStatus) {

        // Repeated reports of the same status leave the open interval untouched; e.g. wifi, wifi,
        // wan gives two intervals, the first closed when wan arrives.
        if (this.embNetworkStatus != embNetworkStatus) {
            this.embNetworkStatus = embNetworkStatus;

            if (!reachabilityIntervals.isEmpty()) {
                EmbInterval interval = (EmbInterval) reachabilityIntervals.get(reachabilityIntervals.size() - 1);
                interval.endInterval();
            }
            EmbInterval interval = new EmbInterval(getNameForNetworkStatus(embNetworkStatus));
            reachabilityIntervals.add(interval);
        }
    }

    /**
     * Converts the label to a status, which updateConnectivityWithStatus turns back into the same
     * label for the new interval.
     */
    private void handleReachabilityChange(String name) {

        EmbNetworkStatus status = getNetworkStatusForName(name);

        updateConnectivityWithStatus(status);
    }

    /**
     * Returns the network reachability intervals between two timestamps.
     *
     * @param startTime the start time
     * @param endTime   the end time
     * @return the reachability intervals
     */
    synchronized List<EmbInterval> getReachabilityIntervalsBetween(long startTime, long endTime) {
        // Holds the lock so a connectivity update cannot change the list while it is being
        // filtered.
        return (List<EmbInterval>) FilterableUtils.filter(reachabilityIntervals, startTime, endTime);
    }

    /**
     * Returns the network reachability intervals during a session.
     *
     * @param session the session
     * @return the reachability intervals
     */
    List<EmbInterval> getReachabilityIntervalsDuringSession(EmbSession session) {
        // A session without an end time is queried with 0 as the end.
        return getReachabilityIntervalsBetween(session.getStartTime().getTime(), session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    /**
     * Gets network requests made between two timestamps
     *
     * @param startTime the start time
     * @param endTime   the end time
     * @return the network performances
     */
    List<EmbNetworkPerformance> getRequestsBetween(long startTime, long endTime) {
        // Filters a copy of the deque taken at call time.
        return (List<EmbNetworkPerformance>) FilterableUtils.filter(new ArrayList<>(networkPerformances), startTime, endTime);
    }

    /**
     * Gets the network performances during a session.
     *
     * @param session the session
     * @return the network performances
     */
    List<EmbNetworkPerformance> getRequestsDuringSession(EmbSession session) {
        return getRequestsBetween(session.getStartTime().getTime(), session.getEndTime() != null ? session.getEndTime().getTime() : 0);
    }

    private String getNameForNetworkStatus(EmbNetworkStatus networkStatus) {

        String name;
        switch (networkStatus) {

            case NOT_REACHABLE:
                name = "none";
                break;
            case WIFI:
                name = "wifi";
                break;
            case WAN:
                name = "wan";
                break;
            default:
                name = "";
                break;
        }

        return name;
    }

    private EmbNetworkStatus getNetworkStatusForName(String name) {

        EmbNetworkStatus status;
        // Any unrecognized label is treated as not reachable.
        switch (name) {
            case "wifi":
                status = EmbNetworkStatus.WIFI;
                break;
            case "wan":
                status = EmbNetworkStatus.WAN;
                break;
            case "none":
            default:
                status = EmbNetworkStatus.NOT_REACHABLE;
                break;
        }

        return status;
    }

    private void registerReceiver() {
        // Registering only when no receiver is held avoids a second registration;
        // unregisterReceiver nulls the field so a later enable registers again.
        if (broadcastReceiver == null) {
            broadcastReceiver = new EmbNetworkChangeBroadcastReceiver();
            IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            Embrace.getContext().registerReceiver(broadcastReceiver, iFilter);
        }
    }

    private void unregisterReceiver() {
        if (broadcastReceiver != null) {
            Embrace.getContext().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    synchronized void enable() {
        if (!isManagerEnabled) {
            // The flag is set before updateNetworkState, which does nothing while the manager is
            // disabled.
            isManagerEnabled = true;
            // Reads the current connection at once instead of waiting for the first broadcast.
            ConnectivityManager connectivityManager = (ConnectivityManager) Embrace.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkState(connectivityManager);
            registerReceiver();
        }
    }

    synchronized void disable() {
        if (isManagerEnabled) {
            unregisterReceiver();

            networkPerformances.clear();
            reachabilityIntervals.clear();
            // Forgotten with the intervals, so enabling again opens an interval for the current
            // network.
            embNetworkStatus = null;

            isManagerEnabled = false;
        }
    }

    synchronized void updateNetworkState(ConnectivityManager connectivityManager) {
        // Calls made while disabled change nothing.
        if (isManagerEnabled) {
            NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();

            if (nInfo != null && nInfo.isConnected()) {
                // The server is told the network is reachable for any connected type, even one the
                // switch below does not map.
                EmbServer.getInstance().handleNetworkReachable();

                // Only mobile and wifi are mapped; other connected types, such as ethernet, leave
                // the current interval open unchanged.
                switch (nInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        handleReachabilityChange("wan");
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        handleReachabilityChange("wifi");
                        break;
                }

            } else {
                // A missing active network, or one that is not connected, is recorded as "none".
                handleReachabilityChange("none");
            }
        }
    }

}
