/*
 * Returns, in a new list and original order, the items whose timestamp lies within the window,
 * with both bounds inclusive.
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

class TimestampUtils {
    static List<? extends Timestamped> getWithinInterval(List<Timestamped> listToFilter,
                                                         long startTime, long endTime) {
        List<Timestamped> filtered = new ArrayList<>();
        for (Timestamped t : listToFilter) {
            // An endTime of zero or less leaves the window open-ended.
            if (t.getTimestamp() >= startTime &&
                    (endTime <= 0 || t.getTimestamp() <= endTime)) {
                filtered.add(t);
            }
        }

        return filtered;
    }
}
