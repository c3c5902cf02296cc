/*
 * Before any test runs, installs a recorder as the process's default uncaught exception handler.
 * The test then calls whatever default handler is current, directly and with a two-level
 * exception. It checks that a crash event linked to an open moment was sent, that unsent.sessions
 * is non-empty, and that the recorder got the exact same exception object.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.embrace.android.whether.TestWhetherApplication;

/**
 * An uncaught exception is reported as a crash event, the session is saved, then the handler
 * that was there before runs.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceCrashTest {

    /**
     * Static because it is written from the handler installed in a static method and read by the
     * test.
     */
    static Throwable passedOn;

    @BeforeClass
    public static void installPreviousHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                passedOn = throwable;
            }
        });
    }

    @Test
    public void uncaughtExceptionIsReportedSavedAndPassedOn() throws Exception {
        // Waits for the first sessions message so the SDK is running before the moment starts.
        TestWhetherApplication.api().await("/v1/log/sessions", null, 10000);
        Embrace.getInstance().startEvent("checkout");
        // The id of the checkout moment's start event, which the crash event must refer to.
        String storyId = TestWhetherApplication.awaitEvent("start", "checkout").getJSONObject("et").getString("id");
        Exception crash = new IllegalStateException("cart broken", new NumberFormatException("bad total"));

        // Calling the handler directly on the test thread runs the crash path without ending the
        // runner's thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        JSONObject event = TestWhetherApplication.awaitEvent("crash", "_crash_report");
        // The crash event's id must contain the open moment's id.
        assertTrue(event.getJSONObject("et").getString("id").contains(storyId));
        JSONArray exceptions = event.getJSONObject("cr").getJSONArray("ex");
        // Index 0 is the innermost cause and index 1 the outer exception, so the chain is listed
        // root cause first.
        assertEquals("java.lang.NumberFormatException", exceptions.getJSONObject(0).getString("n"));
        assertEquals("cart broken", exceptions.getJSONObject(1).getString("m"));
        assertTrue(event.has("d") && event.has("a") && event.has("u"));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "unsent.sessions").length() > 0);
        assertSame(crash, passedOn);
    }
}
