/*
 * Checks the disk queue for failed messages. A send that fails writes the message to
 * "failed.events". A later send that succeeds, or a connectivity broadcast, sends the queued
 * messages again. A retry that fails keeps the entry exactly once, and one that succeeds removes
 * it. An earlier run's queue is also picked up.
 */
package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * Failed messages are queued on disk, also across runs, and sent again after a send succeeds or
 * the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceRetryTest {

    /**
     * Writes "failed.events" as a serialized list before the app starts: one entry that isn't an
     * event, then one event named "restored".
     */
    @BeforeClass
    public static void eventsQueuedByEarlierRun() {
        TestWhetherApplication.previousRun = context -> {
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(context.getFilesDir(), "failed.events")));
            out.writeObject(new ArrayList<>(Arrays.asList("not an event",
                    "{\"et\":{\"t\":\"info\",\"n\":\"restored\",\"li\":\"r1\"}}")));
            out.close();
        };
    }

    @Test
    public void failedMessagesAreQueuedAndRetried() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        // The startup event is the first send that succeeds, and it is what flushes the earlier
        // run's queue.
        api.await("/v1/log/events", "_startup", 10000);
        // a send that succeeds sends what an earlier run queued, past an entry that isn't an event
        awaitCount(api, "restored", 1);
        // Read as ISO-8859-1 below because the queue is written by Java serialization; that
        // charset maps every byte to one char, so plain text can still be searched in it.
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "failed.events");

        api.answerWith(500);
        Embrace.getInstance().logInfo("first lost", null);
        awaitCount(api, "first lost", 1);
        awaitQueued(queue, "first lost");

        api.answerWith(200);
        // A send that succeeds (the end of startup) triggers the resend, which is why the count
        // goes to 2.
        Embrace.getInstance().endAppStartup();
        awaitCount(api, "first lost", 2);

        api.answerWith(500);
        Embrace.getInstance().logInfo("second lost", null);
        awaitCount(api, "second lost", 1);
        awaitQueued(queue, "second lost");
        // a retry that fails again leaves the message queued once
        networkComesBack();
        awaitCount(api, "second lost", 2);
        // Lets the failed retry write the queue back before it is read.
        Thread.sleep(300);
        String queued = awaitQueued(queue, "second lost");
        // Splitting with limit -1 keeps trailing parts, so n matches give n + 1 parts: for
        // example, one match gives 2 parts, minus 1 is 1.
        assertEquals(1, queued.split("second lost", -1).length - 1);

        api.answerWith(200);
        networkComesBack();
        awaitCount(api, "second lost", 3);
        // Still 3 after a second, so a retry that succeeds takes the message off the queue.
        Thread.sleep(1000);
        awaitCount(api, "second lost", 3);

        // a retry whose request can't be opened leaves the message queued, and retries go on
        api.answerWith(500);
        Embrace.getInstance().logInfo("third lost", null);
        awaitCount(api, "third lost", 1);
        awaitQueued(queue, "third lost");
        String baseUrl = System.getProperty(EmbServer.EmbBaseUrlProperty);
        System.setProperty(EmbServer.EmbBaseUrlProperty, "unknown://");
        networkComesBack();
        System.setProperty(EmbServer.EmbBaseUrlProperty, baseUrl);
        api.answerWith(200);
        networkComesBack();
        awaitCount(api, "third lost", 2);

        // an answer other than 200 that has no error body, such as a 201, is an error too: the
        // message is queued
        api.answerWith(201);
        Embrace.getInstance().logInfo("created", null);
        awaitCount(api, "created", 1);
        awaitQueued(queue, "created");
    }

    /**
     * Polls the queue file every 20 ms, up to 500 times (about 10 s), until it contains the text.
     * It returns the contents for further checks, and fails naming the text if the text never
     * appears.
     */
    private static String awaitQueued(File queue, String text) throws Exception {
        String queued = "";
        for (int i = 0; i < 500 && !queued.contains(text); i++) {
            Thread.sleep(20);
            queued = queue.exists() ? new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        assertTrue(text, queued.contains(text));
        return queued;
    }

    /**
     * The main looper is idled so that the broadcast's receivers run before the test goes on.
     */
    private static void networkComesBack() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Recounts, on each poll, the logging messages that contain the text, and stops once at least
     * count are seen. The assertEquals then also fails when more than count arrived.
     */
    private static void awaitCount(ApiStandIn api, String text, int count) throws Exception {
        int seen = 0;
        for (int i = 0; i < 500 && seen < count; i++) {
            Thread.sleep(20);
            seen = 0;
            for (ApiStandIn.Message message : api.messages("/v1/log/logging")) {
                seen += message.json.contains(text) ? 1 : 0;
            }
        }
        assertEquals(text, count, seen);
    }
}
