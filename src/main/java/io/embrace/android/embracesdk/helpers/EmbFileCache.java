/*
 * Plain constants with no fields or behavior, one for each kind of cached data. A new constant
 * needs a matching file in EmbFileUtils.
 */
package io.embrace.android.embracesdk.helpers;

/**
 * The SDK's cache files; EmbFileUtils maps each one to its file.
 */
public enum EmbFileCache {
    EmbFileCacheConfig,
    EmbFileCacheEvents,
    EmbFileCacheSessions,
    EmbFileCacheRequests,
    EmbFileCacheCPUSpikes,
    EmbFileCacheMemory,
    EmbFileCacheActiveStories,
    EmbFileCacheFailedEvents,
    EmbFileCacheFailedSessions,
    EmbFileCacheUnsentSessions,
    EmbFileCacheTerminationMessage,
    EmbFileCacheFailedSessionStartMessages,
    EmbFileCacheFailedScreenshots,
    EmbFileCacheFailedDebugMessages
}
