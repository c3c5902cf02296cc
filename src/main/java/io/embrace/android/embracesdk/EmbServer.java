/*
 * Sends sessions, session starts, events and logs, screenshots, debug messages, user profiles and
 * config fetches to the remote API, and keeps failed sends in five EmbFixedSizeDeque queues, each
 * built with a capacity of 10 and mirrored to a file cache. Each send method builds its URL
 * through urlStringForRequestToEndpoint, checks its payload, wraps it in an EmbRequest and runs it
 * as an EmbraceAsyncTask on the AsyncTask thread pool. The task's callback queues the item on an
 * error other than 413 or on an exception. A successful send, when no retry pass is running,
 * starts retryFailedRequests. That method resends one queued item at a time in a fixed order and
 * schedules the next try after each success, stopping at the first failure or when nothing is
 * left. The shared attemptingRetries flag stops a send's success from starting a second pass while
 * one runs, and queues are restored from their caches when the singleton is built.
 */
package io.embrace.android.embracesdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;
import io.embrace.android.embracesdk.helpers.EmbFileCache;
import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Implementation of the Embrace API
 */
class EmbServer {

    /**
     * Read only by getEmbDataApiSubdomain, whose debug-build check decides whether data requests
     * use the dev subdomain.
     */
    final AppBuildConfig buildConfig;
    /**
     * Capacity handed to each EmbFixedSizeDeque below, one constant per queue, so each kind of
     * failed request is held up to this size independently of the others.
     */
    private static final int FAILED_EVENTS_LOG_MAX = 10;
    private static final int FAILED_SCREENSHOTS_LOG_MAX = 10;
    private static final int FAILED_DEBUG_MESSAGES_LOG_MAX = 10;
    private static final int FAILED_SESSIONS_LOG_MAX = 10;
    private static final int FAILED_SESSION_STARTS_LOG_MAX = 10;

    /**
     * Built eagerly when the class is initialised, so the constructor (and its cache restore and
     * Embrace lookup) runs on whichever thread first touches EmbServer.
     */
    private static final EmbServer singleton = new EmbServer();

    /**
     * Pieces assembled by urlStringForRequestToEndpoint: scheme and host go into EmbBaseUrlFormat,
     * then version and path go into EmbUrlFormat.
     */
    private static final String EmbApiScheme = "https";
    private static final String EmbApiHost = "emb-api.com";
    private static final String EmbApiVersion = "1";
    private static final String EmbConfigApiVersion = "2";
    private static final String EmbDataApiSubdomain = "data";
    private static final String EmbDevModeDataApiSubdomain = "data-dev";
    private static final String EmbImagesApiSubdomain = "images";
    private static final String EmbEventsApiPath = "log/events";
    private static final String EmbUsersApiPath = "log/users";
    private static final String EmbConfigApiSubdomain = "config";
    private static final String EmbConfigApiPath = "config";
    private static final String EmbSessionsApiPath = "log/sessions";
    private static final String EmbLogsApiPath = "log/logging";
    private static final String EmbImagesApiPath = "screenshot";
    private static final String EmbDebugMessagesApiPath = "debugMessages";
    /**
     * EmbBaseUrlFormat gives scheme, "://", subdomain, "." and host; EmbUrlFormat appends "/v",
     * the version and the path, so sessions end in "/v1/log/sessions" and config in "/v2/config".
     */
    private static final String EmbUrlFormat = "%s/v%s/%s";
    private static final String EmbBaseUrlFormat = "%s://%s.%s";
    /**
     * Query appended to the config endpoint URL by remoteConfigRequest; the four values are
     * inserted as they are returned, in the order appId, osVersion, appVersion, deviceId.
     */
    private static final String EmbConfigUrlFormat = "%s?appId=%s&osVersion=%s&appVersion=%s&deviceId=%s";
    /**
     * Joins an event's type abbreviation and story id with a colon, for example abbreviation "A"
     * and story id "42" give "A:42".
     */
    private static final String EmbStoryIdHeaderFormat = "%s:%s";
    /**
     * System property whose value (such as "http://127.0.0.1:8080") replaces the scheme://host part
     * of every API URL; unset, the URLs are the fixed hosts above.
     */
    static final String EmbBaseUrlProperty = "io.embrace.android.embracesdk.base.url";
    /**
     * Path segment placed after the API key in a screenshot URL: moments when the screenshot has a
     * story id, logs when it has only a log id.
     */
    static final String EmbScreenshotMomentsPath = "moments";
    static final String EmbScreenshotLogsPath = "logs";
    /**
     * Fills as images endpoint URL, API key, moments or logs, then the id with ".jpg" added, each
     * separated by "/".
     */
    static final String EmbScreenshotUrlFormat = "%s/%s/%s/%s.jpg";
    static final String EmbAppIdHeader = "X-EM-AID";
    static final String EmbDeviceIdHeader = "X-EM-DID";
    static final String EmbStoryIdHeader = "X-EM-SID";
    static final String EmbLogIdHeader = "X-EM-LID";
    static final String EmbJsonContentType = "application/json";

