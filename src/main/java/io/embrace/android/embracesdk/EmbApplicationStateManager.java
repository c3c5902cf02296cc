/*
 * Singleton that works out whether the app is in the foreground or background from activity
 * lifecycle callbacks. Activity create and start call enable, which reports a foreground entry to
 * the session manager once for each background-to-foreground change and cancels any pending
 * background check. Resume and pause toggle the paused flag and record or clear the foreground
 * activity in EmbManager. Stop and destroy, while paused, post a delayed check on the main looper;
 * if the app is still foreground and paused when the check runs, disable reports background entry.
 * onTrimMemory forwards TRIM_MEMORY_RUNNING_LOW to the memory manager.
 */
package io.embrace.android.embracesdk;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.embrace.android.embracesdk.constants.EmbPrivateConstants;

import java.util.Calendar;

public class EmbApplicationStateManager implements ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    /**
     * Starts true so the first activity callback counts as a move into the foreground.
     */
    private boolean isInBackground = true;
    private boolean foreground = false;
    private boolean paused = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable checkRunnable;

    private EmbApplicationStateManager() {
    }

    private static final EmbApplicationStateManager manager = new EmbApplicationStateManager();

    static EmbApplicationStateManager getManager() {
        return manager;
    }

    @Override
    public void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            EmbMemoryManager.getManager().handleMemoryWarning();
        }
    }

    public void enable() {
        // The guard keeps repeated create/start callbacks from reporting the foreground entry
        // again.
        if (!this.isInBackground) return;
        try {
            // The flag is set before the session call, so if that call throws, the app still
            // counts as foreground, but the pending check is not cancelled and foreground/paused
            // are not updated.
            this.isInBackground = false;
            EmbSessionManager.manager.applicationEnteredForeground();
            removeHandlerCallbacks();
            setForeground(true);
            setPaused(false);
        } catch (EmbraceSdkException e) {
            EmbLogger.logError("Error while entering foreground", e);
        }
    }

    private void disable() {
        if (this.isInBackground) return;
        EmbSessionManager.manager.applicationEnteredBackground();
        this.isInBackground = true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {

    }

    boolean isInBackground() {
        return isInBackground;
    }

    public void removeHandlerCallbacks() {
        if (this.checkRunnable != null) {
            this.handler.removeCallbacks(this.checkRunnable);
            // Passing null clears every pending callback and message on this handler, not only
            // checkRunnable.
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    //runs a delayed check, on the main looper, of whether the app went to the background
    public void setCallbacks() {
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Both must hold: foreground is set by enable, and paused stays true only if no
                // activity has resumed since the last pause. A resume within the delay sets paused
                // false, so the check does nothing.
                if (EmbApplicationStateManager.this.foreground && EmbApplicationStateManager.this.paused) {
                    // Clearing foreground keeps a later run from reporting background again until
                    // enable sets it back.
                    EmbApplicationStateManager.this.foreground = false;
                    EmbApplicationStateManager.this.disable();
                }
            }
        };
        this.handler.postDelayed(checkRunnable, EmbPrivateConstants.EmbAppStateCheckDelay);
    }

    public void setBackgroundCallbacks() {
        // Only schedules after a pause with no later resume; the old check is removed first, so
        // only the newest delayed check is pending and the delay restarts.
        if (isPaused()) {
            removeHandlerCallbacks();
            setCallbacks();
        }
    }

    //method when activity is created
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        enable();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.enable();
        // Uses the activity's class name as the screen; the breadcrumb manager skips it if it
        // matches the last recorded screen.
        EmbBreadcrumbManager.getManager().logView(activity.getClass().getName(), Calendar.getInstance().getTimeInMillis());
    }


    //keeps track of the foreground activity
    @Override
    public void onActivityResumed(Activity activity) {
        setPaused(false);
        EmbManager.getInstance().setForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setPaused(true);
        // Cleared on pause, so between pause and the next resume no activity counts as in the
        // foreground.
        EmbManager.getInstance().setForegroundActivity(null);
    }

    /**
     * stop and destroy methods that are called in the appropriate situations by lifecycle callbacks
     */
    @Override
    public void onActivityStopped(Activity activity) {
        setBackgroundCallbacks();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        setBackgroundCallbacks();
    }
}
