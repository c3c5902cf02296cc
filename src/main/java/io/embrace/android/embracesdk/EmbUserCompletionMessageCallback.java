/*
 * Success and error callbacks for a user message completion send.
 */
package io.embrace.android.embracesdk;

interface EmbUserCompletionMessageCallback {
    void onSuccess();
    void onError();
}
