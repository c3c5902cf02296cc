package io.embrace.android.embracesdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import io.embrace.android.embracesdk.helpers.EmbLogLevel;
import io.embrace.android.embracesdk.network.EmbraceUrlStreamHandlerFactory;
import io.embrace.android.embracesdk.network.http.HttpMethod;
import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Embrace SDK main class. This class acts as a singleton and its purpose is to provide access to the Embrace SDK
 * public API.
 * @see #getInstance()
 */
public class Embrace {

    /**
     * start() opens the startup event under this name and endAppStartup() closes it, so both must
     * use this same value.
     */
    private static final String EMB_STARTUP_EVENT_NAME = "_startup";
    /**
     * Holds the Application, which lives as long as the process, so lint's static-context leak
     * warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application application;
    /**
     * Created when the class loads, so the constructor's swazzler registrations happen on first
     * use of the class, before start() runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Embrace singleton = new Embrace();

    /**
     * Gets the singleton instance.
     * @return The instance.
     */
    public static Embrace getInstance() {
        // Always the same instance; the field is assigned once at class load.
        return singleton;
    }

    /**
     * Returns the application passed to {@link #start(Application)}.
     */
    static Context getContext() {
        // Null until start() gets a non-null Application, and still set if start() then returns on
        // a bad API key.
        return application;
    }

    /**
     * Only the static field calls this, so the two swazzler entries are put once per class
     * loading.
     */
    private Embrace() {
        // expose certain managers to the swazzler
        SwazzleContext.put("breadcrumb_manager", EmbBreadcrumbManager.getManager());
        SwazzleContext.put("application_state_manager", EmbApplicationStateManager.getManager());
    }

    /**
     * Starts the Embrace SDK.
     * @param applicationInst The current {@link Application} instance.
     */
    public synchronized void start(Application applicationInst) {
        // A null Application returns here, before any state or callback is touched.
        if (applicationInst == null) {
            EmbLogger.logError("Failed to start Embrace SDK: Application instance is null.");
            return;
        }

        // Stored before the key check, so getContext() returns it even when start() stops at the
        // next step.
        application = applicationInst;

        // check api key
        if (!EmbManager.getInstance().setupApiKey()) {
            // On a missing key nothing is registered and the URL stream handler factory is not
            // installed.
            EmbLogger.logError("Failed to start Embrace SDK: Embrace SDK API key is null or blank.");
            return;
        }

        // register component and activity lifecycle callbacks
        getContext().registerComponentCallbacks(EmbApplicationStateManager.getManager());
        // One manager object receives both component and activity callbacks. They are registered
        // outside the try, so they stay registered if enabling fails.
        applicationInst.registerActivityLifecycleCallbacks(EmbApplicationStateManager.getManager());

        // try to enable the SDK
        try {
            // enable the application state manager
            EmbApplicationStateManager.getManager().enable();

            // run the manager performStartup
            EmbManager.getInstance().performStartup();

            // start tracking the startup time
            EmbManager.getInstance().startEvent(EMB_STARTUP_EVENT_NAME, null, true, null);

            // Reached only if enable, performStartup and startEvent all completed.
            EmbLogger.logDebug("Embrace SDK started successfully");
        }
        catch (Exception exception) {
            // Startup failures are logged and swallowed. Execution still goes on to install the
            // URL factory.
            EmbLogger.logError("Error while starting Embrace SDK", exception);
        }

        // set up the URL stream handler factory for network request monitoring
        try {
            URL.setURLStreamHandlerFactory(new EmbraceUrlStreamHandlerFactory());
        } catch (Error error) {
            // Java accepts one factory per process: one set by an earlier start or by another
            // library stays.
            EmbLogger.logError("URL stream handler factory already set: " + error.getMessage());
        }
    }

    /**
     * Sets the log level of the Embrace SDK.
     * @param logLevel The log level.
     */
    public synchronized void setLogLevel(EmbLogLevel logLevel) {
        if (logLevel == null) {
            EmbLogger.logError("Failed to set log level: Log level is null.");
            return;
        }

        // Static field, so the level applies to the whole SDK, not to this instance.
        EmbManager.logLevel = logLevel;
    }

    /**
     * Sets the user identifier.
     * @param userIdentifier The user identifier. Must not be null or blank.
     */
    public synchronized void setUserIdentifier(String userIdentifier) {
        // isEmpty rejects null and zero-length strings only; a string of spaces passes.
        if (TextUtils.isEmpty(userIdentifier)) {
            EmbLogger.logError("Failed to set user identifier: User identifier is null or blank.");
            return;
        }

        try {
            // Manager failures are logged here, not thrown to the caller.
            EmbManager.getInstance().setUserIdentifier(userIdentifier);
        }
        catch (Exception exception) {
            EmbLogger.logError(
                    String.format("Error while setting user identifier %s", userIdentifier), exception
            );
        }
    }

    /**
     * Clears the user identifier.
     */
    public synchronized void clearUserIdentifier() {
        try {
            // Clearing passes null straight to the manager, so it skips the empty check done in
            // the setter.
            EmbManager.getInstance().setUserIdentifier(null);
        }
        catch (Exception exception) {
            EmbLogger.logError("Error while clearing user identifier", exception);
        }
    }

