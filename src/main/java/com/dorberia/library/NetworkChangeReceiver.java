package com.dorberia.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the engine whether the network can be reached (0 reachable, 1 not) on each connectivity
 * or WiFi-state change. A DorbeRiaActivity that registered it also updates its connection-error
 * overlay.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		boolean connected = networkInfo != null && networkInfo.isConnected();

		AppController app = AppController.GetAppController();
		if (app != null) {
			app.nativeSetNetworkStatus(connected ? 0 : 1);

			DorbeRiaActivity activity = app.GetDorbeRiaActivity();
			if (activity != null && activity.mConnectionErrorReceiver == this) {
				activity.UpdateConnectionErrorUi();
			}
		}
	}
}
