package io.embrace.android.embracesdk;

import android.util.Log;

import io.embrace.android.embracesdk.helpers.EmbLogLevel;

import java.util.Map;
import java.util.Stack;

/**
 * This class is responsible for logging messages from the SDK at different levels
 */
final class EmbLogger {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private EmbLogger() {}

    static void logDebug(String msg) {
        // The shorter overloads pass null for the exception and the extra info.
        logDebug(msg, null, null);
    }

    static void logDebug(String msg, Exception e) {
        logDebug(msg, e, null);
    }

    /**
     * Generates an {@link EmbDebugMessage} with the provided message and log debug, the exception can be null.
     * @param msg the message sent to the {@link EmbDebugMessage}
     * @param e the {@link Exception} sent to the {@link EmbDebugMessage}
     */
    static void logDebug(String msg, Exception e, Map<String, Object> info) {
        // A message passes when the configured level's ordinal is at or below this level's. The
        // check relies on EmbLogLevel declaring Debug, Info, Warning and Error in that order.
        // Setting Warning, for example, drops debug and info messages.
        if(EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelDebug.ordinal()) {
            // With no exception the second %s is empty, which leaves a trailing space after the
            // message.
            Log.d("[Embrace] ", String.format("%s %s", msg, (e != null ? e : "")));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.DEBUG, msg, e, info);
        }
    }

    static void logInfo(String msg) {
        logInfo(msg, null, null);
    }

    static void logInfo(String msg, Exception e) {
        logInfo(msg, e, null);
    }

    /**
     * Generates an {@link EmbDebugMessage} with the provided message and log info, the exception can be null.
     * @param msg the message sent to the {@link EmbDebugMessage}
     * @param e the {@link Exception} sent to the {@link EmbDebugMessage}
     */
    static void logInfo(String msg, Exception e, Map<String, Object> info) {
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelInfo.ordinal()) {
            Log.i("[Embrace] ", String.format("%s %s", msg, (e != null ? e : "")));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.INFO, msg, e, info);
        }
    }

    static void logWarning(String msg) {
        logWarning(msg, null, null);
    }

    static void logWarning(String msg, Exception e) {
        logWarning(msg, e, null);
    }

    /**
     * Generates an {@link EmbDebugMessage} with the provided message and log warning, the exception can be null.
     * @param msg the message sent to the {@link EmbDebugMessage}
     * @param e the {@link Exception} sent to the {@link EmbDebugMessage}
     */
    static void logWarning(String msg, Exception e, Map<String, Object> info) {
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelWarning.ordinal()) {
            Log.w("[Embrace] ", String.format("%s %s", msg, (e != null ? e : "")));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.WARNING, msg, e, info);
        }
    }

    static void logError(String msg) {
        logError(msg, null, null);
    }

    static void logError(String msg, Exception e) {
        logError(msg, e, null);
    }

    /**
     * Generates an {@link EmbDebugMessage} with the provided message and log error, the exception can be null.
     * @param msg the message sent to the {@link EmbDebugMessage}
     * @param e the {@link Exception} sent to the {@link EmbDebugMessage}
     */
    static void logError(String msg, Exception e, Map<String, Object> info) {
        if (EmbManager.logLevel.ordinal() <= EmbLogLevel.EmbLogLevelError.ordinal()) {
            Log.e("[Embrace] ", String.format("%s %s", msg, (e != null ? e : "")));
            addDebugMessage(EmbDebugMessage.EmbDebugMessageType.ERROR, msg, e, info);
        }
    }

    /**
     * Creates an {@link EmbDebugMessage} for the given message, exception and additional info.
     * @param messageType the {@link io.embrace.android.embracesdk.EmbDebugMessage.EmbDebugMessageType} associated with the {@link EmbDebugMessage}
     * @param msg the message sent to the {@link EmbDebugMessage}
     * @param exception the {@link Exception} sent to the {@link EmbDebugMessage}
     */
    private static void addDebugMessage(EmbDebugMessage.EmbDebugMessageType messageType, String msg, Exception exception, Map<String, Object> additionalInfo) {
        // Runs for every message that passes the level check, including those without an
        // exception, so getCrashPayload is called with null in that case.
        Stack<EmbException> embExceptions = EmbManager.getInstance().getCrashPayload(exception);
        // The new message is not kept here; anything it does with itself happens in its
        // constructor.
        new EmbDebugMessage(messageType, msg, embExceptions, additionalInfo);
    }


}