    /**
     * Each queue is appended to with forcePutLast and drained with removeFirst, so retries take
     * the oldest entry first and a failed retry goes to the back.
     */
    private final EmbFixedSizeDeque<HashMap<String,String>> failedSessionsStarts = new EmbFixedSizeDeque<>(FAILED_SESSION_STARTS_LOG_MAX);
    private final EmbFixedSizeDeque<EmbSession> failedSessions = new EmbFixedSizeDeque<>(FAILED_SESSIONS_LOG_MAX);
    private final EmbFixedSizeDeque<EmbEvent> failedEvents = new EmbFixedSizeDeque<>(FAILED_EVENTS_LOG_MAX);
    private final EmbFixedSizeDeque<EmbScreenshot> failedScreenshots = new EmbFixedSizeDeque<>(FAILED_SCREENSHOTS_LOG_MAX);
    private final EmbFixedSizeDeque<EmbDebugMessage> failedDebugMessages = new EmbFixedSizeDeque<>(FAILED_DEBUG_MESSAGES_LOG_MAX);

    /**
     * True from the start of retryFailedRequests until a retry fails or nothing is left; the send
     * callbacks read it so a success inside a pass does not start another pass.
     */
    private boolean attemptingRetries = false;

    /**
     * Single thread that runs scheduled retry passes after each successful retry.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Get the singleton instance of this object.
     */
    static EmbServer getInstance() {
        return EmbServer.singleton;
    }

    // The executor used for executeOnExecutor() when starting new tasks.
    static Executor getExecutor() {
        // Requests go to the shared AsyncTask thread pool, so several sends can be in flight at
        // once.
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }


    /**
     * Constructor.  Gets the build information, and restores cached failed requests.
     */
    private EmbServer() {
        // Build Configuration
        Embrace.getInstance();
        // Embrace.getInstance() is called first so Embrace is set up before its context is read
        // here.
        Context context = Embrace.getContext();
        this.buildConfig = new AppBuildConfig(context);
        // Field initialisers, including the five queues, the scheduler and the retry runnable, run
        // before this constructor body, so the queues exist when the cached failures are loaded
        // into them.
        restoreCachedFailures();
    }

    /**
     * Fetches remote config asynchronously; the caller's callback receives the result directly,
     * and nothing is queued or retried on failure.
     */
    void fetchConfigurationCompletion(EmbraceApiCallback callback) throws EmbraceSdkException {
        EmbRequest request = remoteConfigRequest();
        // remoteConfigRequest returns null only when no config URL could be built; a malformed URL
        // throws instead.
        if (request != null) {
            EmbraceAsyncTask asyncTask;
            try {
                asyncTask = new EmbraceAsyncTask(
                        request.createRemoteConfigConnection(),
                        request,
                        callback);
            } catch (IOException e) {
                // Thrown when opening the remote config connection fails, before any task is
                // started.
                throw new EmbraceSdkException("couldn't fetch config", e);
            }
            // The request itself runs in the task; this call returns once the task is handed to
            // the pool.
            asyncTask.executeOnExecutor(getExecutor());
        } else {
            EmbLogger.logError("Could not create request for remote config fetch");
        }
    }

    /**
     * Posts the current user profile; failure is recorded as a single retry flag in EmbSystemUtils
     * rather than a queued item, so a later retry sends whatever profile EmbUser holds at that
     * time.
     */
    void sendUserMessageCompletion(final EmbUserCompletionMessageCallback callback) throws EmbraceSdkException {
        EmbLogger.logDebug("sending user information");

        // error condition
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointUsers);
        if (urlString == null) {
            EmbLogger.logError("null url for request to user endpoint, aborting");
            return;
        }

        // debug logging
        Map<String, Object> payload = EmbUser.getInstance().mapRepresentation();
        // The map form is built only for this log line; the request body comes from toJsonObject
        // below.
        EmbLogger.logDebug(String.format("user message payload: %s", payload.toString()));

        JSONObject payloadJSON = EmbUser.getInstance().toJsonObject();
        if (payloadJSON == null) {
            EmbLogger.logError("error encoding json for user message:");
            return;
        }

