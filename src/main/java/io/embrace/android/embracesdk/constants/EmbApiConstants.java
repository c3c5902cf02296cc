/*
 * Defines the short string keys that name fields in the SDK's messages, grouped by section, along
 * with a message format version number. Every member is public static final, so callers read the
 * values without an instance, and the private constructor keeps the class from being created. Many
 * short values repeat from one group to another. A string alone therefore does not tell which
 * section a field belongs to, and each constant can be changed without touching another that
 * shares its text.
 */
package io.embrace.android.embracesdk.constants;

/**
 * This class references the predefined keys in the API.
 */
public class EmbApiConstants {


    /**
     * Session message keys
     */
    public static final String EmbSessionInfoBodyKey = "s";

    /**
     * "tl" is also the value of EmbBreadcrumbTapLocationKey; the two fields are separate, so
     * editing one leaves the other as it is.
     */
    public static final String EmbTelephonyBodyKey = "tl";

    /**
     * "st" is shared with EmbEventAppStateKey, EmbUserInformationStreakerKey, EmbIntervalStartKey
     * and EmbNetworkPerformanceStartTimeKey, so the same text stands for different fields
     * depending on the section.
     */
    public static final String EmbSessionStartTimeKey = "st";

    /**
     * "id" is reused by EmbEventStoryIdKey, EmbUserInformationIdKey and EmbCrashExceptionIdKey.
     */
    public static final String EmbSessionIdKey = "id";

    public static final String EmbSessionTypeKey = "t";

    /**
     * "tt" is also EmbBreadcrumbTapTargetKey and EmbStackTraceKey.
     */
    public static final String EmbSessionTerminationTimeKey = "tt";

    public static final String EmbSessionLastHeartbeatTimeKey = "ht";

    /**
     * "et" is the same text as EmbEventInfoBodyKey and EmbNetworkPerformanceEndTimeKey, so a
     * session end time and the event info body carry the same key string.
     */
    public static final String EmbSessionEndTimeKey = "et";

    /**
     * "ce" is also used by EmbDeviceMncKey and EmbCrashReportsCleanExitKey.
     */
    public static final String EmbSessionEndedCleanlyKey = "ce";

    public static final String EmbSessionColdStartKey = "cs";

    public static final String EmbSessionReceivedTerminationKey = "tr";

    public static final String EmbSessionPreviousSessionReceivedTerminationKey = "lt";

    public static final String EmbSessionNumberKey = "sn";

    public static final String EmbSessionLastStateKey = "ls";

    public static final String EmbSessionInfoLogIdsKey = "il";

    public static final String EmbSessionErrorLogIdsKey = "el";

    public static final String EmbSessionStoryIdsKey = "ss";

    /**
     * Session battery level uses "ba", while the performance group's battery level uses "bt"; the
     * two are different keys.
     */
    public static final String EmbSessionBatteryLevelKey = "ba";

    /**
     * Event info keys
     */
    public static final String EmbEventInfoBodyKey = "et";

    public static final String EmbEventNameKey = "n";

    public static final String EmbEventTypeKey = "t";

    /**
     * "li" matches EmbUserInformationLoggedInKey in the user group.
     */
    public static final String EmbEventLogMessageIdKey = "li";

    public static final String EmbEventTimestampKey = "ts";

    public static final String EmbEventSessionKey = "si";

    public static final String EmbEventNetworkInterfaceKey = "ni";

    /**
     * "pr" matches EmbPerformanceSessionProblemRequestsKey in the session performance group.
     */
    public static final String EmbEventCustomPropertiesKey = "pr";

    public static final String EmbEventStoryIdKey = "id";

    public static final String EmbEventDurationKey = "du";

    public static final String EmbEventAppStateKey = "st";

    public static final String EmbEventScreenshotTakenKey = "sc";

    public static final String EmbEventLateThresholdKey = "th";
    /**
     * User info keys
     */
    public static final String EmbUserInfoBodyKey = "u";

    public static final String EmbUserInformationIdKey = "id";

    public static final String EmbUserInformationEmailKey = "em";

    public static final String EmbUserInformationUsernameKey = "un";

    public static final String EmbUserInformationLoggedInKey = "li";

    /**
     * "p" is the same text as EmbAppPerformanceBodyKey.
     */
    public static final String EmbUserInformationPayerKey = "p";

    public static final String EmbUserInformationFirstDayKey = "fd";

