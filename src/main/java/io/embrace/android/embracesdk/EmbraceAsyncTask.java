package io.embrace.android.embracesdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import io.embrace.android.embracesdk.helpers.EmbraceApiCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

/**
 * Sends one HTTP request on a worker thread and reports the outcome through the callback. The
 * Integer result is always null.
 */
class EmbraceAsyncTask extends AsyncTask<Void, Void, Integer> {

    private final HttpURLConnection connection;
    private final EmbRequest request;
    private final EmbraceApiCallback callback;

    public EmbraceAsyncTask(final HttpURLConnection connection, final EmbRequest request,
                            final EmbraceApiCallback callback) {
        this.connection = connection;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Ensures the request has a callback handler before the task runs.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the thread that called execute(). A request without a handler gets one bound to
        // the main looper.
        if (this.request.getCallbackHandler() == null) {
            this.request.setCallbackHandler(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * The callback is invoked directly on the worker thread; the request's handler is not used in
     * this method.
     */
    protected Integer doInBackground(Void... param) {
        // create the output stream
        OutputStream out = null;
        BufferedReader in = null;
        // Collects the gzip output; it is used only for non-image payloads.
        ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
        GZIPOutputStream zipStream = null;

        try {
            // write the payload, if any
            if (request.getPayload() != null) {
                // check if it's image content
                boolean isImageContent = ((request.getHeaders() != null) &&
                        (request.getHeaders().containsKey("internal_content_type")) &&
                        (request.getHeaders().get("internal_content_type").equals(
                                "application/octet-stream")));
                // Only the header internal_content_type equal to application/octet-stream sends
                // raw bytes; every other payload is gzipped.
                if (isImageContent) {
                    // just write the image
                    out = connection.getOutputStream();
                    out.write(request.getPayload());
                }
                else {
                    // gzip the payload
                    zipStream = new GZIPOutputStream(targetStream);
                    // write the payload to the zip stream and gzip it
                    zipStream.write(this.request.getPayload());
                    // finish() writes the gzip trailer. Without it toByteArray would hold an
                    // incomplete stream.
                    zipStream.finish();

                    // get the payload data
                    byte[] payloadZip = targetStream.toByteArray();

                    // write payload
                    out = connection.getOutputStream();
                    out.write(payloadZip);
                }
            }

            // When a payload was written, getOutputStream has already connected, and this call
            // then has no effect.
            connection.connect();

            // get the reader and save the response in a string buffer; an answer other than 200
            // that has no error body, such as a 204, leaves the response empty
            if (connection.getResponseCode() == 200) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            }
            else if (connection.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }
            // Lines are appended with no separator, so line breaks in the body are dropped.
            StringBuffer response = new StringBuffer();
            String inputLine;
            while (in != null && (inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            // make sure the request was a success
            if (connection.getResponseCode() == 200) {
                this.callback.onSuccess(response.toString());
            }
            else {
                this.callback.onError(response.toString(), connection.getResponseCode());
            }
        } catch (IOException | RuntimeException exception) {
            // Covers connection, write and read failures and any runtime fault of the request.
            this.callback.onException(exception);
        } catch (Exception e) {
            // The checked exceptions left are the callbacks' own, thrown once the outcome was
            // handed on; they are ignored.
        } finally {
            // close the streams
            if (zipStream != null) {
                try {
                    // Closing the gzip stream also closes the byte buffer under it.
                    zipStream.close();
                }
                catch (IOException exception) {
                    exception.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException exception) {
                    EmbLogger.logWarning("Error while closing output stream", exception);
                }
            }
        }
        // The callback carries the outcome, so the task result is unused.
        return null;
    }
}
