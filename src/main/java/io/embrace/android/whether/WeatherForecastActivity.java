/*
 * Shows a day- or night-themed weather screen with the current summary and temperature plus eight
 * hourly rows. Once coarse-location permission is held, fixes from the network provider fill
 * lastKnownLocation and post WeatherDataUpdateRunnable on a main-thread handler. The runnable
 * either fetches a forecast through the Volley queue or reposts itself until
 * nextWeatherDataUpdateTimeMs. Its listeners fill the text views and the HourlyForecastFragment
 * instances in hourlyForecastMap, then set a one-hour or five-minute cooldown. Scheduling only
 * takes effect between enableWeatherDataUpdate (from onStart or the permission callback) and
 * disableWeatherDataUpdate in onStop, and texts, location and the next update time survive
 * recreation through the instance-state bundle.
 */
package io.embrace.android.whether;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.whether.network.OkHttp3Stack;
import io.embrace.android.whether.network.VolleyClient;
import io.embrace.android.whether.ui.fragment.HourlyForecastFragment;
import io.embrace.android.whether.util.ResourceUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Serves as its own click listener for two views and as its own LocationListener, so location
 * callbacks and clicks both end up in this class.
 */
public class WeatherForecastActivity extends FragmentActivity implements View.OnClickListener, LocationListener {
    private static final String TAG = "WeatherForecastActivity";

    private static final float LOCATION_UPDATE_MIN_DISTANCE = 0f; // meters
    private static final long LOCATION_UPDATE_MIN_TIME = 1000; // ms
    static final String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;

    private static final String BUNDLE_KEY_GREETING_TEXT = "greetingText";
    private static final String BUNDLE_KEY_CURRENT_FORECAST_TEXT = "currentForecastText";
    private static final String BUNDLE_KEY_CURRENT_TEMPERATURE_TEXT = "currentTemperatureText";
    private static final String BUNDLE_KEY_LAST_KNOWN_LOCATION = "lastKnownLocation";
    private static final String BUNDLE_KEY_NEXT_WEATHER_DATA_UPDATE_TIME_MS = "nextWeatherDataUpdateTimeMs";

    private static final String FRAGMENT_TAG_PREFIX_HOURLY_FORECAST = "hourlyForecastFragment_";

    private static final int MAX_HOURLY_FORECAST_OUTLOOK = 8;

    private static final int EMBRACE_CONSOLE_TRIGGER_TAPS = 5;

    /**
     * Bound to the main looper, so run, recreate and every view change it leads to happen on the
     * UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, because removeCallbacks cancels a pending post only when given
     * this same reference.
     */
    final WeatherDataUpdateRunnable weatherDataUpdateRunnable = new WeatherDataUpdateRunnable();
    /**
     * Keys run from 1 to MAX_HOURLY_FORECAST_OUTLOOK, and TreeMap iterates them in ascending
     * order. Each key is also the index read from the response's hourly data array.
     */
    final Map<Integer, HourlyForecastFragment> hourlyForecastMap = new TreeMap<>();
    /**
     * Counts taps on the hidden trigger view; onStart resets it.
     */
    int embraceConsoleTriggerTaps = 0;

    WhetherApplication application;

    TextView greetingText;
    TextView currentForecastText;
    TextView currentTemperatureText;
    TableLayout hourlyForecastLayout;
    View embraceConsoleTriggerView;
    TextView darkSkyText;

    LocationManager locationManager;
    /**
     * Stays null until a fix arrives or is restored from the bundle; onLocationChanged ignores
     * null, so a known fix is never cleared.
     */
    Location lastKnownLocation;
    boolean isDaytime;
    /**
     * Wall-clock time in ms before which run will not fetch again. The default 0 means no fetch
     * has happened yet, so the first run fetches at once.
     */
    long nextWeatherDataUpdateTimeMs;

    /**
     * Gate checked by scheduleWeatherDataUpdate; it is read and written only inside the
     * synchronized methods below.
     */
    boolean canWeatherDataUpdate = false;
    boolean hasPermissionAccessCoarseLocation = false;

