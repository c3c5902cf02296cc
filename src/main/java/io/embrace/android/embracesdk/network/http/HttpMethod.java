/*
 * The nine HTTP methods, GET to PATCH, that a logged network call can carry.
 */
package io.embrace.android.embracesdk.network.http;

/**
 * HTTP methods of a network call logged through Embrace.logNetworkCall; the SDK records name().
 */
public enum HttpMethod {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    CONNECT,
    OPTIONS,
    TRACE,
    PATCH
}
