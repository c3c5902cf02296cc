/*
 * Four ordered constants. Inserting a level between two others shifts every later ordinal used in
 * comparisons.
 */
package io.embrace.android.embracesdk.helpers;

/**
 * Levels of the SDK's own log output. EmbLogger compares ordinals, so the levels are declared from
 * the most to the least verbose.
 */
public enum EmbLogLevel {
    EmbLogLevelDebug,
    EmbLogLevelInfo,
    EmbLogLevelWarning,
    EmbLogLevelError
}