    /**
     * Drives the refresh cycle: run decides whether to fetch or wait, and as the Volley listener
     * it receives the result, updates the UI and posts the next run.
     */
    class WeatherDataUpdateRunnable
            implements Runnable, Response.Listener<JSONObject>, Response.ErrorListener
    {
        private static final long WEATHER_DATA_UPDATE_SUCCESS_REFRESH_COOLDOWN_MS = 3600 * 1000; // 1 hour
        private static final long WEATHER_DATA_UPDATE_FAILURE_REFRESH_COOLDOWN_MS = 5 * 60 * 1000; // 5 minutes

        private static final String API_KEY = "YOUR_DARK_SKY_API_KEY";
        /**
         * System property whose value (such as a local stand-in's URL) replaces the
         * "https://api.darksky.net/forecast/" prefix; read once, when this class is first used.
         */
        static final String API_URL_BASE_PROPERTY = "io.embrace.android.whether.forecast.url";
        /**
         * The key is appended directly to the prefix, and the format in queueNetworkRequest adds
         * the slash before the coordinates.
         */
        private static final String API_URL_PREFIX =
                System.getProperty(API_URL_BASE_PROPERTY, "https://api.darksky.net/forecast/") + API_KEY;
        /**
         * Drops the minutely, daily, alerts and flags blocks; only the currently and hourly blocks
         * are read in updateActivityUi.
         */
        private static final String API_URL_QUERY_PARAMS = "exclude=minutely,daily,alerts,flags";

        static final String TAG_CURRENTLY = "currently";
        static final String TAG_HOURLY = "hourly";
        static final String TAG_DATA = "data";
        static final String TAG_SUMMARY = "summary";
        static final String TAG_TEMPERATURE = "temperature";
        static final String TAG_TIME = "time";

        @Override
        public void run() {
            // Copied once so the null check and both coordinates use the same fix object.
            final Location location = lastKnownLocation;

            // Crossing 7:00 or 18:00 recreates the activity so onCreate applies the other theme.
            // The next update time passes through the bundle, and onStart schedules again
            // afterwards.
            if (isDaytime != isDaytime(Calendar.getInstance())) {
                recreate();
            }
            else if (location != null) {
                // Example: a fetch at 10:00 sets the deadline to 11:00. A run at 10:20 takes the
                // else branch and reposts itself 40 minutes out, while a run at 11:00 or later
                // fetches.
                if (    nextWeatherDataUpdateTimeMs <= 0 ||
                        System.currentTimeMillis() >= nextWeatherDataUpdateTimeMs) {
                    queueNetworkRequest(
                            WeatherForecastActivity.this,
                            location.getLatitude(),
                            location.getLongitude()
                    );
                }
                else {
                    long scheduleWeatherDataUpdateMs =
                            nextWeatherDataUpdateTimeMs - System.currentTimeMillis();
                    scheduleWeatherDataUpdate(scheduleWeatherDataUpdateMs);
                }
            }
            else if (nextWeatherDataUpdateTimeMs > 0) {
                long scheduleWeatherDataUpdateMs =
                        nextWeatherDataUpdateTimeMs - System.currentTimeMillis();
                scheduleWeatherDataUpdate(scheduleWeatherDataUpdateMs);
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            final WeatherForecastActivity activity = WeatherForecastActivity.this;
            // A parse failure inside updateActivityUi is only logged, so the one-hour cooldown is
            // still applied.
            updateActivityUi(activity, response);
            // Stored on the activity so it is saved in onSaveInstanceState and honoured by run
            // after recreation.
            activity.nextWeatherDataUpdateTimeMs =
                    System.currentTimeMillis() + WEATHER_DATA_UPDATE_SUCCESS_REFRESH_COOLDOWN_MS;

            // Has no effect if onStop disabled updates while the request was in flight.
            scheduleWeatherDataUpdate(WEATHER_DATA_UPDATE_SUCCESS_REFRESH_COOLDOWN_MS);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Encountered an error response.");

            final WeatherForecastActivity activity = WeatherForecastActivity.this;
            // Shorter retry window: an error at 10:00 allows the next fetch from 10:05.
            activity.nextWeatherDataUpdateTimeMs =
                    System.currentTimeMillis() + WEATHER_DATA_UPDATE_FAILURE_REFRESH_COOLDOWN_MS;

            scheduleWeatherDataUpdate(WEATHER_DATA_UPDATE_FAILURE_REFRESH_COOLDOWN_MS);

            // Notify Embrace that the app is ready to use in the event of an error.  At least the
            // full app will render, just without the data.
            Embrace.getInstance().endAppStartup();
        }

        /**
         * Builds the queue over the application's shared OkHttpClient. This runnable is passed as
         * both the success and the error listener, so the result comes back to onResponse or
         * onErrorResponse.
         */
        void queueNetworkRequest(WeatherForecastActivity activity, double latitude, double longitude) {
            VolleyClient.getInstance(
                    activity,
                    new OkHttp3Stack(application.getOkHttpClient())
            ).getRequestQueue().add(
                    new JsonObjectRequest(
                            Request.Method.GET,
                            String.format(
                                    Locale.US,
                                    "%s/%f,%f?%s",
                                    API_URL_PREFIX,
                                    latitude,
                                    longitude,
                                    API_URL_QUERY_PARAMS
                            ),
                            null,
                            this,
                            this
                    )
            );
        }

        void updateActivityUi(WeatherForecastActivity activity, JSONObject weatherDataResponse) {
            try {
                // A missing key or wrong type throws JSONException into the catch below, and
                // fields already set keep their new values.
                JSONObject currently = weatherDataResponse.getJSONObject(TAG_CURRENTLY);
                JSONArray hourlyDataArray =
                        weatherDataResponse.getJSONObject(TAG_HOURLY).getJSONArray(TAG_DATA);

                activity.currentForecastText.setText(
                        currently.getString(TAG_SUMMARY));
                // getInt truncates a fractional temperature, so 71.6 becomes 71 before the degrees
                // string is appended.
                activity.currentTemperatureText.setText(
                        String.format(
                                Locale.US,
                                "%d %s",
                                currently.getInt(TAG_TEMPERATURE),
                                activity.getString(R.string.activity_weather_forecast_degrees)
                        )
                );

                for (Map.Entry<Integer, HourlyForecastFragment> entry :
                        activity.hourlyForecastMap.entrySet())
                {
                    int outlookIndex = entry.getKey();
                    HourlyForecastFragment hourlyForecastFragment = entry.getValue();
                    // Key 1 reads data[1], so entry 0 of the hourly array is never shown. An array
                    // with fewer than nine entries throws here after the earlier rows were already
                    // updated, and no toast is shown.
                    JSONObject hourlyData = hourlyDataArray.getJSONObject(outlookIndex);

                    hourlyForecastFragment.setTimeText(
                            hourlyData.getLong(TAG_TIME)
                    );
                    hourlyForecastFragment.setForecastText(
                            hourlyData.getString(TAG_SUMMARY)
                    );
                    hourlyForecastFragment.setTemperatureText(
                            hourlyData.getInt(TAG_TEMPERATURE)
                    );
                }
                // Reached only when every field parsed, so the toast confirms a complete update.
                Toast.makeText(
                        activity,
                        activity.getResources().getString(
                                R.string.activity_weather_forecast_weather_data_updated_msg
                        ),
                        Toast.LENGTH_LONG
                ).show();
            }
            catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON response from server.");
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the application object is a WhetherApplication; queueNetworkRequest reads its
        // OkHttpClient.
        application = (WhetherApplication) getApplicationContext();

        Calendar calendar = Calendar.getInstance();
        // Remembered so run can detect a day/night switch. The theme is set before setContentView
        // so the inflated layout uses it.
        isDaytime = isDaytime(calendar);
        setTheme(getThemeResourceId(calendar));

        setContentView(R.layout.activity_weather_forecast);

        locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        greetingText = (TextView) findViewById(R.id.greeting_text);
        currentForecastText = (TextView) findViewById(R.id.current_forecast_text);
        currentTemperatureText = (TextView) findViewById(R.id.current_temperature_text);

        hourlyForecastLayout = (TableLayout) findViewById(R.id.hourly_forecast_layout);

        embraceConsoleTriggerView = findViewById(R.id.embrace_console_trigger_view);
        darkSkyText = (TextView) findViewById(R.id.powered_by_dark_sky_text);

        // Runs on every creation, including after rotation, so fragments restored under their tags
        // are reused rather than duplicated.
        renderHourlyForecastTable(getSupportFragmentManager(), MAX_HOURLY_FORECAST_OUTLOOK);

        embraceConsoleTriggerView.setOnClickListener(this);
        darkSkyText.setOnClickListener(this);

        // Restores the last shown forecast and the cooldown deadline, so recreation does not force
        // a new fetch.
        if (savedInstanceState != null) {
            greetingText.setText(savedInstanceState.getString(BUNDLE_KEY_GREETING_TEXT));
            currentForecastText.setText(
                    savedInstanceState.getString(BUNDLE_KEY_CURRENT_FORECAST_TEXT)
            );
            currentTemperatureText.setText(
                    savedInstanceState.getString(BUNDLE_KEY_CURRENT_TEMPERATURE_TEXT)
            );
            lastKnownLocation = savedInstanceState.getParcelable(BUNDLE_KEY_LAST_KNOWN_LOCATION);
            nextWeatherDataUpdateTimeMs =
                    savedInstanceState.getLong(BUNDLE_KEY_NEXT_WEATHER_DATA_UPDATE_TIME_MS);
        }
        // Set from the current hour after any restore, so it always matches the theme chosen
        // above.
        greetingText.setText(getGreetingText(calendar));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_GREETING_TEXT, greetingText.getText().toString());
        outState.putString(
                BUNDLE_KEY_CURRENT_FORECAST_TEXT,
                currentForecastText.getText().toString()
        );
        outState.putString(
                BUNDLE_KEY_CURRENT_TEMPERATURE_TEXT,
                currentTemperatureText.getText().toString()
        );
        outState.putParcelable(
                BUNDLE_KEY_LAST_KNOWN_LOCATION,
                lastKnownLocation
        );
        outState.putLong(
                BUNDLE_KEY_NEXT_WEATHER_DATA_UPDATE_TIME_MS,
                nextWeatherDataUpdateTimeMs
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only checks or asks for the permission. When a dialog is shown, the flag stays false
        // here and setup happens later in onRequestPermissionsResult.
        requestWeatherDataUpdatePermissions();

        if (hasPermissionAccessCoarseLocation) {
            try {
                // Assign the last known location right away in case the listener is not
                // triggered but there is a last known location.
                onLocationChanged(getLastKnownLocation());
                subscribeToLocationUpdates();

                // Enabled only now, so the schedule inside onLocationChanged above was dropped;
                // the next call posts run with zero delay.
                enableWeatherDataUpdate();
                scheduleWeatherDataUpdate();
            } catch (SecurityException se) {
                Log.w(TAG, "A SecurityException was thrown while subscribing to location updates.  No updates will occur.");
            }
        }
        // The count starts fresh each time the activity becomes visible, so the five taps must
        // fall within one visible period.
        embraceConsoleTriggerTaps = 0;

        // Notify Embrace the app has finished starting up.  Typically called at the end of the
        // initial UI rendering.
        Embrace.getInstance().endAppStartup();

    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            unsubscribeToLocationUpdates();
        } catch (SecurityException se) {
            Log.w(TAG, "A SecurityException was thrown while unsubscribing from location updates.");
        } finally {
            // The finally block removes the pending run and blocks further scheduling even if
            // removing the location listener throws.
            disableWeatherDataUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty or null arrays are treated as no grant, which leaves the flag false.
        if (    permissions == null ||
                grantResults == null ||
                permissions.length == 0 ||
                grantResults.length == 0)
        {
            return;
        }

        for (int i = 0; i < permissions.length; ++i) {
            // Only ACCESS_COARSE_LOCATION is requested by this activity, so any other name throws.
            switch(permissions[i]) {
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermissionAccessCoarseLocation = true;

                        // Once we get permission to access coarse location, we can enable weather
                        // data update and subscribe to location updates.  This will schedule a
                        // weather data update as soon as the location is fetched.
                        subscribeToLocationUpdates();
                        // The schedule triggered here is dropped because updates stay disabled
                        // until the next line; scheduleWeatherDataUpdate below posts the first
                        // run.
                        onLocationChanged(getLastKnownLocation());

                        enableWeatherDataUpdate();
                        scheduleWeatherDataUpdate();
                    }
                    break;
                default:
                    // For all other permissions, throw an exception.
                    throw new UnsupportedOperationException("Unknown permission: " + permissions[i]);
            }
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch(clickedView.getId()) {
            case R.id.powered_by_dark_sky_text:
                final Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                getResources().getString(
                                        R.string.activity_weather_forecast_dark_sky_url
                                )
                        )
                );
                startActivity(intent);
                break;
            case R.id.embrace_console_trigger_view:
                ++embraceConsoleTriggerTaps;
                // Because the check is >=, every tap from the fifth onward opens the console until
                // onStart resets the count.
                if (embraceConsoleTriggerTaps >= EMBRACE_CONSOLE_TRIGGER_TAPS) {
                    startActivity(new Intent(this, EmbraceConsoleActivity.class));
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown click event for view: " + clickedView);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each accepted fix posts run with no delay. With a one-second, zero-metre subscription
        // this happens often, but run fetches only after the cooldown and otherwise just reposts
        // itself.
        if (location != null) {
            lastKnownLocation = location;
            scheduleWeatherDataUpdate();
        }
    }

    /**
     * Left empty; the LocationListener interface requires these three callbacks, and nothing here
     * depends on provider status.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Example: 17:59 gives hour 17, which counts as day. 18:00 gives 18 and 6:59 gives 6, both
     * night.
     */
    boolean isDaytime(Calendar calendar) {
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        // The application does not consider sunset and sunrise timings.  It considers daytime
        // to be the hours from 7:00am through 5:59pm.
        return (hourOfDay >= 7 && hourOfDay <= 17);
    }

    /**
     * Called in onCreate before setContentView so the chosen style applies to the whole layout.
     */
    int getThemeResourceId(Calendar calendar) {
        return (
                isDaytime(calendar) ?
                R.style.Theme_WeatherForecastActivityDay :
                R.style.Theme_WeatherForecastActivityNight
        );
    }

    String getGreetingText(Calendar calendar) {
        return (
                getResources().getString(
                        isDaytime(calendar) ?
                        R.string.activity_weather_forecast_day_greeting :
                        R.string.activity_weather_forecast_night_greeting
                )
        );
    }

    public void requestWeatherDataUpdatePermissions() {
        final int requestCode = 0;

        // When the permission is already granted no dialog appears and the flag is set
        // immediately, letting onStart subscribe right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                    requestCode
            );
        }
        else {
            hasPermissionAccessCoarseLocation = true;
        }
    }

