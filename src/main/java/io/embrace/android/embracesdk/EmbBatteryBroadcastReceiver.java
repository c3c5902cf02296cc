/*
 * Passes every broadcast intent it receives to the power manager's battery-state handler and keeps
 * no state of its own.
 */
package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EmbBatteryBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EmbPowerManager.getManager().handleBatteryStateChange(intent);
    }
}
