/*
 * Builds a new list of the items whose time span overlaps the window from startTime to endTime,
 * keeping their original order.
 */
package io.embrace.android.embracesdk;

import java.util.ArrayList;
import java.util.List;

class FilterableUtils {

    private FilterableUtils() { }

    static List<? extends EmbFilterable> filter(
            List<EmbFilterable> listToFilter,
            long startTime,
            long endTime) {
        List<EmbFilterable> filtered = new ArrayList<EmbFilterable>();
        for (EmbFilterable filterable : listToFilter) {
            long filterableStartTime = filterable.getStartTime();
            long filterableEndTime = filterable.getEndTime();

            // An end of zero or less counts as still open, so an item starting at 5 with end 0 is
            // kept for window 10 to 20.
            if (filterableStartTime > endTime || (filterableEndTime > 0 && filterableEndTime < startTime)) {
                continue;
            }

            filtered.add(filterable);
        }

        return filtered;
    }
}
