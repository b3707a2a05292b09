/*
 * Listens for connectivity broadcasts until the device is connected over Wi‑Fi to a network whose
 * SSID contains "Barbie". It then tells the Unity object MasterController and unregisters itself.
 * Broadcasts that don't match leave it registered, so it keeps checking later changes.
 */
package com.dorberia.hellobarbie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorberia.library.Log;
import com.unity3d.player.UnityPlayer;

class ToyScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // Either lookup can return null, for example with no active network; the broadcast is then
        // ignored.
        if (networkInfo != null && wifiInfo != null) {
            if (networkInfo.getType()==ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                // A substring test is used because getSSID returns the name in double quotes when
                // it is UTF-8.
                if (wifiInfo.getSSID().contains("Barbie")) {
                    // Connected to Barbie
                    Log.OMG(" **************************** Connected to Barbie AP");
                    UnityPlayer.UnitySendMessage("MasterController", "EstablishedAPConnection", "");
                    // Unregistering here makes the notice fire once per registration.
                    context.unregisterReceiver(this);
                }
            }
        }
        return;
    }
}