    public static final String EmbUserInformationPowerUserKey = "pu";

    public static final String EmbUserInformationSellerKey = "sl";

    public static final String EmbUserInformationHeavyWalletKey = "hw";

    public static final String EmbUserInformationLightWalletKey = "lw";

    /**
     * "rd" is the same text as EmbPerformanceSessionRequestTimelineKey.
     */
    public static final String EmbUserInformationRedeemerKey = "rd";

    public static final String EmbUserInformationStreakerKey = "st";

    public static final String EmbUserInformationPersonasKey = "per";
    /**
     * Memory sample keys
     */
    public static final String EmbMemorySampleTimestampKey = "ts";

    /**
     * Pairs with EmbMemorySampleTimestampKey, whose "ts" is also the timestamp key for events, tap
     * breadcrumbs and debug messages.
     */
    public static final String EmbMemorySampleMemoryUsedKey = "us";

    public static final String EmbMemorySampleMemoryFreeKey = "fr";
    /**
     * Session Performance keys
     */
    public static final String EmbAppPerformanceBodyKey = "p";

    public static final String EmbPerformanceSessionNetworkInfoKey = "hr";

    public static final String EmbPerformanceSessionRequestTimelineKey = "rd";

    public static final String EmbPerformanceSessionStatusCountsKey = "rs";

    public static final String EmbPerformanceSessionProblemRequestsKey = "pr";
    /**
     * App Information keys
     */
    public static final String EmbAppInfoBodyKey = "a";

    public static final String EmbSdkVersionAppKey = "sdk";

    public static final String EmbSdkSimpleVersionAppKey = "sdc";

    /**
     * "v" is also EmbMessageFormatVersionKey, EmbIntervalValueKey and
     * EmbDebugMessageAdditionalInfoKey.
     */
    public static final String EmbAppVersionKey = "v";

    public static final String EmbAppVersionUpdatedKey = "vu";

    public static final String EmbOsVersionUpdatedKey = "ou";

    public static final String EmbAppEnvironmentKey = "e";

    /**
     * Device Information keys
     */
    public static final String EmbDeviceInfoBodyKey = "d";

    public static final String EmbDeviceManufacturerKey = "dm";

    public static final String EmbDeviceModelKey = "do";

    public static final String EmbDeviceOsTypeKey = "os";

    public static final String EmbDeviceOsVersionKey = "ov";

    public static final String EmbDeviceOsVersionCodeKey = "oc";

    public static final String EmbDeviceArchitectureKey = "da";

    public static final String EmbDeviceLocaleKey = "lc";

    public static final String EmbDeviceVendorIdKey = "vi";

    public static final String EmbDeviceScreenResolutionKey = "sr";

    public static final String EmbDeviceSystemMemoryKey = "ms";

    public static final String EmbDeviceFreeDiskSpaceKey = "fs";

    public static final String EmbDeviceUptimeKey = "up";

    public static final String EmbDeviceJailbrokenKey = "jb";

    public static final String EmbDeviceAppDiskUsageKey = "as";

    public static final String EmbDeviceTimezoneNameKey = "tz";

    public static final String EmbDeviceCarrierNameKey = "cn";

    public static final String EmbDeviceCarrierCountryKey = "ci";

    public static final String EmbDeviceMccKey = "cc";

    /**
     * "ce" here names the MNC, while the session and crash groups use the same string for clean
     * endings.
     */
    public static final String EmbDeviceMncKey = "ce";

    /**
     * Tap Breadcrumb keys
     */
    public static final String EmbTapBreadcrumbsKey = "tb";

    public static final String EmbBreadcrumbTapTypeKey = "t";

    public static final String EmbBreadcrumbViewNameKey = "vn";

    public static final String EmbBreadcrumbTimestampKey = "ts";

    public static final String EmbBreadcrumbTapLocationKey = "tl";

    /**
     * "tt" repeats the session termination time and stack trace key strings.
     */
    public static final String EmbBreadcrumbTapTargetKey = "tt";

    /**
     * View Breadcrumb keys
     */
    public static final String EmbViewBreadcrumbsKey = "vb";

    /**
     * Crash Exception keys
     */
    public static final String EmbCrashExceptionDataKey = "ex";

    /**
     * "n" equals EmbEventNameKey, and "m" on the next constant equals EmbDebugMessageNameKey.
     */
    public static final String EmbCrashExceptionExceptionNameKey = "n";

