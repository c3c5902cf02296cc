/*
 * Stands in for a platform URLStreamHandler. It forwards openConnection and getDefaultPort to the
 * wrapped handler by reflection and wraps each HTTP connection it gets back. HTTPS is checked
 * first because HttpsURLConnection is a subclass of HttpURLConnection.
 */
package io.embrace.android.embracesdk.network;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens connections through the platform's handler for the protocol and wraps the HTTP ones so
 * that their requests are recorded.
 */
class EmbraceUrlStreamHandler extends URLStreamHandler {

    private final URLStreamHandler handler;

    EmbraceUrlStreamHandler(URLStreamHandler handler) {
        this.handler = handler;
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return wrap(invoke("openConnection", new Class[]{URL.class}, url));
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return wrap(invoke("openConnection", new Class[]{URL.class, Proxy.class}, url, proxy));
    }

    @Override
    protected int getDefaultPort() {
        try {
            // On failure it returns -1, the value URLStreamHandler itself uses for no default
            // port.
            return (Integer) invoke("getDefaultPort", new Class[0]);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The handler's methods are protected, so they are reached through URLStreamHandler's.
     */
    private Object invoke(String name, Class[] parameterTypes, Object... args) throws IOException {
        try {
            // The method is looked up on URLStreamHandler, so invoking it still runs the wrapped
            // handler's own override.
            Method method = URLStreamHandler.class.getDeclaredMethod(name, parameterTypes);
            method.setAccessible(true);
            return method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            // An IOException from the handler is rethrown unchanged, so callers see the same
            // exception as without the wrapper. Other causes are wrapped.
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static URLConnection wrap(Object connection) {
        if (connection instanceof HttpsURLConnection) {
            // The https wrapper holds its own http wrapper around the same connection, so no
            // second wrapping is needed here.
            return new EmbraceHttpsUrlConnection((HttpsURLConnection) connection);
        } else if (connection instanceof HttpURLConnection) {
            return new EmbraceHttpUrlConnection((HttpURLConnection) connection);
        }
        // Any other URLConnection is returned untouched and never recorded.
        return (URLConnection) connection;
    }
}
