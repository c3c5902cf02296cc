/*
 * Declares start and end times, as longs, that implementing types must supply.
 */
package io.embrace.android.embracesdk;

interface EmbFilterable {
    long getStartTime();
    long getEndTime();
}
