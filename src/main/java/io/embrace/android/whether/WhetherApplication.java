/*
 * Creates process-wide services once when the process starts: the Embrace SDK, a two-thread
 * executor, a Mixpanel instance, one OkHttpClient and Crashlytics through Fabric. Activities reach
 * them by casting the application context and calling the getters, and WeatherForecastActivity
 * builds its Volley stack on the shared OkHttpClient.
 */
package io.embrace.android.whether;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import io.embrace.android.embracesdk.Embrace;
import io.fabric.sdk.android.Fabric;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class WhetherApplication extends MultiDexApplication {

    private static final int THREAD_POOL_SIZE = 2;

    ExecutorService executorService;
    Embrace embrace;
    MixpanelAPI mixpanel;
    OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();

        embrace = Embrace.getInstance();
        executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        mixpanel = MixpanelAPI.getInstance(
                this,
                "YOUR_MIXPANEL_TOKEN"
        );
        // One client for the whole process, so requests through every OkHttp3Stack built on it
        // share its connection pool.
        okHttpClient = new OkHttpClient();

        // Start the Embrace SDK.
        embrace.start(this);
        Fabric.with(this, new Crashlytics());
    }

    public Embrace getEmbraceInstance() {
        return embrace;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
