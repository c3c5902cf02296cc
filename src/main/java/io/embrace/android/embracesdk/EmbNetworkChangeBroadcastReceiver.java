/*
 * Reacts to connectivity broadcasts by handing the system ConnectivityManager to the shared
 * network manager, which re-reads the active network and updates reachability.
 */
package io.embrace.android.embracesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

class EmbNetworkChangeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        EmbNetworkManager.getManager().updateNetworkState(connectivityManager);
    }
}
