package io.embrace.android.embracesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.embrace.android.whether.TestWhetherApplication;
import stubs.api.ApiStandIn;

/**
 * Failed messages are queued on disk and sent again after a send succeeds or the network comes
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbraceRetryTest {

    @Test
    public void failedMessagesAreQueuedAndRetried() throws Exception {
        ApiStandIn api = TestWhetherApplication.api();
        api.await("/v1/log/events", "_startup", 10000);
        File queue = new File(RuntimeEnvironment.getApplication().getFilesDir(), "failed.events");

        api.answerWith(500);
        Embrace.getInstance().logInfo("first lost", null);
        awaitCount(api, "first lost", 1);
        for (int i = 0; i < 500 && !queue.exists(); i++) {
            Thread.sleep(20);
        }
        assertTrue(queue.length() > 0);

        api.answerWith(200);
        Embrace.getInstance().endAppStartup();
        awaitCount(api, "first lost", 2);

        api.answerWith(500);
        Embrace.getInstance().logInfo("second lost", null);
        awaitCount(api, "second lost", 1);
        Thread.sleep(200);
        // a retry that fails again leaves the message queued once
        networkComesBack();
        awaitCount(api, "second lost", 2);
        Thread.sleep(300);
        String queued = new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1);
        assertEquals(1, queued.split("second lost", -1).length - 1);

        api.answerWith(200);
        networkComesBack();
        awaitCount(api, "second lost", 3);
        Thread.sleep(1000);
        awaitCount(api, "second lost", 3);
    }

    private static void networkComesBack() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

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
