package io.embrace.android.whether;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowProcess;

import stubs.api.ApiStandIn;
import stubs.forecast.ForecastStandIn;

/**
 * WhetherApplication as the tests' host creates it (robolectric.properties names this class):
 * before the app's own onCreate it plays the part that a device and a fresh process give and
 * Robolectric doesn't: the process id (for the SDK's CPU sampling), the sticky battery broadcast (handed to a new receiver later, on the main
 * thread, where Robolectric calls it at once), a URL stream handler factory not yet set in
 * this JVM, and the stand-ins for the servers, with the settings pointing the app at them.
 */
public class TestWhetherApplication extends WhetherApplication {

    static ApiStandIn api;
    static ForecastStandIn forecast;

    /**
     * What an earlier run of the app left on the device, for tests of the next start.
     */
    public interface PreviousRun {
        void leave(Context context) throws Exception;
    }

    public static PreviousRun previousRun;

    /**
     * A process has one files directory; Robolectric gives each test a new one, but FileProvider
     * keeps the roots it read first for the whole JVM.
     */
    private static final File FILES =
            new File(System.getProperty("java.io.tmpdir"), "files-" + ProcessHandle.current().pid());

    /**
     * Called by a test class before its first test to serve the given remote config.
     */
    public static synchronized ApiStandIn startApi(String configJson) throws Exception {
        if (api != null) {
            api.stop();
        }
        api = new ApiStandIn(configJson).start(0);
        System.setProperty("io.embrace.android.embracesdk.base.url", api.baseUrl());
        return api;
    }

    public static synchronized ApiStandIn api() throws Exception {
        return api != null ? api : startApi(null);
    }

    public static synchronized ForecastStandIn forecast() throws Exception {
        if (forecast == null) {
            forecast = new ForecastStandIn().start(0);
            System.setProperty("io.embrace.android.whether.forecast.url", forecast.baseUrl());
        }
        return forecast;
    }

    /**
     * Waits for the event of the given type ("start", "late", "end", "crash", ...) and name.
     */
    public static JSONObject awaitEvent(String type, String name) throws Exception {
        return Await.event("/v1/log/events", type, name);
    }

    /**
     * Waits for the SDK to cache the config fetched at start, which it does once it has applied it.
     */
    public static File awaitCachedConfig() throws InterruptedException {
        File cached = new File(FILES, "config");
        // 750 rounds of 20 ms allow about 15 seconds. The file is returned even if still empty, so
        // callers must check it.
        for (int i = 0; i < 750 && cached.length() == 0; i++) {
            Thread.sleep(20);
        }
        return cached;
    }

    @Override
    public void onCreate() {
        try {
            api();
            forecast();
            // Runs before super.onCreate, because the SDK started there sets a new factory.
            resetUrlStreamHandlerFactory();
            if (previousRun != null) {
                // Left before super.onCreate, so the app finds this data at its start.
                previousRun.leave(this);
            }
        } catch (Exception e) {
            // onCreate cannot throw checked exceptions, so they are wrapped.
            throw new IllegalStateException(e);
        }
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        super.onCreate();
    }

    @Override
    public File getFilesDir() {
        // Created on every call, since the temp directory may not exist yet; the pid in its name
        // keeps one directory per JVM.
        FILES.mkdirs();
        return FILES;
    }

    @Override
    public Intent registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        // A null receiver only reads the current sticky intent, without registering anything.
        Intent sticky = super.registerReceiver(null, filter);
        if (receiver != null && sticky == null) {
            super.registerReceiver(receiver, filter);
        } else if (receiver != null) {
            // With a sticky intent present, registration is posted to the main thread. The caller
            // gets the intent back first, and the receiver is not run inside this call.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TestWhetherApplication.super.registerReceiver(receiver, filter);
                }
            });
        }
        return sticky;
    }

    /**
     * URL takes a factory once per JVM, and every test's application starts the SDK, which sets one.
     */
    static void resetUrlStreamHandlerFactory() throws Exception {
        // Clears URL's private static factory and its handler cache, so the next factory can be
        // set and old handlers are not reused.
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        Field handlers = URL.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((Map) handlers.get(null)).clear();
    }
}
