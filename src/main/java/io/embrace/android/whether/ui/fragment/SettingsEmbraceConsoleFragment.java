/*
 * Fetches the Embrace singleton in onCreate and wires four radio buttons in onCreateView. In
 * onClick, it maps the clicked button's id to one EmbLogLevel and passes it to setLogLevel, so the
 * SDK's level changes the moment a button is clicked.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.embracesdk.helpers.EmbLogLevel;
import io.embrace.android.whether.R;

/**
 * Sets the Embrace SDK log level, one radio button per level.
 */
public class SettingsEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreate, before any radio button can be clicked.
     */
    Embrace embrace;

    RadioButton logLevelDebugRadioButton;
    RadioButton logLevelInfoRadioButton;
    RadioButton logLevelWarningRadioButton;
    RadioButton logLevelErrorRadioButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        embrace = Embrace.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings_embrace_console, container, false);

        // The casts assume these ids are RadioButtons in fragment_settings_embrace_console. A
        // missing id would fail in the listener calls below.
        logLevelDebugRadioButton = (RadioButton) rootView.findViewById(R.id.log_level_debug_radio);
        logLevelInfoRadioButton = (RadioButton) rootView.findViewById(R.id.log_level_info_radio);
        logLevelWarningRadioButton = (RadioButton) rootView.findViewById(R.id.log_level_warning_radio);
        logLevelErrorRadioButton = (RadioButton) rootView.findViewById(R.id.log_level_error_radio);

        // Click listeners, not a group change listener, drive the SDK. A click on the button that
        // is already selected still calls setLogLevel with the same level again.
        logLevelDebugRadioButton.setOnClickListener(this);
        logLevelInfoRadioButton.setOnClickListener(this);
        logLevelWarningRadioButton.setOnClickListener(this);
        logLevelErrorRadioButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; the chosen level is not saved by this fragment.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through, leaving the log level unchanged.
        switch (view.getId()) {
            case R.id.log_level_debug_radio: {
                embrace.setLogLevel(EmbLogLevel.EmbLogLevelDebug);
                break;
            }
            case R.id.log_level_info_radio: {
                embrace.setLogLevel(EmbLogLevel.EmbLogLevelInfo);
                break;
            }
            case R.id.log_level_warning_radio: {
                embrace.setLogLevel(EmbLogLevel.EmbLogLevelWarning);
                break;
            }
            case R.id.log_level_error_radio: {
                embrace.setLogLevel(EmbLogLevel.EmbLogLevelError);
                break;
            }
        }
    }
}
