package io.embrace.android.embracesdk.constants;

/**
 * Internal constants used by the SDK.
 */
public class EmbPrivateConstants {

    /**
     * The URL path to Network Performance Requests
     */
    public static final String EmbMessageTypeNetworkPerformance = "npe";

    /**
     * Constant to define the amount of time to wait inbetween retries.
     */
    public static final int EmbMessageRetryIntervalInMilliseconds = 500;

    /**
     * Maximum URL length
     */
    public static final int EmbMaxUrlLength = 2000;

    /**
     * The standard delay between checking the status of the application
     */
    public static final int EmbAppStateCheckDelay = 500;

    /**
     * Application state constants
     */
    public static final String EmbApplicationStateActive = "active";

    /**
     * Application state constants
     */
    public static final String EmbApplicationStateInactive = "inactive";

    /**
     * Default interval to collect memory data in seconds
     */
    public static final int EmbMemoryProfilingSampleIntervalInSeconds = 2;

    /**
     * CPU % considered critical
     */
    public static final float EmbCpuProfilingCriticalThreshold = 0.9F;

    /**
     * Duration of critical intervals
     */
    public static final long EmbCriticalIntervalDuration = 50;

    /**
     * Default progress event late threshold
     */
    public static final long EmbDefaultEventLateThresholdInMilliseconds = 5000;

    /**
     * Minimum progress event late threshold
     */
    public static final int EmbMinimumEventLateThresholdInMilliseconds = 100;

    /**
     * Maximum progress event threshold
     */
    public static final int EmbMaximumEventLateThresholdInMilliseconds = 120000;

    /**
     * Maximum username length
     */
    public static final int EmbUsernameMaximumAllowedLength = 64;


    /**
     * Crash event name
     */
    public static final String EmbEventCrashName = "_crash_report";

    /**
     * String representation of the WAN network type
     */
    public static final String EmbNetworkWan = "wan";

    /**
     * String representation of the Wifi network type
     */
    public static final String EmbNetworkWifi = "wifi";

    /**
     * String representation of the none network type
     */
    public static final String EmbNetworkNone = "none";

    /**
     * The size of the taps to be kept
     */
    public static final int EmbBreadcrumbTapSize = 20;

    /**
     * The nax size of view breadcrumbs to be kept
     */
    public static final int EmbBreadcrumbViewSize = 5;

    /**
     * Key for the cydia jailbreak check
     */
    public static final String EmbDeviceCydiaJailbrokenKey = "cydia";

    /**
     * Header Keys
     */
    public static final String EmbStoryIdHeader = "story_id_header";
    /**
     * These header names use snake_case, unlike the "x-emb-" request headers below. Copy each
     * value exactly as written.
     */
    public static final String EmbLogIdHeader = "log_id_header";
    /**
     * The content types below are kept as full MIME strings, so compare them as written.
     */
    public static final String EmbInternalContentTypeHeader = "internal_content_type";

    /**
     * Common content types
     */
    public static final String EmbOctetStreamContentType = "application/octet-stream";
    public static final String EmbJsonContentType = "application/json";

    /**
     * Delimiter used to separate custom names.
     */
    public static final String EmbEventInternalNameDelimiter = "#";

    /**
     * Notification name for network performance measurements
     */
    public static final String EmbNetworkPerformanceMeasurementNotification = "emb.networkperformance";

    /**
     * Field used to transmit network performance metrics.
     */
    public static final String EmbNetworkPerformanceUserInfoKey = "EMBNetworkPerformance";

    /**
     * Default value for slow network threshold
     */
    public static final int EmbDefaultSlowRequestThresholdInMilliseconds = 500;

    /**
     * Network request timestamp header
     */
    public static final String EmbNetworkRequestStartTimeHeader = "x-emb-st";

    /**
     * Network request id header
     */
    public static final String EmbNetworkRequestIdHeader = "x-emb-id";

    /**
     * The number of seconds in a day.
     */
    public static final int EmbOneDayTimeIntervalInSeconds = 86400;

    /**
     * Breadcrumb manager singleton key
     */
    public static final String EmbBreadcrumbManagerSingletonKey = "breadcrumb_manager";

    /**
     * Application state manager singleton key
     */
    public static final String EmbApplicationStateManagerSingletonKey = "application_state_manager";

    /**
     * Proc file base name
     */
    public static final String EmbProcessFilename = "/proc/";

    /**
     * Stats file name
     */
    public static final String EmbStatsFilename = "stat";

    /**
     * Config keys
     */
    public static final String EmbConfigEventLimitsInfoKey = "event_limits";

    /**
     * The leading underscore matches the style of the crash event name "_crash_report".
     */
    public static final String EmbConfigLimitsDefaultKey = "_default";

    /**
     * The value "request_latency" does not repeat the constant's name. The default for this
     * threshold is EmbDefaultSlowRequestThresholdInMilliseconds (500).
     */
    public static final String EmbConfigSlowRequestThresholdKey = "request_latency";

    /**
     * "offset" and "threshold" are generic names, so their meaning depends on which config object
     * they are read from.
     */
    public static final String EmbConfigOffsetKey = "offset";

    public static final String EmbConfigThresholdKey = "threshold";


    /**
     * This config key is "personas", while user info sends personas under the key "per".
     */
    public static final String EmbConfigPersonasKey = "personas";

    /**
     * The config key is "screenshots_enabled", while events report a taken screenshot under "sc".
     */
    public static final String EmbConfigScreenshotsEnabledKey = "screenshots_enabled";

    /**
     * Unlike the other config keys, this value is camelCase ("hostAppId") and the constant uses a
     * different naming style. Match it exactly.
     */
    public static final String HOST_APPLICATION_ID = "hostAppId";
}
