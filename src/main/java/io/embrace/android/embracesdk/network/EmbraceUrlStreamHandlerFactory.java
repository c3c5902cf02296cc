/*
 * Maps http and https to the platform's own handlers, which are loaded by class name through
 * reflection and wrapped in EmbraceUrlStreamHandler. Any other protocol, or any failure to load or
 * build a handler, returns null, so URL falls back to its default handler.
 */
package io.embrace.android.embracesdk.network;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Installed by Embrace.start() for network request monitoring. http and https connections are
 * opened by the platform's own handlers and wrapped, so that each request is recorded once its
 * response is known. Other protocols keep their default handlers.
 */
public class EmbraceUrlStreamHandlerFactory implements URLStreamHandlerFactory {

    /**
     * The platform's own handlers, which URL uses when no factory is set.
     */
    private static final String EmbHttpHandlerClass = "com.android.okhttp.HttpHandler";
    private static final String EmbHttpsHandlerClass = "com.android.okhttp.HttpsHandler";

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        String handlerClass;
        if ("http".equals(protocol)) {
            handlerClass = EmbHttpHandlerClass;
        } else if ("https".equals(protocol)) {
            handlerClass = EmbHttpsHandlerClass;
        } else {
            // null makes URL use its default handler
            return null;
        }

        try {
            // The handler class is looked up and instantiated on every call. A missing class, an
            // inaccessible constructor, or an object of another type all end in the catch below.
            return new EmbraceUrlStreamHandler((URLStreamHandler) Class.forName(handlerClass).newInstance());
        } catch (Exception e) {
            return null;
        }
    }
}
