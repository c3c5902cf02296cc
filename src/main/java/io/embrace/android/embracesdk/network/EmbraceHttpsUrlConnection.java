/*
 * Presents an HttpsURLConnection to callers while reusing EmbraceHttpUrlConnection for recording.
 * The constructor uses the same platform connection twice: directly as delegate for the TLS-only
 * methods, and inside connection, which every HttpURLConnection method goes through. Timing, byte
 * counting and the single record therefore follow the same rules as for http. Since both paths
 * hold one platform object, settings made through either apply to one request.
 */
package io.embrace.android.embracesdk.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * The https form of EmbraceHttpUrlConnection: HTTP calls go through the recording connection, the
 * TLS ones straight to the platform's connection.
 */
class EmbraceHttpsUrlConnection extends HttpsURLConnection {

    /**
     * Used only by the TLS-specific methods at the end of the class.
     */
    private final HttpsURLConnection delegate;
    /**
     * Every request and response call goes here, so https requests are recorded the same way as
     * http ones.
     */
    private final EmbraceHttpUrlConnection connection;

    EmbraceHttpsUrlConnection(HttpsURLConnection delegate) {
        // As in the http wrapper, the URL given to super only satisfies the constructor.
        super(delegate.getURL());
        this.delegate = delegate;
        // Built on the same platform object, not a copy, so request headers set through it and a
        // socket factory set through delegate meet in one request.
        this.connection = new EmbraceHttpUrlConnection(delegate);
    }

    @Override
    public void connect() throws IOException {
        // Starts the clock in the inner wrapper without recording.
        connection.connect();
    }

    @Override
    public void disconnect() {
        // No record is made on disconnect.
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        // The inner wrapper starts the clock and may make the one record here.
        return connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A 4xx or 5xx status is still recorded when this throws, because the inner wrapper
        // records in a finally block.
        return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The returned stream counts body bytes into the inner wrapper's bytesSent.
        return connection.getOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Neither starts the clock nor records.
        return connection.getErrorStream();
    }

    @Override
    public String getHeaderField(String name) {
        // The header accessors record through the inner wrapper. The typed ones further down do
        // not.
        return connection.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return connection.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return connection.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        // This and the other typed header getters reach the platform object without recording.
        return connection.getHeaderFieldInt(name, defaultValue);
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return connection.getHeaderFieldLong(name, defaultValue);
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return connection.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        // The content-length getters both start the clock and may record.
        return connection.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return connection.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        // Passes through without recording, like the cache-date getters that follow.
        return connection.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return connection.getExpiration();
    }

    @Override
    public long getDate() {
        return connection.getDate();
    }

    @Override
    public long getLastModified() {
        return connection.getLastModified();
    }

    @Override
    public Object getContent() throws IOException {
        // Reading the content records through the inner wrapper.
        return connection.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return connection.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        // Answered by the platform connection underneath.
        return connection.getPermission();
    }

    @Override
    public URL getURL() {
        // The URL comes from the platform connection, as in the http wrapper.
        return connection.getURL();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The method ends up on the platform connection. The inner wrapper reads it back when it
        // logs the call.
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        // Request properties are stored only on the platform connection, so the delegate sees them
        // too.
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        // Timeouts and the other settings below are forwarded, so they affect the single platform
        // request.
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        // Fixed-length and chunked streaming modes are forwarded like the other settings, so they
        // apply to the one request.
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public String toString() {
        // Through the inner wrapper this yields the platform connection's own text.
        return connection.toString();
    }

    @Override
    public String getCipherSuite() {
        // The TLS getters skip the recorder, so they neither start the clock nor record.
        // getCipherSuite throws IllegalStateException before the connection is made.
        return delegate.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return delegate.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // Throws SSLPeerUnverifiedException when the peer has not been verified.
        return delegate.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return delegate.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return delegate.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // Goes straight to the platform object. To change the handshake, it has to be set before
        // the first call that connects.
        delegate.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return delegate.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        // Like the hostname verifier, it only changes the handshake if set before connecting.
        delegate.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return delegate.getSSLSocketFactory();
    }
}
