/*
 * Toggles a named Embrace moment on and off from one button. Whether the moment is running is kept
 * in private shared preferences, so the state outlives the fragment and the process. Each click
 * reads the stored flag, ends or starts the event with the fixed name, switches the label to the
 * next action and writes back the inverted flag.
 */
package io.embrace.android.whether.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.whether.R;

public class MomentEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    static final String PREFS_NAME = "shared-prefs:EmbraceConsoleFragment.moment";
    static final String PREFS_IS_MOMENT_STARTED = PREFS_NAME + ".isMomentStarted";

    static final String BUNDLE_KEY_IS_MOMENT_STARTED = "isMomentStarted";

    static final String DEFAULT_MOMENT_NAME = "whether_embrace_console";

    SharedPreferences prefs;
    Resources resources;

    Embrace embrace;

    Button toggleMomentIntervalButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();

        // Needs getActivity(), so it must stay in onCreate or later, once the fragment is
        // attached.
        prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        embrace = Embrace.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_moment_embrace_console, container, false);

        toggleMomentIntervalButton = (Button) rootView.findViewById(R.id.toggle_moment_interval_button);
        // The label names the next action for the state kept in the preferences, which may be a
        // moment started from an earlier fragment.
        toggleMomentIntervalButton.setText(prefs.getBoolean(PREFS_IS_MOMENT_STARTED, false)
                ? R.string.end_moment : R.string.start_moment);
        toggleMomentIntervalButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggle_moment_interval_button: {
                SharedPreferences.Editor editor = prefs.edit();
                // The action is decided by the stored flag, not by the button text, so it stays
                // correct after a restart.
                boolean isMomentStarted = prefs.getBoolean(PREFS_IS_MOMENT_STARTED, false);

                String msg;
                // Example: a stored false starts the event, relabels the button "end moment" and
                // stores true; the next click ends the event and stores false.
                if (isMomentStarted) {
                    msg = resources.getString(R.string.start_moment);
                    embrace.endEvent(DEFAULT_MOMENT_NAME);
                } else {
                    msg = resources.getString(R.string.end_moment);
                    embrace.startEvent(DEFAULT_MOMENT_NAME);
                }

                toggleMomentIntervalButton.setText(msg);
                editor.putBoolean(PREFS_IS_MOMENT_STARTED, !isMomentStarted);
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the new value, so an immediate next click reads it.
                editor.apply();

                break;
            }
        }
    }
}
