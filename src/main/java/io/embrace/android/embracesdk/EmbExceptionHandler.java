/*
 * Installs itself as the default uncaught-exception handler while keeping the previous one. On a
 * crash it reports through EmbManager when event recording is on, then passes the crash on to that
 * previous handler.
 */
package io.embrace.android.embracesdk;

import android.util.Log;

class EmbExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler originalHandler;

    /**
     * Reads the current default before replacing it, so the earlier handler stays in the chain.
     */
    static void enable() {
        Thread.UncaughtExceptionHandler originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new EmbExceptionHandler(originalExceptionHandler));
    }

    EmbExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        this.originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Crash reporting runs only when EmbManager allows events. A reporting failure is logged
        // so the earlier handler is still called.
        if (EmbManager.getInstance().shouldRecordEvents()) {

            try {
                EmbManager.getInstance().processAndSendCrash(e);
            } catch (EmbraceSdkException error) {
                EmbLogger.logError("Error sending crash event", error);
            }
        }

        if (originalHandler != null) {
            originalHandler.uncaughtException(t, e);
        } else {
            // With no earlier handler the crash is only logged here, with its stack trace.
            EmbLogger.logError(String.format("Exception in thread \"%s\" %s", t.getName(), Log.getStackTraceString(e)));
        }
    }
}