    public static final String EmbCrashExceptionExceptionMessageKey = "m";

    public static final String EmbCrashExceptionIdKey = "id";

    /**
     * Performace Information keys
     */
    public static final String EmbPerformanceBatteryLevelKey = "bt";

    public static final String EmbPerformanceMemoryWarningsKey = "mw";

    public static final String EmbPerformanceBatteryMeasurementsKey = "bm";

    public static final String EmbPerformanceDiskSpaceKey = "ds";

    public static final String EmbPerformanceMemoryUsageKey = "me";

    public static final String EmbPerformanceCPUIntervalsKey = "cp";

    public static final String EmbPerformanceNetInterfaceIntervalsKey = "ns";

    public static final String EmbPerformanceChargingIntervalsKey = "bc";

    public static final String EmbPerformanceLowPowerModeIntervalsKey = "lp";

    public static final String EmbPerformanceInactiveIntervalsKey = "ia";

    public static final String EmbPerformanceNetworkRequestsKey = "nr";

    /**
     * Stack Information keys
     */
    public static final String EmbStackInfoBodyKey = "sk";

    /**
     * "tt" is shared with EmbSessionTerminationTimeKey and EmbBreadcrumbTapTargetKey.
     */
    public static final String EmbStackTraceKey = "tt";

    /**
     * Message Format key
     */
    public static final String EmbMessageFormatVersionKey = "v";

    /**
     * Message Format Version number
     */
    public static final Integer EmbMessageFormatVersion = 11;

    /**
     * Interval value keys
     */
    public static final String EmbIntervalStartKey = "st";

    /**
     * Together with EmbIntervalStartKey ("st"), marks the two ends of an interval, and
     * EmbIntervalValueKey holds its value.
     */
    public static final String EmbIntervalEndKey = "en";

    public static final String EmbIntervalValueKey = "v";

    /**
     * Breadcrumb key
     */
    public static final String EmbBreadcrumbsBodyKey = "br";

    /**
     * Crash keys
     */
    public static final String EmbCrashReportsBodyKey = "cr";
    public static final String EmbCrashReportsCleanExitKey = "ce";

    /**
     * Debug Message keys
     */
    public static final String EmbDebugMessageInfoKey = "db";
    /**
     * "m" matches EmbCrashExceptionExceptionMessageKey, and "ex" two lines below matches
     * EmbCrashExceptionDataKey.
     */
    public static final String EmbDebugMessageNameKey = "m";
    public static final String EmbDebugMessageTypeKey = "sv";
    public static final String EmbDebugMessageTimestampKey = "ts";
    public static final String EmbDebugMessageExceptionKey = "ex";
    public static final String EmbDebugMessageAdditionalInfoKey = "v";

    /**
     * Build UUID key
     */
    public static final String EmbBuildUUIDKey = "bi";

    /**
     * Bundle version key
     */
    public static final String EmbBundleVersionKey = "bv";

    /**
     * Network information keys
     */
    public static final String EmbNetworkInfoRequestsKey = "rq";

    /**
     * "rc" is also the text of EmbNetworkPerformanceResponseCodeKey, so a request count and a
     * response code share a key string.
     */
    public static final String EmbNetworkInfoRequestsCountKey = "rc";

    /**
     * Per-request network performance keys follow; several repeat strings from other groups, such
     * as "st", "et" and "bi".
     */
    public static final String EmbNetworkPerformanceHTTPMethodKey = "x";
    public static final String EmbNetworkPerformanceUrlKey = "url";
    public static final String EmbNetworkPerformanceStartTimeKey = "st";
    public static final String EmbNetworkPerformanceResponseCodeKey = "rc";
    public static final String EmbNetworkPerformanceDurationKey = "dur";
    public static final String EmbNetworkPerformanceRequestIdKey = "rid";
    public static final String EmbNetworkPerformanceEndTimeKey = "et";
    /**
     * "bi" is the same text as EmbBuildUUIDKey, so bytes in and the build UUID share a key string.
     */
    public static final String EmbNetworkPerformanceBytesInKey = "bi";
    public static final String EmbNetworkPerformanceBytesOutKey = "bo";

    /**
     * Private, so the constants can only be read through the class and no instance can be made
     * from outside it.
     */
    private EmbApiConstants() {
        // private constructor to prevent creation
    }
}
