/*
 * Enumerates seven endpoint constants; the enum carries no data or behavior.
 */
package io.embrace.android.embracesdk;

enum EmbEndpoint {
    EmbEndpointConfig,
    EmbEndpointEvents,
    EmbEndpointUsers,
    EmbEndpointSessions,
    EmbEndpointImages,
    EmbEndpointLogs,
    EmbEndpointDebugMessages
}
