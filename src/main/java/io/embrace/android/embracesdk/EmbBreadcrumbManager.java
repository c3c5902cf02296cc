/*
 * Singleton that stores view breadcrumbs and tap breadcrumbs in two EmbFixedSizeDeque instances
 * created with capacities 50 and 100, and answers queries over them. logView records a screen only
 * when it differs from the last recorded screen, while log records every gesture. Session queries
 * return entries whose timestamps fall within the session's start and end times, inclusive at both
 * ends. The recent-entry queries return up to a given number of entries taken from the tail of a
 * deque, tail first.
 */
package io.embrace.android.embracesdk;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

public class EmbBreadcrumbManager {

    private static final Integer EmbBreadcrumbViewLogMax = 50;
    private static final Integer EmbBreadcrumbTapLogMax = 100;

    private static final EmbBreadcrumbManager manager = new EmbBreadcrumbManager();

    static EmbBreadcrumbManager getManager() {
        return manager;
    }

    private final EmbFixedSizeDeque<EmbBreadcrumb> viewLogsDeque;
    private final EmbFixedSizeDeque<EmbBreadcrumb> tapLogsDeque;

    private EmbBreadcrumbManager() {
        viewLogsDeque = new EmbFixedSizeDeque<>(EmbBreadcrumbViewLogMax);
        tapLogsDeque = new EmbFixedSizeDeque<>(EmbBreadcrumbTapLogMax);
    }

    ///////////////////////////////////////////////
    // Functions for storing new breadcrumbs. 
    ///////////////////////////////////////////////
    
    public void logView(String screen, long timestamp) {

        EmbBreadcrumb lastLog = viewLogsDeque.peekLast();
        // Null names are stored as "unknown", so stored screens are never null and getScreen below
        // is safe to call; consecutive null screens are also merged.
        if (screen == null) {
            screen = "unknown";
        }
        // Only consecutive duplicates are skipped: A, A, B, A records A, B, A.
        if (lastLog == null || !lastLog.getScreen().equals(screen)) {
            try {
                viewLogsDeque.forcePutLast(new EmbBreadcrumb(screen, timestamp));
            } catch (InterruptedException e) {
                EmbLogger.logError("Thread was interrupted while attempting to register view breadcrumb.", e);
            }
        }
    }

    public void log(Pair<Float, Float> location, String element, long timestamp, EmbBreadcrumb.EmbBreadcrumbType type) {
        try {
            tapLogsDeque.forcePutLast(new EmbBreadcrumb(location, element, timestamp, type));
        } catch (InterruptedException e) {
            EmbLogger.logError("Thread was interrupted while attempting to register tap breadcrumb.", e);
        }
    }

    ///////////////////////////////////////////////
    // Functions for retrieving breadcrumbs. 
    ///////////////////////////////////////////////
    
    // Retrieving view breadcrumbs
    private List<EmbBreadcrumb> getViewBreadcrumbsAfterTime(long startTime, long endTime) {
        return filterListByStartAndEndTime(viewLogsDeque, startTime, endTime);
    }

    List<EmbBreadcrumb> getViewBreadcrumbsDuringSession(EmbSession session) {
        // Start and end are passed as epoch milliseconds and used as inclusive bounds.
        return getViewBreadcrumbsAfterTime(session.getStartTime().getTime(), session.getEndTime().getTime());
    }

    List<EmbBreadcrumb> getRecentViewBreadcrumbs(int maxNum) {
        return getLastElements(viewLogsDeque, maxNum);
    }
    
    
    // Retrieving tap breadcrumbs
    private List<EmbBreadcrumb> getTapBreadcrumbsAfterTime(long startTime, long endTime) {
        return filterListByStartAndEndTime(tapLogsDeque, startTime, endTime);
    }

    List<EmbBreadcrumb> getTapBreadcrumbsDuringSession(EmbSession session) {
        return getTapBreadcrumbsAfterTime(session.getStartTime().getTime(), session.getEndTime().getTime());
    }
    
    List<EmbBreadcrumb> getRecentTapBreadcrumbs(int maxNum) {
        return getLastElements(tapLogsDeque, maxNum);
    }
    
    
    ///////////////////////////////////////////////
    // Helper functions. 
    ///////////////////////////////////////////////

    private List<EmbBreadcrumb> filterListByStartAndEndTime(Queue<EmbBreadcrumb> listToFilter, long start, long end) {
        List<EmbBreadcrumb> filteredBreadcrumbs = new ArrayList<>();
        for (EmbBreadcrumb breadcrumb : listToFilter) {
            // Timestamps are always set from a primitive long in the constructors, so unboxing
            // here cannot meet null.
            if (breadcrumb.getTimestamp() >= start && breadcrumb.getTimestamp() <= end) {
                filteredBreadcrumbs.add(breadcrumb);
            }
        }
        return filteredBreadcrumbs;
    }
    
    private List<EmbBreadcrumb> getLastElements(Queue<EmbBreadcrumb> listToFilter, int maxNum) {
        List<EmbBreadcrumb> lastElementsList = new ArrayList<>();
        Stack<EmbBreadcrumb> stack = new Stack<>();
        // Elements are pushed in the queue's iteration order, so pops return the tail end first.
        stack.addAll(listToFilter);
        int currentIndex = listToFilter.size()-1;
        // With size 5 and maxNum 3, currentIndex runs 4, 3, 2 and three elements are popped. If
        // maxNum is at least the size, every element is returned; if it is zero or negative,
        // nothing is.
        while (currentIndex > listToFilter.size()-1 - maxNum && currentIndex >= 0) {
            lastElementsList.add(stack.pop());
            currentIndex--;
        }
        return lastElementsList;
    }
}