    /**
     * Sets the user's email.
     * @param emailAddress The user's email. Must not be null or blank.
     */
    public synchronized void setUserEmail(String emailAddress) {
        if (TextUtils.isEmpty(emailAddress)) {
            EmbLogger.logError("Failed to set user email: User email is null or blank.");
            return;
        }

        try {
            EmbManager.getInstance().setUserEmailAddress(emailAddress);
        }
        catch (Exception exception) {
            EmbLogger.logError(String.format("Error while setting user email %s", emailAddress), exception);
        }
    }

    /**
     * Clears the user's email.
     */
    public synchronized void clearUserEmail() {
        try {
            EmbManager.getInstance().setUserEmailAddress(null);
        }
        catch (Exception exception) {
            EmbLogger.logError("Error while clearing user email", exception);
        }
    }

    /**
     * Sets the current user as a payer.
     */
    public synchronized void setUserAsPayer() {
        try {
            // true and false through the same setter are the only two states the public API sets.
            EmbManager.getInstance().setUserIsPayer(true);
        }
        catch (Exception exception) {
            EmbLogger.logError("Error while setting user as payer", exception);
        }
    }

    /**
     * Clears currently set user payer status.
     */
    public void clearUserAsPayer() {
        try {
            EmbManager.getInstance().setUserIsPayer(false);
        }
        catch (Exception exception) {
            EmbLogger.logError("Error while clearing user as payer", exception);
        }
    }

    /**
     * Adds a user persona. See {@link #clearUserPersona(String)} for the opposite behavior.
     * @param userPersona The user persona to be added.
     * @see #clearUserPersona(String)
     */
    public synchronized void setUserPersona(String userPersona) {
        if (TextUtils.isEmpty(userPersona)) {
            EmbLogger.logError("Failed to set user persona: User persona is null or blank.");
            return;
        }

        try {
            // Adds one persona; removing it goes through clearUserPersona with the same string.
            EmbManager.getInstance().setUserPersona(userPersona);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while clearing setting persona %s", userPersona), exception);
        }
    }

    /**
     * Removes a user persona. See {@link #setUserPersona(String)} for the opposite behavior.
     * @param userPersona The user persona to be removed.
     * @see #setUserPersona(String)
     */
    public synchronized void clearUserPersona(String userPersona) {
        if (TextUtils.isEmpty(userPersona)) {
            EmbLogger.logError("Failed to clear user persona: User persona is null or blank.");
            return;
        }

        try {
            EmbManager.getInstance().removeUserPersona(userPersona);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while clearing user persona %s", userPersona), exception);
        }
    }

    /**
     * Sets the user's username.
     * @param username The username. Must not be null or blank.
     */
    public synchronized void setUsername(String username) {
        if (TextUtils.isEmpty(username)) {
            EmbLogger.logError("Failed to clear username: Username is null or blank.");
            return;
        }

        try {
            EmbManager.getInstance().setUsername(username);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while setting username %s", username), exception);
        }
    }

    /**
     * Clears the user's username.
     */
    public synchronized void clearUsername() {
        try {
            EmbManager.getInstance().setUsername(null);
        } catch (Exception exception) {
            EmbLogger.logError("Error while clearing username", exception);
        }
    }

