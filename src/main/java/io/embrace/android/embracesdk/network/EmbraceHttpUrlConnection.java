/*
 * Wraps a platform HttpURLConnection, passing every call through while it gathers timing and sizes
 * for one network record. The first call to connect, getOutputStream or a response accessor sets
 * startTime. After any response accessor returns or throws, recordResponse asks the delegate for a
 * status code and logs at most once. getOutputStream hands out a counting stream that adds to
 * bytesSent. Setters and some getters that need no response pass straight through: they neither
 * start the clock nor record.
 */
package io.embrace.android.embracesdk.network;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.network.http.HttpMethod;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * An HttpURLConnection that behaves exactly as the platform's one it wraps, and records its
 * request through Embrace.logNetworkCall once the response is known: URL, method, status code,
 * start and end times in ms, bytes written to the body and the response's content length. A
 * request that fails without a response is not recorded.
 */
class EmbraceHttpUrlConnection extends HttpURLConnection {

    private final HttpURLConnection delegate;
    /**
     * Zero means not started. started() sets it once, so later calls never move it.
     */
    private long startTime;
    /**
     * Read once, when the record is made.
     */
    private long bytesSent;
    /**
     * Makes sure a connection yields at most one record, however many accessors are called.
     */
    private boolean recorded;

    EmbraceHttpUrlConnection(HttpURLConnection delegate) {
        // The URL passed to super only satisfies HttpURLConnection's constructor. All state,
        // getURL included, comes from the delegate.
        super(delegate.getURL());
        this.delegate = delegate;
    }

    private synchronized void started() {
        // Synchronized, so two threads cannot both pass the zero check. Only the first caller sets
        // the time.
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    private void recordResponse() {
        int statusCode;
        long bytesReceived;
        // The check and the setting of the flag share the lock, so accessors racing on two threads
        // give one record. Logging runs after the lock is released.
        synchronized (this) {
            if (recorded) {
                return;
            }
            try {
                // The delegate connects if needed. An IOException here leaves recorded false, so a
                // later accessor may try again.
                statusCode = delegate.getResponseCode();
            } catch (IOException e) {
                // no response: nothing to record
                return;
            }
            recorded = true;
            // A missing Content-Length comes back as -1 and is logged as 0. For example, a chunked
            // response with no length gives bytesReceived 0.
            bytesReceived = Math.max(delegate.getContentLengthLong(), 0);
        }
        try {
            // The end time is taken here, so the logged duration runs from the first started()
            // call to the first accessor that got a status code.
            Embrace.getInstance().logNetworkCall(delegate.getURL().toString(),
                    HttpMethod.valueOf(delegate.getRequestMethod()), statusCode, startTime,
                    System.currentTimeMillis(), bytesSent, bytesReceived);
        } catch (RuntimeException e) {
            // recording must never break the app's request
        }
    }

    /**
     * Counts the bytes of the request body.
     */
    private class CountingOutputStream extends FilterOutputStream {

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // The delegate writes first, so a write that throws adds nothing to the count.
            out.write(b);
            bytesSent++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's own bulk write would loop through write(int) one byte at a
            // time. This override passes the array on in one call and adds len once.
            out.write(b, off, len);
            bytesSent += len;
        }
    }

    @Override
    public void connect() throws IOException {
        // Starts the clock but does not record, because no response exists yet.
        started();
        delegate.connect();
    }

    @Override
    public void disconnect() {
        // Does not record. A connection whose response was never read through an accessor leaves
        // no record.
        delegate.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        started();
        // The finally block runs after the delegate has answered or failed, so recordResponse
        // reads the status code of this same request.
        try {
            return delegate.getResponseCode();
        } finally {
            recordResponse();
        }
    }

    @Override
    public String getResponseMessage() throws IOException {
        started();
        try {
            return delegate.getResponseMessage();
        } finally {
            recordResponse();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        started();
        try {
            return delegate.getInputStream();
        } finally {
            // Because of the finally block, a 4xx or 5xx status is still recorded even though
            // getInputStream throws for it.
            recordResponse();
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        started();
        // Each call returns a new counting wrapper, but all of them add to the same bytesSent.
        return new CountingOutputStream(delegate.getOutputStream());
    }

    @Override
    public InputStream getErrorStream() {
        // Passes through without starting the clock or recording.
        return delegate.getErrorStream();
    }

    @Override
    public String getHeaderField(String name) {
        // Header access needs the response, so it starts the clock and tries to record.
        started();
        try {
            return delegate.getHeaderField(name);
        } finally {
            recordResponse();
        }
    }

    @Override
    public String getHeaderField(int n) {
        started();
        try {
            return delegate.getHeaderField(n);
        } finally {
            recordResponse();
        }
    }

    @Override
    public String getHeaderFieldKey(int n) {
        started();
        try {
            return delegate.getHeaderFieldKey(n);
        } finally {
            recordResponse();
        }
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        started();
        try {
            return delegate.getHeaderFields();
        } finally {
            recordResponse();
        }
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        // The typed header getters call the delegate's own methods, so they never reach this
        // wrapper's recording getHeaderField.
        return delegate.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return delegate.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        // Starts the clock and tries to record, like the header getters.
        started();
        try {
            return delegate.getContentLength();
        } finally {
            recordResponse();
        }
    }

    @Override
    public long getContentLengthLong() {
        started();
        try {
            return delegate.getContentLengthLong();
        } finally {
            recordResponse();
        }
    }

    @Override
    public String getContentType() {
        started();
        try {
            return delegate.getContentType();
        } finally {
            recordResponse();
        }
    }

    @Override
    public String getContentEncoding() {
        // This and the cache-date getters below pass through without recording.
        return delegate.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        started();
        try {
            // Reading the content also reads the response, so it records too.
            return delegate.getContent();
        } finally {
            recordResponse();
        }
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        started();
        try {
            return delegate.getContent(classes);
        } finally {
            recordResponse();
        }
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public URL getURL() {
        // The logged URL is also read from the delegate.
        return delegate.getURL();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Request settings go only to the delegate. The fields this object inherits, such as
        // method and doOutput, are never updated.
        delegate.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return delegate.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        delegate.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        delegate.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        delegate.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        delegate.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        delegate.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return delegate.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        delegate.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return delegate.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public String toString() {
        // Gives the platform connection's text, not a wrapper-specific one.
        return delegate.toString();
    }
}