        try {
            // No extra headers; the body is the profile JSON encoded with the platform default
            // charset.
            EmbRequest request = new EmbRequest(new URL(urlString), null, payloadJSON.toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // A success clears the flag so retryFailedRequests no longer resends
                            // the profile; unlike the other sends, it does not start a retry pass.
                            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(false);
                            if(callback != null) {
                                callback.onSuccess();
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) {
                            // Any error response, including 413, leaves the profile marked for a
                            // later retry.
                            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                            if(callback != null) {
                                callback.onError();
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                            if(callback != null) {
                                callback.onError();
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: flagged for retry as a failed send is, and the caller is told.
            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
            if(callback != null) {
                callback.onError();
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Posts a session-start payload to the sessions endpoint; a failed send is kept as the raw map
     * in failedSessionsStarts and cached in that form.
     */
    void sendStartOfSession(final HashMap payload,
                            final EmbraceApiCallback callback) throws EmbraceSdkException {

        // error condition
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointSessions);
        if (urlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // debug logging
        if (payload == null) {
            // A null payload is dropped without queueing and without calling the callback.
            EmbLogger.logError("error encoding json for session message");
            return;
        }

        try {
            // The raw map is wrapped in a JSONObject for the body, so its keys and values end up
            // as they are in the map.
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    new JSONObject(payload).toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) throws Exception {
                            // A success outside a retry pass starts one, so a working connection
                            // is used to drain earlier failures.
                            if (!attemptingRetries) {
                                retryFailedRequests();
                            }
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) throws Exception {
                            // A body the server rejects as too large (HTTP 413) is dropped rather
                            // than queued, since resending the same payload would meet the same
                            // response; the callback still gets the error.
                            if (responseCode != 413) {
                                addFailedSessionStart(payload);
                            }
                            if(callback != null) {
                                callback.onError(response, responseCode);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            // An exception from the task, such as a network failure, always queues
                            // the payload for retry.
                            addFailedSessionStart(payload);
                            if(callback != null) {
                                callback.onException(e);
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: queued as a failed send is, and the caller is told.
            addFailedSessionStart(payload);
            if(callback != null) {
                callback.onException(e);
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Posts a finished session to the sessions endpoint, using the session's server payload as the
     * body; failures queue the EmbSession itself.
     */
    void sendSession(final EmbSession session,
                       final EmbraceApiCallback callback) throws EmbraceSdkException {

        // error condition
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointSessions);
        if (urlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // debug logging
        if (session == null || session.serverPayload() == null) {
            // A null session or one whose payload cannot be built is dropped without queueing or
            // calling the callback.
            EmbLogger.logError("error encoding json for session message");
            return;
        }

        try {
            // serverPayload() is called again here for the body after the null check above.
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    session.serverPayload().toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) throws Exception {
                            if (!attemptingRetries) {
                                retryFailedRequests();
                            }
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) throws Exception {
                            if (responseCode != 413) {
                                addFailedSession(session);
                            }
                            if(callback != null) {
                                callback.onError(response, responseCode);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            addFailedSession(session);
                            if(callback != null) {
                                callback.onException(e);
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: queued as a failed send is, and the caller is told.
            addFailedSession(session);
            if(callback != null) {
                callback.onException(e);
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Chooses the logs or events endpoint from the event type, tags the request with a story or
     * log id header, and queues the event on failure.
     */
    void sendEvent(final EmbEvent event,
                            final EmbraceApiCallback callback) throws EmbraceSdkException {

        // error condition
        String eventsUrlString;
        // Info and error logs go to the logging endpoint. End events and every other type go to
        // the events endpoint, as does an event restored without a known type.
        switch (event.getType() != null ? event.getType() : EmbEvent.EmbEventType.EmbEventTypeEnd) {
            case EmbEventTypeInfoLog:
            case EmbEventTypeErrorLog:
                eventsUrlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointLogs);
                break;
            case EmbEventTypeEnd:
            default:
                eventsUrlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointEvents);
                break;
        }
        if (eventsUrlString == null) {
            EmbLogger.logError("null url for request to session endpoint, aborting");
            return;
        }

        // debug logging
        if (event.serverPayload() == null) {
            EmbLogger.logError("error encoding json for event message");
            return;
        }

        // Built before the request so it can go into the header chosen by
        // getHeadersForEventsRequest.
        String storyIdentifier = String.format(EmbServer.EmbStoryIdHeaderFormat,
                event.getTypeAbbreviation(),
                event.getStoryId());

        try {

            // The header key depends on event.getType(); a null type falls into the story id
            // branch there.
            EmbRequest request = new EmbRequest(new URL(eventsUrlString),
                    getHeadersForEventsRequest(storyIdentifier, event.getType()),
                    event.serverPayload().toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) throws Exception {
                            // Among events, only end events start a retry pass; log and other
                            // events leave the queues untouched on success.
                            if (event.getType() == EmbEvent.EmbEventType.EmbEventTypeEnd &&
                                    !attemptingRetries) {
                                retryFailedRequests();
                            }
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) throws Exception {
                            // As with the other sends, a 413 response is not queued.
                            if (responseCode != 413) {
                                addFailedEvent(event);
                            }
                            if(callback != null) {
                                callback.onError(response, responseCode);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            addFailedEvent(event);
                            if(callback != null) {
                                callback.onException(e);
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: queued as a failed send is, and the caller is told.
            addFailedEvent(event);
            if(callback != null) {
                callback.onException(e);
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Posts a debug message to the debug messages endpoint; failures queue the EmbDebugMessage,
     * which is cached as its payload string.
     */
    void sendDebugMessage(final EmbDebugMessage embDebugMessage,
                          final EmbraceApiCallback callback) throws EmbraceSdkException {

        // error condition
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointDebugMessages);
        if (urlString == null) {
            EmbLogger.logError("null url for request to debug messages endpoint, aborting");
            return;
        }

        // debug logging
        if (embDebugMessage == null || embDebugMessage.getServerPayload() == null) {
            // A null message or payload is dropped without queueing or calling the callback.
            EmbLogger.logError("error encoding json for debug message");
            return;
        }

        try {
            EmbRequest request = new EmbRequest(new URL(urlString),
                    null,
                    embDebugMessage.getServerPayload().toString().getBytes());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) throws Exception {
                            if (!attemptingRetries) {
                                retryFailedRequests();
                            }
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) throws Exception {
                            if (responseCode != 413) {
                                addFailedDebugMessage(embDebugMessage);
                            }
                            if(callback != null) {
                                callback.onError(response, responseCode);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            addFailedDebugMessage(embDebugMessage);
                            if(callback != null) {
                                callback.onException(e);
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: queued as a failed send is, and the caller is told.
            addFailedDebugMessage(embDebugMessage);
            if(callback != null) {
                callback.onException(e);
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Utility functions
     */
    private String urlStringForRequestToEndpoint(EmbEndpoint endpoint) {
        // Stays null only when the endpoint matches no case below; every caller treats null as a
        // reason to log and return.
        String urlString = null;
        switch (endpoint) {
            case EmbEndpointSessions:
                // The sessions, events, logs and users endpoints all use getEmbDataApiSubdomain,
                // so in a debug build with a debugger they go to the dev data subdomain.
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                getEmbDataApiSubdomain(), EmbApiHost),
                        EmbApiVersion,
                        EmbSessionsApiPath);
                break;
            case EmbEndpointEvents:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                getEmbDataApiSubdomain(), EmbApiHost),
                        EmbApiVersion,
                        EmbEventsApiPath);
                break;
            case EmbEndpointLogs:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                getEmbDataApiSubdomain(), EmbApiHost),
                        EmbApiVersion,
                        EmbLogsApiPath);
                break;
            case EmbEndpointUsers:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                getEmbDataApiSubdomain(), EmbApiHost),
                        EmbApiVersion,
                        EmbUsersApiPath);
                break;
            // Images use their own fixed subdomain, never the dev data one.
            case EmbEndpointImages:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                EmbImagesApiSubdomain, EmbApiHost),
                        EmbApiVersion,
                        EmbImagesApiPath);
                break;
            // Config is the one endpoint on API version 2.
            case EmbEndpointConfig:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                EmbConfigApiSubdomain, EmbApiHost),
                        EmbConfigApiVersion,
                        EmbConfigApiPath);
                break;
            // Debug messages use the standard data subdomain directly, so the debugger check does
            // not apply to them.
            case EmbEndpointDebugMessages:
                urlString = String.format(EmbUrlFormat,
                        String.format(EmbBaseUrlFormat,
                                EmbApiScheme,
                                EmbDataApiSubdomain, EmbApiHost),
                        EmbApiVersion,
                        EmbDebugMessagesApiPath);
                break;
        }
        // When the system property is set, everything before the version path is replaced by its
        // value.
        String baseUrl = System.getProperty(EmbBaseUrlProperty);
        if (urlString != null && baseUrl != null) {
            urlString = baseUrl + urlString.substring(urlString.indexOf('/', EmbApiScheme.length() + 3));
        }
        return urlString;
    }


    /**
     * Builds the GET-style config request; returns null when the endpoint URL is missing and
     * throws when the assembled URL is malformed.
     */
    private EmbRequest remoteConfigRequest() throws EmbraceSdkException {
        String baseConfigUrlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointConfig);
        if (baseConfigUrlString == null) {
            EmbLogger.logError("null url for config endpoint, aborting");
            return null;
        }
        // The API key, OS version, version code and device id are read from their singletons at
        // call time and inserted into the query as they are.
        String configUrlString = String.format(EmbConfigUrlFormat,
                baseConfigUrlString,
                EmbManager.getInstance().getApiKey(),
                EmbDevice.getInstance().getOperatingSystemVersionForRequest(),
                EmbDevice.getInstance().getVersionCodeForRequest(),
                EmbSystemUtils.getInstance().getDeviceId());
        URL configUrl;
        try {
            configUrl = new URL(configUrlString);
        } catch (MalformedURLException e) {
            throw new EmbraceSdkException("wrong configUrlString: " + configUrlString,e);
        }
        // Uses the single-argument EmbRequest form, with no headers or body, unlike every data
        // send.
        return new EmbRequest(configUrl);
    }


    /**
     * Uploads screenshot bytes to the images endpoint under the API key and either the story id or
     * the log id; failures queue the EmbScreenshot itself.
     */
    void sendScreenshot(final EmbScreenshot screenshot,
                         final EmbraceApiCallback callback) throws EmbraceSdkException {

        // error condition
        String urlString = urlStringForRequestToEndpoint(EmbEndpoint.EmbEndpointImages);
        if (urlString == null) {
            EmbLogger.logError("null url for request to images endpoint, aborting");
            return;
        }

        // see if this screenshot is associated to a moment or a log
        String imageUrlString;
        // A story id wins over a log id for the URL path; getHeadersForScreenshotRequest checks
        // the log id first, so a screenshot with both gets a moments path and a log id header.
        if (screenshot.getStoryId() != null) {
            imageUrlString = String.format(EmbScreenshotUrlFormat,
                    urlString,
                    EmbManager.getInstance().getApiKey(),
                    EmbScreenshotMomentsPath,
                    screenshot.getStoryId());
        } else if (screenshot.getLogId() != null) {
            imageUrlString = String.format(EmbScreenshotUrlFormat,
                    urlString,
                    EmbManager.getInstance().getApiKey(),
                    EmbScreenshotLogsPath,
                    screenshot.getLogId());
        } else {
            // With neither id there is no path to post to, so the screenshot is dropped without
            // queueing or calling the callback.
            EmbLogger.logError("null story id and log id for request to images endpoint, aborting");
            return;
        }

        // make sure that there is image data
        if (screenshot.getData() == null) {
            // Checked after the id choice, so a screenshot missing both ids and data logs only the
            // id error.
            EmbLogger.logError("null image data request to images endpoint, aborting");
            return;
        }

        try {
            // The body is the raw image bytes, with headers that carry the id and an octet-stream
            // content type.
            EmbRequest request = new EmbRequest(new URL(imageUrlString),
                    getHeadersForScreenshotRequest(screenshot),
                    screenshot.getData());
            EmbraceAsyncTask asyncTask = new EmbraceAsyncTask(
                    request.createConnection(),
                    request,
                    new EmbraceApiCallback() {
                        @Override
                        public void onSuccess(String response) throws Exception {
                            if (!attemptingRetries) {
                                retryFailedRequests();
                            }
                            if(callback != null) {
                                callback.onSuccess(response);
                            }
                        }
                        @Override
                        public void onError(String response, int responseCode) throws Exception {
                            if (responseCode != 413) {
                                addFailedScreenshot(screenshot);
                            }
                            if(callback != null) {
                                callback.onError(response, responseCode);
                            }
                        }
                        @Override
                        public void onException(Exception e) {
                            addFailedScreenshot(screenshot);
                            if(callback != null) {
                                callback.onException(e);
                            }
                        }
                    }
            );
            asyncTask.executeOnExecutor(getExecutor());
        } catch (IOException e) {
            EmbLogger.logWarning("error while executing request", e);
            // No request went out: queued as a failed send is, and the caller is told.
            addFailedScreenshot(screenshot);
            if(callback != null) {
                callback.onException(e);
            }
            throw new EmbraceSdkException("error while executing request",e);
        }
    }

    /**
     * Appends to the back of the queue and rewrites the whole events cache; synchronized with the
     * pops so the queue and file are not changed mid-write by another add or pop.
     */
    private synchronized void addFailedEvent(EmbEvent failedEvent) {
        try {
            this.failedEvents.forcePutLast(failedEvent);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed event", exception);
        }
        cacheFailedEvents();
    }

    /**
     * Same pattern for sessions; the cache write serialises every queued session, not only the new
     * one.
     */
    private synchronized void addFailedSession(EmbSession failedSession) {
        try {
            this.failedSessions.forcePutLast(failedSession);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session", exception);
        }
        cacheFailedSessions();
    }

    /**
     * Same pattern for session starts, which are cached as the maps themselves.
     */
    private synchronized void addFailedSessionStart(HashMap failedSessionStart) {
        try {
            this.failedSessionsStarts.forcePutLast(failedSessionStart);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session start", exception);
        }
        cacheFailedSessionsStarts();
    }


    /**
     * Adds a batch of sessions at once and rewrites the cache once; a null or empty collection
     * only logs and leaves the cache file alone.
     */
    synchronized void addFailedSessions(Collection<EmbSession> failedSessions) {
        if (failedSessions == null || failedSessions.size() == 0) {
            EmbLogger.logWarning("no additional failed sessions to add");
            return;
        }

        try {
            this.failedSessions.forcePutAll(failedSessions);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed sessions found in cache", exception);
        }
        cacheFailedSessions();
    }

    /**
     * Same pattern for screenshots, which are cached as objects rather than strings.
     */
    private synchronized void addFailedScreenshot(EmbScreenshot failedScreenshot) {
        try {
            this.failedScreenshots.forcePutLast(failedScreenshot);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed screenshot", exception);
        }
        cacheFailedScreenshots();
    }

    /**
     * Same pattern for debug messages, cached as their payload strings.
     */
    private synchronized void addFailedDebugMessage(EmbDebugMessage failedDebugMessage) {
        try {
            this.failedDebugMessages.forcePutLast(failedDebugMessage);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed debug message", exception);
        }
        cacheFailedDebugMessages();
    }

    /**
     * Cache Utilities
     */
    private void restoreCachedFailures() {

        // Each queue is restored on its own, so a missing or unreadable cache for one kind (an
        // EmbraceSdkException) is logged as a warning and the rest still load.
        try {
            this.failedEvents.forcePutAll(getCacheFailedEvents());
        } catch(EmbraceSdkException exception) {
            EmbLogger.logWarning("No failed events found in cache", exception);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed events found in cache", exception);
        }
        try {
            this.failedSessions.forcePutAll(getCacheFailedSessions());
        } catch(EmbraceSdkException exception) {
            EmbLogger.logWarning("No failed sessions found in cache", exception);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed sessions found in cache", exception);
        }
        try {
            this.failedSessionsStarts.forcePutAll(getCacheFailedSessionsStarts());
        } catch(EmbraceSdkException exception) {
            EmbLogger.logWarning("No failed session starts found in cache", exception);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed session starts found in cache", exception);
        }
        try {
            this.failedScreenshots.forcePutAll(getCacheFailedScreenshots());
        } catch(EmbraceSdkException exception) {
            EmbLogger.logWarning("No failed screenshots found in cache", exception);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed screenshots found in cache", exception);
        }
        try {
            this.failedDebugMessages.forcePutAll(getCacheFailedDebugMessages());
        } catch(EmbraceSdkException exception) {
            EmbLogger.logWarning("No failed debug messages found in cache", exception);
        } catch(InterruptedException exception) {
            EmbLogger.logError("Error while adding failed debug messages found in cache", exception);
        }
    }

    /**
     * Writes the whole session-start queue to its cache file, replacing earlier contents; a write
     * failure is only logged, so the in-memory queue and file may then differ.
     */
    private void cacheFailedSessionsStarts() {
        try {
            EmbFileUtils.saveCollectionToFile(
                    this.failedSessionsStarts,
                    EmbFileCache.EmbFileCacheFailedSessionStartMessages);
            EmbLogger.logDebug(String.format("wrote %s failed session starts to cache",
                    this.failedSessionsStarts.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed session starts", e);
        }

    }

    /**
     * Sessions are turned into their JSON strings before saving, matching getCacheFailedSessions,
     * which rebuilds each one with new EmbSession(item).
     */
    private void cacheFailedSessions() {
        try {
            List<String> sessionData = new ArrayList<>();
            for (EmbSession session : this.failedSessions) {
                sessionData.add(session.toJson());
            }
            EmbFileUtils.saveCollectionToFile(
                    sessionData,
                    EmbFileCache.EmbFileCacheFailedSessions);
            EmbLogger.logDebug(String.format("wrote %s failed sessions to cache",
                    sessionData.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed sessions", e);
        }
    }

    /**
     * Events are saved as their server payload strings, and getCacheFailedEvents rebuilds each
     * with new EmbEvent(item), so only what the payload holds survives a restart.
     */
    private void cacheFailedEvents() {
        try {
            List<String> data = new ArrayList<>();
            for (EmbEvent event : this.failedEvents) {
                data.add(event.serverPayload().toString());
            }
            EmbFileUtils.saveCollectionToFile(data, EmbFileCache.EmbFileCacheFailedEvents);
            EmbLogger.logDebug(String.format("wrote %s failed events to cache", this.failedEvents.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed events", e);
        }
    }

    /**
     * Screenshots are passed to the file helper as objects, and getCacheFailedScreenshots reads
     * them back with the same element type.
     */
    private void cacheFailedScreenshots() {
        try {
            EmbFileUtils.saveCollectionToFile(
                    this.failedScreenshots,
                    EmbFileCache.EmbFileCacheFailedScreenshots);
            EmbLogger.logDebug(String.format("wrote %s failed screenshots to cache",
                    this.failedScreenshots.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed screenshots", e);
        }
    }

    /**
     * Debug messages are saved as payload strings and rebuilt with new EmbDebugMessage(item) on
     * restore.
     */
    private void cacheFailedDebugMessages() {
        try {
            List<String> data = new ArrayList<>();
            for (EmbDebugMessage debugMessage : this.failedDebugMessages) {
                data.add(debugMessage.getServerPayload().toString());
            }
            EmbFileUtils.saveCollectionToFile(data, EmbFileCache.EmbFileCacheFailedDebugMessages);
            EmbLogger.logDebug(String.format("wrote %s failed debug messages to cache",
                    this.failedDebugMessages.size()));
        } catch (EmbraceSdkException e) {
            EmbLogger.logWarning("error while saving failed debug messages", e);
        }
    }

    /**
     * Returns the maps exactly as read from the file; an error reading the file propagates to
     * restoreCachedFailures.
     */
    private Collection<HashMap<String, String>> getCacheFailedSessionsStarts()
            throws EmbraceSdkException {
        return EmbFileUtils.readCollectionFromFile(
                EmbFileCache.EmbFileCacheFailedSessionStartMessages);
    }

    /**
     * Each cached string becomes a new EmbSession, in file order, so the queue order survives a
     * restart.
     */
    private Collection<EmbSession> getCacheFailedSessions() throws EmbraceSdkException {
        Collection<String> cachedData = EmbFileUtils.readCollectionFromFile(EmbFileCache.EmbFileCacheFailedSessions);
        List<EmbSession> failedSessions = new ArrayList<>();
        for (String item: cachedData) {
            failedSessions.add(new EmbSession(item));
        }
        return failedSessions;
    }

    /**
     * Each cached payload string becomes a new EmbEvent, in file order.
     */
    private Collection<EmbEvent> getCacheFailedEvents() throws EmbraceSdkException {
        Collection<String> cachedData = EmbFileUtils.readCollectionFromFile(EmbFileCache.EmbFileCacheFailedEvents);
        List<EmbEvent> failedEvents = new ArrayList<>();
        for (String item: cachedData) {
            failedEvents.add(new EmbEvent(item));
        }
        return failedEvents;
    }

    /**
     * Copies the read collection into a new list, keeping file order.
     */
    private Collection<EmbScreenshot> getCacheFailedScreenshots() throws EmbraceSdkException {
        Collection<EmbScreenshot> cachedData = EmbFileUtils.readCollectionFromFile(EmbFileCache.EmbFileCacheFailedScreenshots);
        List<EmbScreenshot> failedScreenshots = new ArrayList<>();
        for (EmbScreenshot item: cachedData) {
            failedScreenshots.add(item);
        }
        return failedScreenshots;
    }

    /**
     * Each cached payload string becomes a new EmbDebugMessage, in file order.
     */
    private Collection<EmbDebugMessage> getCacheFailedDebugMessages() throws EmbraceSdkException {
        Collection<String> cachedData = EmbFileUtils.readCollectionFromFile(EmbFileCache.EmbFileCacheFailedDebugMessages);
        List<EmbDebugMessage> failedDebugMessages = new ArrayList<>();
        for (String item: cachedData) {
            failedDebugMessages.add(new EmbDebugMessage(item));
        }
        return failedDebugMessages;
    }

    /**
     * Returns null on an empty queue so retryFailedRequests can move on to the next kind;
     * otherwise removes the oldest entry without touching the cache, which is rewritten only after
     * a successful retry or a new add.
     */
    private synchronized EmbEvent popFailedEvent() {
        if (this.failedEvents.size() < 1) {
            return null;
        }
        return this.failedEvents.removeFirst();
    }

    private synchronized EmbSession popFailedSession() {
        if (this.failedSessions.size() < 1) {
            return null;
        }
        return this.failedSessions.removeFirst();
    }

    private synchronized HashMap popFailedSessionStart() {
        if (this.failedSessionsStarts.size() < 1) {
            return null;
        }
        return this.failedSessionsStarts.removeFirst();
    }

    private synchronized EmbScreenshot popFailedScreenshot() {
        if (this.failedScreenshots.size() < 1) {
            return null;
        }
        return this.failedScreenshots.removeFirst();
    }

    private synchronized EmbDebugMessage popFailedDebugMessage() {
        if (this.failedDebugMessages.size() < 1) {
            return null;
        }
        return this.failedDebugMessages.removeFirst();
    }

    /**
     * Runs one step of a retry pass: it takes the first non-empty kind in the order events,
     * session starts, sessions, screenshots, debug messages, then the user flag, sends one item
     * and returns. Each success schedules the next step, so the pass advances one request at a
     * time.
     */
    private synchronized void retryFailedRequests() throws EmbraceSdkException {
        // Set before any send so the inner send callbacks see a pass in progress and do not start
        // a nested one.
        this.attemptingRetries = true;

        // try to send the first failed event
        final EmbEvent retryEvent = popFailedEvent();
        // A popped event that fails again is put back at the end of the queue by sendEvent's own
        // callback, so one failing event does not block others on the next pass.
        if(retryEvent != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed event %s", retryEvent.getStoryId()));
            // The request goes through sendEvent, whose own callbacks run first. On success the
            // inner callback skips starting retries because attemptingRetries is already true. On
            // failure the inner callback queues the event again. Either way, this callback is then
            // handed the same outcome.
            sendEvent(retryEvent, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String response) throws Exception {
                    EmbLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    // update the cache
                    EmbServer.this.cacheFailedEvents();
                    // The next step runs later on the scheduler thread, after
                    // EmbMessageRetryIntervalInMilliseconds.
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError(String response, int responseCode) throws Exception {
                    EmbLogger.logDebug("event retry failed, stopping retries for now");
                    // Clearing the flag ends the pass; a later successful send or
                    // handleNetworkReachable starts a new one.
                    EmbServer.this.attemptingRetries = false;
                }
                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("event retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // try to send the first failed session start
        final HashMap retrySessionStart = popFailedSessionStart();
        // Reached only when the event queue is empty.
        if(retrySessionStart != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed session start %s", retrySessionStart));
            // Same flow as the event retry: sendStartOfSession's own callbacks run first and
            // re-queue on failure, then this callback decides whether to continue.
            sendStartOfSession(retrySessionStart, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String response) throws Exception {
                    EmbLogger.logDebug("event retry succeeded, will keep retrying failed messages");
                    // The popped start is already gone from memory, so rewriting the cache removes
                    // it from the file as well.
                    EmbServer.this.cacheFailedSessionsStarts();
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError(String response, int responseCode) throws Exception {
                    EmbLogger.logDebug("session start retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("session start retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // try to send the first failed session
        final EmbSession retrySession= popFailedSession();
        // Reached only when events and session starts are both empty.
        if(retrySession != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed session %s", retrySession.getSessionId()));
            // If sendSession throws from a failed connection setup, it has already re-queued the
            // session and called this callback's onException, which clears the flag, before the
            // exception leaves this method.
            sendSession(retrySession, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String response) throws Exception {
                    EmbLogger.logDebug("session retry succeeded, will keep retrying failed messages");
                    // update the cache
                    EmbServer.this.cacheFailedSessions();
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError(String response, int responseCode) throws Exception {
                    EmbLogger.logDebug("session retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("session retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // try to send the first failed screenshot
        final EmbScreenshot retryScreenshot = popFailedScreenshot();
        // Reached only when every earlier queue is empty.
        if(retryScreenshot != null) {
            EmbLogger.logDebug(String.format("going to retry previously failed screenshot %s", retryScreenshot.getStoryId()));
            // sendScreenshot checks the ids again, so a retried screenshot follows the same path
            // and header choice as its first send.
            sendScreenshot(retryScreenshot, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String response) throws Exception {
                    EmbLogger.logDebug("screenshot retry succeeded, will keep retrying failed messages");
                    // update the cache
                    EmbServer.this.cacheFailedScreenshots();
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError(String response, int responseCode) throws Exception {
                    EmbLogger.logDebug("screenshot retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("screenshot retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // try to send the first failed debug message
        final EmbDebugMessage retryEmbDebugMessage = popFailedDebugMessage();
        // Last of the queues, tried only when the other four are empty.
        if(retryEmbDebugMessage != null) {
            EmbLogger.logDebug("going to retry previously failed debug message");
            // A debug message that fails again goes to the back of its queue through
            // sendDebugMessage's callback.
            sendDebugMessage(retryEmbDebugMessage, new EmbraceApiCallback() {
                @Override
                public void onSuccess(String response) throws Exception {
                    EmbLogger.logDebug("debug message retry succeeded, will keep retrying failed messages");
                    // update the cache
                    EmbServer.this.cacheFailedDebugMessages();
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError(String response, int responseCode) throws Exception {
                    EmbLogger.logDebug("debug message retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }

                @Override
                public void onException(Exception e) {
                    EmbLogger.logDebug("debug message retry failed, stopping retries for now");
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // try to send a user profile message
        if(EmbSystemUtils.getInstance().userMessageNeedsRetry()) {
            // The user profile is retried only after every queue is empty.
            EmbLogger.logDebug("going to retry previously failed user update");
            // Cleared before sending so a success leaves it false; both the send's own failure
            // callback and onError below set it back to true.
            EmbSystemUtils.getInstance().setUserMessageNeedsRetry(false);
            sendUserMessageCompletion(new EmbUserCompletionMessageCallback() {
                @Override
                public void onSuccess() {
                    EmbLogger.logDebug("user retry succeeded, will keep retrying failed messages");
                    scheduleSendingOfFailedRequests();
                }
                @Override
                public void onError() {
                    EmbLogger.logDebug("user message retry failed, stopping retries for now");
                    // Set again here as well as in sendUserMessageCompletion's own callback, so
                    // the flag is true after any failure.
                    EmbSystemUtils.getInstance().setUserMessageNeedsRetry(true);
                    EmbServer.this.attemptingRetries = false;
                }
            });
            return;
        }

        // no retries left, stop retrying
        EmbLogger.logDebug("no retries left");
        // Reached only when all five queues are empty and the user flag is false, which ends the
        // pass.
        this.attemptingRetries = false;
    }

    // ---------------------------------------------
    // Schedules the next retry after a slight delay.
    // ---------------------------------------------
    private void scheduleSendingOfFailedRequests() {
        // Delay in milliseconds from EmbPrivateConstants; the single-thread scheduler runs the
        // steps one after another, never together.
        executorService.schedule(retryFailedRequestsRunnable, EmbPrivateConstants.EmbMessageRetryIntervalInMilliseconds, TimeUnit.MILLISECONDS);
    }

    // ---------------------------------------------
    // Runnable used to retry failed requests after a delay
    // ---------------------------------------------
    private final Runnable retryFailedRequestsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // An EmbraceSdkException here means a send failed before any request went out; the
                // failing send has already re-queued its item, so it is only logged.
                retryFailedRequests();
            } catch (EmbraceSdkException e) {
                EmbLogger.logDebug("Error while retrying sending of failed requests", e);
            }
        }
    };

    /**
     * Starts a retry pass when the network becomes reachable, unless one is already running.
     */
    void handleNetworkReachable() {
        if(!this.attemptingRetries) {
            try {
                retryFailedRequests();
            } catch (EmbraceSdkException e) {
                EmbLogger.logDebug("Error while retrying sending of failed requests", e);
            }
        }
    }


    // ---------------------------------------------
    // Private Functions used to encode requests
    // ---------------------------------------------

    private Map<String, String> getHeadersForEventsRequest(String storyIdentifier, EmbEvent.EmbEventType eventType) {
        Map<String, String> headers = new HashMap<>();
        // Info and error logs get the identifier under the log id key; every other type, including
        // null, gets it under the story id key.
        if (eventType == EmbEvent.EmbEventType.EmbEventTypeInfoLog ||
                eventType == EmbEvent.EmbEventType.EmbEventTypeErrorLog) {
            headers.put("log_id_header", storyIdentifier);
        } else {
            headers.put("story_id_header", storyIdentifier);
        }
        return headers;
    }

    private Map<String, String> getHeadersForScreenshotRequest(EmbScreenshot screenshot) {
        Map<String, String> headers = new HashMap<>();
        // A log id is preferred over a story id here, the reverse of the URL path choice in
        // sendScreenshot; with neither, only the content type is set.
        if(screenshot.getLogId() != null){
            headers.put("log_id_header", screenshot.getLogId());
        }
        else if(screenshot.getStoryId() != null){
            headers.put("story_id_header", screenshot.getStoryId());
        }
        // Marks the body as raw bytes, since the image data is sent as it is rather than as JSON.
        headers.put("internal_content_type", "application/octet-stream");
        return headers;
    }

    private String getEmbDataApiSubdomain() {
        // in a debug build with a debugger attached or awaited, use the dev data subdomain
        if (buildConfig.isDebug()) {
            // Both conditions are required: a release build, or a debug build with no debugger
            // attached or awaited, uses the standard data subdomain.
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return EmbDevModeDataApiSubdomain;
            }
        }

        // return the standard data api subdomain
        return EmbDataApiSubdomain;
    }
}
