/*
 * Exposes one time value per item for TimestampUtils window filtering.
 */
package io.embrace.android.embracesdk;

interface Timestamped {
    long getTimestamp();
}
