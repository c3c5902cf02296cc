/*
 * Static hooks that an activity calls at its lifecycle steps (before onCreate, onStart, onResume,
 * onPause and touch dispatch, after onStop and onDestroy) to pass those events on to objects other
 * code has put into SwazzleContext. The application state manager is looked up under
 * "application_state_manager" and the breadcrumb manager under "breadcrumb_manager". When a key is
 * absent, the hook does nothing. One static gesture detector is shared by every activity using
 * these hooks: resume builds it, pause drops it, and touch dispatch feeds it in between.
 */
package io.embrace.android.embracesdk.swazzle.callback.android.app;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;

import io.embrace.android.embracesdk.EmbApplicationStateManager;
import io.embrace.android.embracesdk.EmbBreadcrumbManager;
import io.embrace.android.embracesdk.EmbGestureListener;
import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.util.Calendar;

final public class Activity {
    /**
     * Non-null only between a resume and the next pause, so touches outside that window reach no
     * gesture listener.
     */
    private static GestureDetectorCompat gestureDetectorCompat;

    public static void _preDispatchTouchEvent(android.app.Activity activity, MotionEvent ev) {
        if (gestureDetectorCompat != null) {
            gestureDetectorCompat.onTouchEvent(ev);
        }
    }

    public static void _preOnCreate(android.app.Activity activity, Bundle savedInstanceState) {
        enableApplicationStateManager();
    }

    public static void _preOnPause(android.app.Activity activity) {
        gestureDetectorCompat = null;
        setAppStatePaused(true);
    }

    public static void _preOnResume(android.app.Activity activity) {
        setAppStatePaused(false);
        // The null check keeps an existing detector when resume runs twice without a pause, so the
        // detector stays bound to the earlier activity.
        if (gestureDetectorCompat == null) {
            EmbGestureListener gestureListener = new EmbGestureListener(activity);
            gestureDetectorCompat = new GestureDetectorCompat(activity.getApplicationContext(), gestureListener);
            // The same listener is registered for double taps, so one object receives both single
            // and double tap gestures.
            gestureDetectorCompat.setOnDoubleTapListener(gestureListener);
        }
    }

    public static void _preOnStart(android.app.Activity activity) {
        enableApplicationStateManager();
        if (SwazzleContext.containsKey("breadcrumb_manager")) {
            EmbBreadcrumbManager breadcrumbManager = (EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager");
            // The activity's class name and the current wall-clock time in milliseconds are logged
            // as a view each time it starts.
            breadcrumbManager.logView(activity.getClass().getName(), Calendar.getInstance().getTimeInMillis());
        }
    }

    public static void _postOnDestroy(android.app.Activity activity) {
        setBackgroundCallbacks();
    }

    public static void _postOnStop(android.app.Activity activity) {
        setBackgroundCallbacks();
    }

    /**
     * Runs after both onStop and onDestroy, so one activity that stops and is then destroyed
     * triggers it twice.
     */
    private static void setBackgroundCallbacks() {
        if (SwazzleContext.containsKey("application_state_manager")) {
            EmbApplicationStateManager appStateManager = (EmbApplicationStateManager) SwazzleContext.get("application_state_manager");
            appStateManager.setBackgroundCallbacks();
        }
    }

    private static void enableApplicationStateManager() {
        if (SwazzleContext.containsKey("application_state_manager")) {
            EmbApplicationStateManager appStateManager = (EmbApplicationStateManager) SwazzleContext.get("application_state_manager");
            appStateManager.enable();
        }
    }

    private static void setAppStatePaused(boolean paused) {
        if (SwazzleContext.containsKey("application_state_manager")) {
            EmbApplicationStateManager appStateManager = (EmbApplicationStateManager) SwazzleContext.get("application_state_manager");
            appStateManager.setPaused(paused);
        }
    }
}
