/*
 * Checks that the Session pane sends the applied identifier, email, name, payer flag and persona
 * to the users endpoint, then a later record once those fields are cleared. After each apply,
 * main-looper time moves on two seconds so the SDK's delayed task runs. Messages are counted from
 * the number already sent when the pane opened, so earlier user records are not taken for these.
 */
package io.embrace.android.whether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK sends user changes from a task it posts a second later, and adds the changes made
 * meanwhile to that task. Robolectric drops the tasks an earlier test left, which would leave the
 * SDK waiting for one forever, so the Session pane has a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceConsoleSessionTest {

    @Test
    public void sessionPaneSendsTheAppliedUserAndPersonaThenTheirClearing() throws Exception {
        EmbraceConsoleActivity console = Robolectric.buildActivity(EmbraceConsoleActivity.class).setup().get();
        console.findViewById(R.id.session_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Messages already sent; the first record from this test is at this index.
        int sent = TestWhetherApplication.api().messages("/v1/log/users").size();
        int[] fields = {R.id.user_identifier_edit, R.id.user_email_edit, R.id.username_edit, R.id.persona_edit};
        String[] values = {"user-7", "seven@example.com", "seven", "vip"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) console.findViewById(fields[i])).setText(values[i]);
        }
        CheckBox payer = console.findViewById(R.id.user_payer_check);
        payer.setChecked(true);
        console.findViewById(R.id.apply_user_button).performClick();
        console.findViewById(R.id.add_persona_button).performClick();
        // Two seconds of looper time covers the task posted a second after the changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        JSONObject user = Await.message("/v1/log/users", sent, m -> true);
        assertEquals("user-7 seven@example.com seven",
                user.getString("id") + " " + user.getString("em") + " " + user.getString("un"));
        assertTrue(user.toString(), user.getJSONArray("per").toString().contains("\"payer\""));
        assertTrue(user.toString(), user.getJSONArray("per").toString().contains("\"vip\""));

        // Clears only identifier, email and name; the persona field keeps "vip", which is why the
        // cleared record still lists it.
        for (int i = 0; i < 3; i++) {
            ((EditText) console.findViewById(fields[i])).setText("");
        }
        payer.setChecked(false);
        console.findViewById(R.id.apply_user_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // sent + 1 is the record after the one checked above.
        JSONObject cleared = Await.message("/v1/log/users", sent + 1, m -> true);
        assertFalse(cleared.toString(), cleared.has("id") || cleared.has("em") || cleared.has("un"));
        assertFalse(cleared.toString(), cleared.getJSONArray("per").toString().contains("\"payer\""));
        assertTrue(cleared.toString(), cleared.getJSONArray("per").toString().contains("\"vip\""));
    }
}
