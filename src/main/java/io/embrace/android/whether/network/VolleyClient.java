/*
 * Lazily creates one shared Volley request queue for the whole process and hands it out through
 * synchronized getters. The first caller's context and optional HTTP stack decide how the queue is
 * built, and later calls get that same instance back whatever they pass.
 */
package io.embrace.android.whether.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.Volley;

public final class VolleyClient {

    final RequestQueue requestQueue;

    static VolleyClient volleyClient;

    private VolleyClient(final Context context, final HttpStack httpStack) {
        // A null stack lets Volley choose its default transport.
        if (httpStack == null) {
            requestQueue = Volley.newRequestQueue(context);
        } else {
            requestQueue = Volley.newRequestQueue(context, httpStack);
        }
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public static synchronized VolleyClient getInstance(final Context context) {
        return getInstance(context, null);
    }

    public static synchronized VolleyClient getInstance(final Context context, final HttpStack httpStack) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        if (volleyClient == null) {
            volleyClient = new VolleyClient(context, httpStack);
        }
        return volleyClient;
    }
}
