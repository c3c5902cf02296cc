/*
 * Shows one hour of a forecast as three labels: time, forecast text and temperature. Callers fill
 * the labels through the setters, which need the views that onCreateView binds. The labels' text
 * goes into the saved-state bundle and is put back when the view is recreated. The fragment
 * instance is kept across configuration changes, so its fields survive while its views are
 * rebuilt.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.embrace.android.whether.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class HourlyForecastFragment extends Fragment {

    private static final String TIME_FORMAT = "h a";

    private static final String BUNDLE_KEY_TIME_TEXT = "timeText";
    private static final String BUNDLE_KEY_FORECAST_TEXT = "forecastText";
    private static final String BUNDLE_KEY_TEMPERATURE_TEXT = "temperatureText";

    private String degreeSymbol;

    private String am;
    private String pm;

    TextView timeText;
    TextView forecastText;
    TextView temperatureText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_hourly_forecast, container, false);

        // setTemperatureText needs the degree symbol and getHourSuffix needs am and pm, so both
        // only work after this point.
        degreeSymbol = getResources().getString(R.string.degree_symbol);
        am = getResources().getString(R.string.am);
        pm = getResources().getString(R.string.pm);

        timeText = (TextView) rootView.findViewById(R.id.time_text);
        forecastText = (TextView) rootView.findViewById(R.id.forecast_text);
        temperatureText = (TextView) rootView.findViewById(R.id.temperature_text);

        // Restores the text that onSaveInstanceState stored for the previous view; on first
        // creation the layout's own text stays.
        if (savedInstanceState != null) {
            timeText.setText(savedInstanceState.getString(BUNDLE_KEY_TIME_TEXT));
            forecastText.setText(savedInstanceState.getString(BUNDLE_KEY_FORECAST_TEXT));
            temperatureText.setText(savedInstanceState.getString(BUNDLE_KEY_TEMPERATURE_TEXT));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_KEY_TIME_TEXT, timeText.getText().toString());
        outState.putString(BUNDLE_KEY_FORECAST_TEXT, forecastText.getText().toString());
        outState.putString(BUNDLE_KEY_TEMPERATURE_TEXT, temperatureText.getText().toString());
    }

    /**
     * Takes seconds since the epoch: 3600 becomes 3,600,000 ms and shows as an hour plus an AM or
     * PM marker in the default time zone, with Locale.US fixing the marker's spelling.
     */
    public void setTimeText(long timestamp) {
        if (timestamp < 0) {
            throw new IllegalArgumentException("Timestamp value must not be negative");
        }
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        calendar.setTimeInMillis(timestamp * 1000);
        timeText.setText(simpleDateFormat.format(calendar.getTime()));
    }

    public void setForecastText(String forecast) {
        if (forecast == null) {
            throw new IllegalArgumentException("Forecast is null");
        }
        forecastText.setText(forecast);
    }

    public void setTemperatureText(int temp) {
        // Example: 72 gives "72" followed by the degree symbol resource; Locale.US keeps the
        // digits ASCII.
        temperatureText.setText(String.format(Locale.US, "%d%s", temp, degreeSymbol));
    }

    String getHourSuffix(Calendar calendar) {
        // Returns the localized am or pm resource loaded in onCreateView, so it yields null if
        // called before that.
        return calendar.get(Calendar.AM_PM) == Calendar.AM ? am : pm;
    }
}
