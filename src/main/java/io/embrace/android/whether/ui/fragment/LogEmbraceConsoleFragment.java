/*
 * Lets the user send an info or error log message through the Embrace SDK. The instance is fetched
 * in onCreate and both buttons share one click handler. Each click sends the typed text, or the
 * field's hint when the field is empty, together with a fixed map of sample properties.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.whether.R;

import java.util.HashMap;
import java.util.Map;

public class LogEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    Embrace embrace;

    EditText logMessageEditText;

    Button logInfoButton;
    Button logErrorButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched once per fragment instance; onClick relies on it being set before the buttons
        // can be clicked.
        embrace = Embrace.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_log_embrace_console, container, false);

        logMessageEditText = (EditText) rootView.findViewById(R.id.log_message_edit);

        logInfoButton = (Button) rootView.findViewById(R.id.log_info_button);
        logErrorButton = (Button) rootView.findViewById(R.id.log_error_button);

        logInfoButton.setOnClickListener(this);
        logErrorButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        // Use the EditText hint if the user has not entered any text in the EditText.
        String msg = logMessageEditText.getText().toString();
        if (TextUtils.isEmpty(msg)) {
            msg = logMessageEditText.getHint().toString();
        }

        // Only the two log buttons register this listener; any other id matches no case and sends
        // nothing.
        switch (view.getId()) {
            case R.id.log_info_button: {
                // Each call builds a new map, so the two log calls never share one map instance.
                embrace.logInfo(msg, buildPropsMap());
                break;
            }
            case R.id.log_error_button: {
                embrace.logError(msg, buildPropsMap());
                break;
            }
        }
    }

    // Build a map of custom properties to pass in with log messages (only used for Embrace.logInfo()
    // and Embrace.logError()).
    static Map<String, Object> buildPropsMap() {
        // The values cover string, int, double and boolean types; HashMap keeps no key order.
        Map<String, Object> props = new HashMap<>();
        props.put("string", "hello world");
        props.put("number", 123);
        props.put("decimal", 3.14159);
        props.put("boolean", true);
        return props;
    }
}