    void renderHourlyForecastTable(FragmentManager fragmentManager, int maxHourlyForecastOutlook) {
        // Starts at 1, giving map keys 1 to 8 and tags hourlyForecastFragment_1 to
        // hourlyForecastFragment_8.
        for (int i = 1; i <= maxHourlyForecastOutlook; ++i) {
            TableRow tableRow = (TableRow) getLayoutInflater().inflate(
                    R.layout.table_row_layout,
                    null,
                    false
            );

            LinearLayout rowLayout = (LinearLayout) tableRow.findViewById(R.id.row_layout);

            String fragmentTag = FRAGMENT_TAG_PREFIX_HOURLY_FORECAST + i;
            // Every inflated row carries the same row_layout id, so a fresh id gives each fragment
            // its own container row.
            rowLayout.setId(ResourceUtils.generateResourceId());
            HourlyForecastFragment hourlyForecastFragment =
                    (HourlyForecastFragment) fragmentManager.findFragmentByTag(fragmentTag);

            // After recreation the FragmentManager already holds restored fragments under these
            // tags. The old one is removed and the removal executed immediately, so the same
            // instance can be added again into the new row.
            if (hourlyForecastFragment == null) {
                hourlyForecastFragment = new HourlyForecastFragment();
            }
            else {
                fragmentManager.beginTransaction().remove(hourlyForecastFragment).commit();
                fragmentManager.executePendingTransactions();
            }

            // Kept so updateActivityUi can reach each row's fragment by its outlook index.
            hourlyForecastMap.put(i, hourlyForecastFragment);

            fragmentManager.beginTransaction().add(
                    rowLayout.getId(),
                    hourlyForecastMap.get(i),
                    fragmentTag
            ).commit();

            // commit is asynchronous, so the fragment's view is attached to this row after the row
            // joins the table.
            hourlyForecastLayout.addView(tableRow);
        }
    }

