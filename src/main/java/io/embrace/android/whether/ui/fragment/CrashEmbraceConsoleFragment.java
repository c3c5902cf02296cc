/*
 * Inflates a layout with a single button and makes the fragment its click listener. A click throws
 * a RuntimeException whose message is the crash_message string, and nothing here catches it.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.embrace.android.whether.R;

/**
 * Crashes the app on purpose so the Embrace SDK's crash handler can be seen recording it.
 */
public class CrashEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    Button crashButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_crash_embrace_console, container, false);

        // Assumes crash_button exists in fragment_crash_embrace_console and is a Button. If it is
        // missing, the next line throws NullPointerException.
        crashButton = (Button) rootView.findViewById(R.id.crash_button);
        crashButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; the fragment saves no state of its own.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Only crash_button is handled; a click from any other view does nothing.
        switch (view.getId()) {
            case R.id.crash_button: {
                // Left uncaught on the main thread, so it reaches the SDK's uncaught exception
                // handler, which records it before passing it on to the previous handler.
                throw new RuntimeException(getString(R.string.crash_message));
            }
        }
    }
}
