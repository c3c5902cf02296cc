package io.embrace.android.embracesdk;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

import io.embrace.android.embracesdk.swazzle.SwazzleContext;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class EmbGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Held weakly so the listener does not keep the Activity reachable; once it is collected,
     * gestures are no longer recorded.
     */
    private final WeakReference<Activity> activity;

    public EmbGestureListener(Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
    }

    /**
     * For all our gesture detection we need to return true from onDown so that the other gesture listeners
     * will be notified of the other events.
     */
    @Override
    public boolean onDown(MotionEvent e) { return true; }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // A breadcrumb is logged only when a manager is registered under "breadcrumb_manager" and
        // the Activity is still alive.
        if(SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                ((EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager")).log(
                        new Pair<>(e.getX(), e.getY()),
                        activity.getLocalClassName(),
                        getMotionEventUnixTimestamp(e),
                        EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeTap);
            }
        }

        // Returning false leaves the event unconsumed for other handlers.
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // Same guards as the single tap; only the breadcrumb type differs.
        if(SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                ((EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager")).log(
                        new Pair<>(e.getX(), e.getY()),
                        activity.getLocalClassName(),
                        getMotionEventUnixTimestamp(e),
                        EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeDoubleTap);
            }
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        if(SwazzleContext.containsKey("breadcrumb_manager")) {
            Activity activity = this.activity.get();
            if (activity != null) {
                ((EmbBreadcrumbManager) SwazzleContext.get("breadcrumb_manager")).log(
                        new Pair<>(e.getX(), e.getY()),
                        activity.getLocalClassName(),
                        getMotionEventUnixTimestamp(e),
                        EmbBreadcrumb.EmbBreadcrumbType.EmbBreadcrumbTypeLongPress);
            }
        }

    }

    /**
     * Calculates the unix timestamp of a MotionEvent by retrieving the current timestamp
     * and subtracting off the amount of time since the motion event occurred.
     * @param motionEvent the {@link MotionEvent} to convert
     * @return the unix timestamp of the MotionEvent
     */
    static long getMotionEventUnixTimestamp(MotionEvent motionEvent) {
        // Wall-clock now minus the uptime elapsed since touch-down. Example: now 1,700,000,010,000
        // ms, uptime 50,000 and down time 47,500 give 1,700,000,007,500, the moment the finger
        // went down.
        return Calendar.getInstance().getTimeInMillis() - (SystemClock.uptimeMillis() - motionEvent.getDownTime());
    }

}