    /**
     * Synchronized with the other scheduling methods, so the flag and the handler queue change
     * together.
     */
    synchronized void enableWeatherDataUpdate() {
        canWeatherDataUpdate = true;
    }

    void scheduleWeatherDataUpdate() {
        scheduleWeatherDataUpdate(0);
    }

    /**
     * One update is pending at most: a new schedule replaces the one already posted.
     */
    synchronized void scheduleWeatherDataUpdate(long delayMs) {
        // When disabled the call is dropped, not deferred, so callers must schedule again after
        // enabling.
        if (canWeatherDataUpdate) {
            handler.removeCallbacks(weatherDataUpdateRunnable);
            handler.postDelayed(weatherDataUpdateRunnable, delayMs);
        }
    }

    synchronized void disableWeatherDataUpdate() {
        if (canWeatherDataUpdate) {
            handler.removeCallbacks(weatherDataUpdateRunnable);
            canWeatherDataUpdate = false;
        }
    }

    /**
     * Skipped without the permission flag. Callers such as onStart catch the SecurityException
     * that LocationManager can throw.
     */
    void subscribeToLocationUpdates() throws SecurityException {
        if (hasPermissionAccessCoarseLocation) {
            locationManager.requestLocationUpdates(
                    LOCATION_PROVIDER,
                    LOCATION_UPDATE_MIN_TIME,
                    LOCATION_UPDATE_MIN_DISTANCE,
                    this
            );
        }
    }

    void unsubscribeToLocationUpdates() throws SecurityException {
        if (hasPermissionAccessCoarseLocation) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Returns null when the provider has no cached fix, and onLocationChanged ignores that.
     */
    Location getLastKnownLocation() throws SecurityException {
        return locationManager.getLastKnownLocation(LOCATION_PROVIDER);
    }
}
