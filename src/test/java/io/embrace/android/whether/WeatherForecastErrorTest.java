package io.embrace.android.whether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The forecast stand-in is stopped here, so its own JVM keeps this from other tests. */
@RunWith(RobolectricTestRunner.class)
public class WeatherForecastErrorTest {

    @Test
    public void unreachableForecastKeepsTheScreenRetriesInFiveMinutesAndEndsStartup() throws Exception {
        TestWhetherApplication.forecast().stop();
        WeatherForecastActivity activity = WeatherForecastActivityTest.grantedWithFix();
        String blank = WeatherForecastActivityTest.screen(activity);
        // A positive next-update time marks that the error answer was handled.
        Await.until("the error answer", () -> activity.nextWeatherDataUpdateTimeMs > 0);

        assertEquals(blank, WeatherForecastActivityTest.screen(activity));
        assertEquals(0, ShadowToast.shownToastCount());
        long retryInMs = activity.nextWeatherDataUpdateTimeMs - System.currentTimeMillis();
        // 290,000 to 300,000 ms leaves ten seconds for the wait between scheduling and reading the
        // clock.
        assertTrue("retry in " + retryInMs + " ms", retryInMs > 290_000 && retryInMs <= 300_000);
        assertTrue(activity.handler.hasCallbacks(activity.weatherDataUpdateRunnable));
        Await.event("/v1/log/events", "end", "_startup");
    }
}
