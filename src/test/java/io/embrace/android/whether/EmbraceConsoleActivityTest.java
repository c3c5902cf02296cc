package io.embrace.android.whether;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import io.embrace.android.whether.ui.fragment.*;

@RunWith(RobolectricTestRunner.class)
public class EmbraceConsoleActivityTest {

    /**
     * Static so the handler lambda can reach it. Copy-on-write so it can be added to from any
     * thread while a test reads it.
     */
    static final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    /**
     * The app's Mixpanel passes a crash on to the handler it found at its start, or with none exits
     * the JVM: this one, there before any application starts, keeps what reaches it.
     */
    @BeforeClass
    public static void keepCrashesPassedOn() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
    }

    ActivityController<EmbraceConsoleActivity> controller;
    EmbraceConsoleActivity console;

    @Before
    public void openConsole() {
        // Cleared first so each test sees only its own crashes.
        passedOn.clear();
        controller = Robolectric.buildActivity(EmbraceConsoleActivity.class).setup();
        console = controller.get();
    }

    /** Taps the menu item and checks that its pane, alone, fills the content. */
    void open(int menuItem, Class<? extends Fragment> pane) {
        tap(menuItem);
        shows(pane);
    }

    void shows(Class<? extends Fragment> pane) {
        // Idles first so the fragment transaction started by the tap is committed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = console.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        assertEquals(pane, shown.getClass());
        ViewGroup content = console.findViewById(R.id.content_layout);
        // One child proves the new pane replaced the old one rather than being added beside it.
        assertEquals(1, content.getChildCount());
        assertSame(shown.getView(), content.getChildAt(0));
    }

    void type(int field, String text) {
        ((EditText) console.findViewById(field)).setText(text);
    }

    void tap(int view) {
        console.findViewById(view).performClick();
    }

    @Test
    public void menuItemsReplaceTheContentWithTheirPane() {
        // Before any tap, the Moment pane is the one shown.
        assertTrue(console.getSupportFragmentManager().findFragmentById(R.id.content_layout)
                instanceof MomentEmbraceConsoleFragment);
        open(R.id.crash_text, CrashEmbraceConsoleFragment.class);
        open(R.id.log_text, LogEmbraceConsoleFragment.class);
        open(R.id.moment_text, MomentEmbraceConsoleFragment.class);
        open(R.id.session_text, SessionEmbraceConsoleFragment.class);
        open(R.id.network_text, NetworkEmbraceConsoleFragment.class);
        open(R.id.settings_text, SettingsEmbraceConsoleFragment.class);

        // recreated, as on rotation, the console shows the pane it had, alone
        console = controller.recreate().get();
        shows(SettingsEmbraceConsoleFragment.class);
    }

    @Test
    public void momentButtonStartsThenEndsTheMomentAndAnotherConsoleKeepsItsState() throws Exception {
        Button toggle = console.findViewById(R.id.toggle_moment_interval_button);
        toggle.performClick();
        // The button label flips to show the next action.
        assertEquals("End moment", toggle.getText().toString());
        JSONObject start = Await.event("/v1/log/events", "start", "whether_embrace_console");

        // the state is in the preferences: a console opened later ends the running moment
        openConsole();
        toggle = console.findViewById(R.id.toggle_moment_interval_button);
        assertEquals("End moment", toggle.getText().toString());
        toggle.performClick();
        assertEquals("Start moment", toggle.getText().toString());
        JSONObject end = Await.event("/v1/log/events", "end", "whether_embrace_console");
        // The same "et" id on both events shows the end closes the moment that was started.
        assertEquals(start.getJSONObject("et").getString("id"), end.getJSONObject("et").getString("id"));
    }

    @Test
    public void logButtonsSendTheTypedMessageOrTheHintWithTheSampleProperties() throws Exception {
        open(R.id.log_text, LogEmbraceConsoleFragment.class);
        type(R.id.log_message_edit, "typed in the console");
        tap(R.id.log_info_button);
        // An empty field makes the button send its hint text, which is the second message expected
        // below.
        type(R.id.log_message_edit, "");
        tap(R.id.log_error_button);

        for (String[] log : new String[][]{{"info", "typed in the console"},
                {"error", "Log message from the Embrace console"}}) {
            JSONObject properties = Await.event("/v1/log/logging", log[0], log[1]).getJSONObject("et")
                    .getJSONObject("pr");
            // Exactly the four sample properties. assertEquals on objects needs 123 to be an
            // Integer and 3.14159 a Double after parsing.
            assertEquals(4, properties.length());
            assertEquals("hello world", properties.get("string"));
            assertEquals(123, properties.get("number"));
            assertEquals(3.14159, properties.get("decimal"));
            assertEquals(true, properties.get("boolean"));
        }
    }

    @Test
    public void networkButtonsShowTheBodyAndAFailedFetchEmptiesIt() throws Exception {
        open(R.id.network_text, NetworkEmbraceConsoleFragment.class);
        EditText response = console.findViewById(R.id.response_edit);
        String url = TestWhetherApplication.forecast().baseUrl() + "key/1.5,2.5";
        // a refused connection with one button, text OkHttp cannot parse as a URL with the other
        String[] failing = {"http://127.0.0.1:1/", "not a url"};
        int[] buttons = {R.id.http_url_connection_button, R.id.ok_http_button};
        for (int i = 0; i < buttons.length; i++) {
            // "currently" follows the clock: the body is one answered around the fetch
            String before = Await.fetch(url);
            type(R.id.url_edit, url);
            tap(buttons[i]);
            Await.until("a body", () -> response.length() > 0);
            String after = Await.fetch(url);
            String shown = response.getText().toString();
            // Accepts the answer fetched before if the shown body equals it; otherwise it must
            // equal the one fetched after.
            assertEquals(shown.equals(before) ? before : after, shown);

            type(R.id.url_edit, failing[i]);
            tap(buttons[i]);
            // A failing fetch empties the body the previous round left in the field.
            Await.until("an empty response after " + failing[i], () -> response.length() == 0);
        }
        // text that isn't a URL empties the body shown by the HttpURLConnection button too
        type(R.id.url_edit, url);
        tap(R.id.ok_http_button);
        Await.until("a body", () -> response.length() > 0);
        type(R.id.url_edit, "not a url");
        tap(R.id.http_url_connection_button);
        // Checked with no wait: the emptying has already happened when the tap returns.
        assertEquals(0, response.length());
    }

    @Test
    public void crashButtonThrowsAndTheSdkReportsTheCrashThenPassesItOn() throws Exception {
        open(R.id.crash_text, CrashEmbraceConsoleFragment.class);
        // The click throws straight out of performClick on the test thread, so it is caught here.
        RuntimeException crash = assertThrows(RuntimeException.class, () -> tap(R.id.crash_button));
        assertEquals("Crash triggered from the Embrace console", crash.getMessage());
        // as the platform does with an exception thrown on the main thread
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        // Matched by "et"."t" alone, since a crash event's name is not checked.
        JSONObject event = Await.message("/v1/log/events", 0, m -> "crash".equals(m.optJSONObject("et").optString("t")));
        assertEquals(1, event.getJSONObject("cr").getJSONArray("ex").length());
        JSONObject exception = event.getJSONObject("cr").getJSONArray("ex").getJSONObject(0);
        assertEquals(RuntimeException.class.getName(), exception.getString("n"));
        assertEquals(crash.getMessage(), exception.getString("m"));
        // The list must hold exactly this exception, once: the SDK passed it on to the handler set
        // in keepCrashesPassedOn.
        assertEquals(List.of(crash), passedOn);
    }

    @Test
    public void warningLevelStopsTheSdkInfoOutputAndDebugOrInfoBringItBack() {
        // Warning alternates with debug and info, so each level that logs follows one that is
        // silent.
        int[] levels = {R.id.log_level_warning_radio, R.id.log_level_debug_radio,
                R.id.log_level_warning_radio, R.id.log_level_info_radio};
        for (int i = 0; i < levels.length; i++) {
            int level = levels[i];
            open(R.id.settings_text, SettingsEmbraceConsoleFragment.class);
            tap(level);
            open(R.id.session_text, SessionEmbraceConsoleFragment.class);
            // A distinct name per round keeps a log line from an earlier round from matching.
            String name = "name-" + i;
            type(R.id.username_edit, name);
            tap(R.id.apply_user_button);

            boolean logged = ShadowLog.getLogs().stream().anyMatch(log -> log.tag.equals("[Embrace] ")
                    && log.type == Log.INFO && log.msg.contains("current user username updated: " + name));
            // The level's resource name labels a failing round. Output is expected for every level
            // except warning.
            assertEquals(console.getResources().getResourceEntryName(level),
                    level != R.id.log_level_warning_radio, logged);
        }
    }
}
