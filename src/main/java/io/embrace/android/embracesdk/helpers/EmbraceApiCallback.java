/*
 * onSuccess and onError may throw. onException declares no checked exception, so its
 * implementation must handle its own failures.
 */
package io.embrace.android.embracesdk.helpers;

/**
 * Reports the outcome of one request to the Embrace API: a 200 answer, any other answer, or a
 * failure without an answer.
 */
public interface EmbraceApiCallback {
    void onSuccess(String response) throws Exception;

    void onError(String response, int responseCode) throws Exception;

    void onException(Exception exception);
}
