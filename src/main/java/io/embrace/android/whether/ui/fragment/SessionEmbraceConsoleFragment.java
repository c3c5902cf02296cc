/*
 * Binds a form of user fields and persona controls to the Embrace singleton. onCreate fetches the
 * instance, onCreateView finds the views and makes the fragment the listener of its three buttons,
 * and onClick pushes the form's current values to the SDK. The apply button sends all four user
 * values in one pass. The persona buttons send the persona field's text as it stands. The
 * lifecycle runs onCreate before onCreateView, so embrace is set before any button can be clicked.
 */
package io.embrace.android.whether.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import io.embrace.android.embracesdk.Embrace;
import io.embrace.android.whether.R;

/**
 * Sets or clears the Embrace user fields and adds or removes user personas.
 */
public class SessionEmbraceConsoleFragment extends Fragment implements View.OnClickListener {

    /**
     * Assigned in onCreate and used by every click.
     */
    Embrace embrace;

    EditText userIdentifierEditText;
    EditText userEmailEditText;
    EditText usernameEditText;
    CheckBox userPayerCheckBox;
    Button applyUserButton;

    EditText personaEditText;
    Button addPersonaButton;
    Button removePersonaButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        embrace = Embrace.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_session_embrace_console, container, false);

        userIdentifierEditText = (EditText) rootView.findViewById(R.id.user_identifier_edit);
        userEmailEditText = (EditText) rootView.findViewById(R.id.user_email_edit);
        usernameEditText = (EditText) rootView.findViewById(R.id.username_edit);
        userPayerCheckBox = (CheckBox) rootView.findViewById(R.id.user_payer_check);
        applyUserButton = (Button) rootView.findViewById(R.id.apply_user_button);

        personaEditText = (EditText) rootView.findViewById(R.id.persona_edit);
        addPersonaButton = (Button) rootView.findViewById(R.id.add_persona_button);
        removePersonaButton = (Button) rootView.findViewById(R.id.remove_persona_button);

        // Only the three buttons get listeners. The text fields and the checkbox are read when
        // apply is clicked, not when they change.
        applyUserButton.setOnClickListener(this);
        addPersonaButton.setOnClickListener(this);
        removePersonaButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only delegates to the superclass; the form's contents are not saved here.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.apply_user_button: {
                // A filled field sets the value and an empty one clears it.
                String userIdentifier = userIdentifierEditText.getText().toString();
                // TextUtils.isEmpty is true only for null or zero length. A field holding only
                // spaces, such as "  ", is therefore passed to setUserIdentifier unchanged; the
                // same holds for the email and username fields.
                if (TextUtils.isEmpty(userIdentifier)) {
                    embrace.clearUserIdentifier();
                } else {
                    embrace.setUserIdentifier(userIdentifier);
                }

                String userEmail = userEmailEditText.getText().toString();
                if (TextUtils.isEmpty(userEmail)) {
                    embrace.clearUserEmail();
                } else {
                    embrace.setUserEmail(userEmail);
                }

                String username = usernameEditText.getText().toString();
                if (TextUtils.isEmpty(username)) {
                    embrace.clearUsername();
                } else {
                    embrace.setUsername(username);
                }

                // The checkbox always decides the payer flag, so applying with it unchecked clears
                // a flag set earlier.
                if (userPayerCheckBox.isChecked()) {
                    embrace.setUserAsPayer();
                } else {
                    embrace.clearUserAsPayer();
                }
                break;
            }
            case R.id.add_persona_button: {
                // The text is not checked, so an empty persona field passes an empty string.
                embrace.setUserPersona(personaEditText.getText().toString());
                break;
            }
            case R.id.remove_persona_button: {
                // Removes whatever persona is typed in the field. This is the same field used to
                // add, so adding and then removing with the text unchanged undoes the add.
                embrace.clearUserPersona(personaEditText.getText().toString());
                break;
            }
        }
    }
}
