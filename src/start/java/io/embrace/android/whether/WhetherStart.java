/*
 * Drives the app through one foreground visit and one return to the background inside Robolectric.
 * It builds a location fix from the location property, launches the manifest's launcher activity,
 * grants the permission the activity requested, and simulates the fix. It then polls the main
 * looper until the current temperature text fills in. After printing the screen, the latest toast,
 * a PNG snapshot and the messages so far, it pauses and stops the activity. Finally it waits for
 * the session end message and prints only the messages that came after the first list.
 */
package io.embrace.android.whether;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubs.api.ApiStandIn;

/**
 * Starts Whether, not a test: run by `mvn -q -Pstart test [-Dlocation=LAT,LON]` (the `start`
 * profile), never by `mvn test`. Robolectric creates the app from its manifest with
 * TestWhetherApplication as the host (robolectric.properties), which starts the API and forecast
 * stand-ins and gives the sticky battery broadcast. This class plays the rest of the device's part:
 * the launcher's intent, the coarse-location grant and one location fix. It prints the forecast
 * screen's texts and the API stand-in's messages, and saves the screen as target/whether-forecast.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhetherStart {

    /**
     * Latitude and longitude in degrees, separated by a comma.
     */
    static final String DEFAULT_LOCATION = "52.52,13.405";

    @Test
    public void start() throws Exception {
        // The property must hold two comma-separated numbers. "48.85, 2.35" works because each
        // part is trimmed. A single number throws ArrayIndexOutOfBoundsException, and text that is
        // not a number throws NumberFormatException.
        String[] latLon = System.getProperty("location", DEFAULT_LOCATION).split(",");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(Double.parseDouble(latLon[0].trim()));
        fix.setLongitude(Double.parseDouble(latLon[1].trim()));
        // Accuracy in meters.
        fix.setAccuracy(100);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

        Application app = RuntimeEnvironment.getApplication();
        ApiStandIn api = TestWhetherApplication.api();

        // The launcher's part: the MAIN/LAUNCHER intent from the manifest.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks the launcher entry before launching, so a wrong manifest fails early and prints
        // the intent it found.
        if (launch == null
                || !WeatherForecastActivity.class.getName().equals(launch.getComponent().getClassName())) {
            throw new IllegalStateException("the manifest's launcher is not WeatherForecastActivity: " + launch);
        }
        ActivityController<WeatherForecastActivity> controller =
                Robolectric.buildActivity(WeatherForecastActivity.class, launch).setup();
        WeatherForecastActivity activity = controller.get();

        // The user allows the permission the app asked for in onStart.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("the app asked for no location permission");
        }
        // Granting on the application's shadow makes later permission checks pass. The call below
        // then delivers the result the way the system would after the user answers the dialog.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // One result per requested permission, all granted. If the app asked for two permissions,
        // both are reported granted.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        // One location fix, delivered to the app's listener.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow hands the fix to the listeners the app registered once the permission was
        // granted.
        shadowOf(locationManager).simulateLocation(fix);

        // The forecast answer arrives on Volley's threads and is delivered on the main looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (activity.currentTemperatureText.getText().length() == 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no forecast within 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything posted after the temperature text was set, so the rest of the screen is
        // complete before it is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Location: " + fix.getLatitude() + "," + fix.getLongitude());
        System.out.println(activity.greetingText.getText());
        System.out.println(activity.currentForecastText.getText());
        System.out.println(activity.currentTemperatureText.getText());
        TableLayout hourly = activity.hourlyForecastLayout;
        for (int i = 0; i < hourly.getChildCount(); i++) {
            // Each row's cell texts come padded to 14 characters; trim drops the padding after the
            // last cell.
            System.out.println("  " + texts(hourly.getChildAt(i), new StringBuilder()).toString().trim());
        }
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View decor = activity.getWindow().getDecorView();
        // With native graphics mode, draw renders real pixels. createBitmap throws if the decor
        // view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the target directory must
        // already exist there.
        File png = new File("target", "whether-forecast.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");

        System.out.println("API stand-in received:");
        // Its size marks where the messages sent after backgrounding begin in the later list.
        List<ApiStandIn.Message> before = api.messages();
        print(before);

        // Home: the app goes to the background; the SDK's 500 ms check ends the session.
        controller.pause().stop();
        // Moving the main looper's clock forward 600 ms passes the 500 ms check, so the check runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waits up to 10000 ms for a sessions message whose body contains "t":"en".
        if (api.await("/v1/log/sessions", "\"t\":\"en\"", 10000) == null) {
            throw new IllegalStateException("no session end within 10 s");
        }
        System.out.println("In the background, the API stand-in received:");
        List<ApiStandIn.Message> after = api.messages();
        print(after.subList(before.size(), after.size()));
    }

    /**
     * Walks the view tree depth first and appends each TextView's text left-aligned in 14
     * characters. For example, "12:00" becomes "12:00" followed by nine spaces. Views that are
     * neither text views nor groups add nothing.
     */
    static StringBuilder texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(String.format("%-14s", ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Shows the JSON body if there is one, otherwise the byte count of a binary body, otherwise
     * the query string.
     */
    static void print(List<ApiStandIn.Message> messages) {
        for (ApiStandIn.Message m : messages) {
            System.out.println("  " + m.method + " " + m.path + " "
                    + (m.json != null ? m.json : m.bytes != null ? m.bytes.length + " bytes" : m.query));
        }
    }
}
