/*
 * Smoke test that the application and both activities start under Robolectric.
 */
package io.embrace.android.whether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.DrawerLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhetherAppTest {

    @Test
    public void opensBothActivitiesThroughTheManifest() {
        // The test host subclasses WhetherApplication, so this holds with it in place.
        assertTrue(RuntimeEnvironment.getApplication() instanceof WhetherApplication);

        WeatherForecastActivity forecast = Robolectric.buildActivity(WeatherForecastActivity.class).setup().get();
        assertNotNull(((TextView) forecast.findViewById(R.id.greeting_text)).getText());
        // Eight hourly rows exist before any forecast arrives, the same count that expected
        // renders.
        assertEquals(8, ((TableLayout) forecast.findViewById(R.id.hourly_forecast_layout)).getChildCount());

        EmbraceConsoleActivity console = Robolectric.buildActivity(EmbraceConsoleActivity.class).setup().get();
        assertTrue(console.findViewById(R.id.root_layout) instanceof DrawerLayout);
    }
}
