/*
 * A checked exception carrying an optional message and an optional underlying cause.
 */
package io.embrace.android.embracesdk;

class EmbraceSdkException extends Exception {
    EmbraceSdkException() {
        super();
    }

    EmbraceSdkException(String message) {
        super(message);
    }

    EmbraceSdkException(String message, Throwable exception) {
        super(message, exception);
    }
}