    /**
     * Marks the end of the app startup.
     */
    public synchronized void endAppStartup() {
        // end the startup event
        try {
            // Closes the event opened by start() under the same name. Failures go to standard
            // error only, not through EmbLogger.
            EmbManager.getInstance().endEvent(EMB_STARTUP_EVENT_NAME, null);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts a single event with the given {@code name}. See {@link #startEvent(String, String, boolean, Map)} for
     * parameter details.
     * @param name Event name.
     */
    public synchronized void startEvent(String name) {
        // Defaults: no identifier and screenshot allowed.
        startEvent(name, null, true);
    }

    /**
     * Starts a single event with the given {@code name} and {@code identifier}. See
     * {@link #startEvent(String, String, boolean, Map)} for parameter details.
     * @param name Event name.
     * @param identifier Event identifier.
     */
    public synchronized void startEvent(String name, String identifier) {
        startEvent(name, identifier, true);
    }

    /**
     * Starts a single event with the given {@code name}, {@code identifier} and screenshot flag. See
     * {@link #startEvent(String, String, boolean, Map)} for parameter details.
     * @param name Event name.
     * @param identifier Event identifier.
     * @param shouldTakeScreenshot Pass `true` to allow a screenshot for this event.
     */
    public synchronized void startEvent(String name, String identifier, boolean shouldTakeScreenshot) {
        // Null properties here become an empty map in the four-argument overload.
        startEvent(name, identifier, shouldTakeScreenshot, null);
    }

    /**
     * Starts a single event with the given {@code name}, {@code identifier}, screenshot flag and optional properties.
     * @param name Event name.
     * @param identifier Event identifier.
     * @param shouldTakeScreenshot Pass `true` to allow a screenshot for this event.
     * @param properties Event properties.
     */
    public synchronized void startEvent(String name, String identifier, boolean shouldTakeScreenshot,
                                        Map properties) {
        // The manager always receives a non-null map.
        if (properties == null) {
            properties = new HashMap();
        }

        // validate the name
        if (!EmbEventNameValidator.validateEventName(name, identifier)) {
            // An invalid name or identifier returns without any logging in this method.
            return;
        }

        // start the event
        try {
            EmbManager.getInstance().startEvent(name, identifier, shouldTakeScreenshot, properties);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while starting event with name %s", name), exception);
        }
    }

    /**
     * Ends the event with the given {@code name}. See {@link #endEvent(String, String)} for parameter details.
     * @param name Event name.
     */
    public synchronized void endEvent(String name) {
        // Ends the event that was started with a null identifier.
        endEvent(name, null);
    }

    /**
     * Ends the event with the given {@code name} and {@code identifier}.
     * @param name Event name.
     * @param identifier Event identifier.
     */
    public synchronized void endEvent(String name, String identifier) {
        // validate the name
        if (!EmbEventNameValidator.validateEventName(name, identifier)) {
            // Same validation as startEvent, so a pair rejected there is also rejected here.
            return;
        }

        // end the event
        try {
            EmbManager.getInstance().endEvent(name, identifier);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while ending event with name %s", name), exception);
        }
    }

    /**
     * Logs a network call.
     * @param url Network request URL.
     * @param httpMethod HTTP method (GET, PUT, etc).
     * @param statusCode HTTP Status Code.
     * @param startTime Request start time.
     * @param endTime Request end time.
     * @param bytesSent Number of bytes sent during the request.
     * @param bytesReceived Number of bytes received during the request.
     */
    public synchronized void logNetworkCall(String url, HttpMethod httpMethod, int statusCode, long startTime,
                                            long endTime, long bytesSent, long bytesReceived) {
        if (TextUtils.isEmpty(url)) {
            EmbLogger.logError("Failed to log network call: URL is null or blank.");
            return;
        }

        if (httpMethod == null) {
            EmbLogger.logError("Failed to log network call: HTTP method is null.");
            return;
        }

        // Accepts 100 through 599 inclusive; 99 and 600 are rejected.
        if (statusCode < 100 || statusCode > 599) {
            EmbLogger.logError("Failed to log network call: Invalid status code (valid ranges: 100 ~ 599 inclusive).");
            return;
        }

        // Zero passes. The start and end times are each checked alone, never compared with each
        // other.
        if (startTime < 0) {
            EmbLogger.logError("Failed to log network call: Start time is a negative value.");
            return;
        }

        if (endTime < 0) {
            EmbLogger.logError("Failed to log network call: End time is a negative value.");
            return;
        }

        try {
            // The method goes to the manager as its enum constant's name() string.
            EmbManager.getInstance().logNetworkCall(url, httpMethod.name(), statusCode, startTime, endTime, bytesSent,
                    bytesReceived);
        } catch (InterruptedException exception) {
            // Only InterruptedException is caught here, so other exceptions from the manager reach
            // the caller, unlike the other public methods.
            EmbLogger.logError("Could not log network call", exception);
        }
    }

    /**
     * Sends an informational message from the application.
     * @param message The message.
     * @param logProperties The properties.
     * @see #logError(String, Map)
     */
    public synchronized void logInfo(String message, Map logProperties) {
        if (TextUtils.isEmpty(message)) {
            EmbLogger.logError("Failed to log info message: Message is null or blank.");
            return;
        }

        // The manager always receives a non-null map.
        if (logProperties == null) {
            logProperties = new HashMap();
        }

        // get the stack trace
        List<String> stackTrace = EmbSessionManager.manager.getStackTraceForCurrentThread();

        // log the info message
        try {
            // The stack trace is taken before the try, on the calling thread. Info passes false
            // for the third argument where logError passes true.
            EmbManager.getInstance().logMessage(message, EmbEvent.EmbEventType.EmbEventTypeInfoLog, false,
                    logProperties, stackTrace);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while sending info message %s", message), exception);
        }
    }

    /**
     * Sends an error message from the application.
     * @param message The error message.
     * @param logProperties The properties.
     * @see #logInfo(String, Map)
     */
    public synchronized void logError(String message, Map logProperties) {
        if (TextUtils.isEmpty(message)) {
            EmbLogger.logError("Failed to log error message: Message is null or blank.");
            return;
        }

        if (logProperties == null) {
            logProperties = new HashMap();
        }

        // get the stack trace
        List<String> stackTrace = EmbSessionManager.manager.getStackTraceForCurrentThread();

        // log the error
        try {
            // Same flow as logInfo, but with the error event type and true for the third argument.
            EmbManager.getInstance().logMessage(message, EmbEvent.EmbEventType.EmbEventTypeErrorLog, true,
                    logProperties, stackTrace);
        } catch (Exception exception) {
            EmbLogger.logError(String.format("Error while sending error message %s", message), exception);
        }
    }
}
