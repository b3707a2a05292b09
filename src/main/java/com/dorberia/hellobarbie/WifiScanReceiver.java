/*
 * Handles one scan-results broadcast. Each SSID found is sent to the Unity MasterController
 * object, then a completion message is sent, and the receiver unregisters itself, so a later scan
 * needs a new registration.
 */
package com.dorberia.hellobarbie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dorberia.library.Log;
import com.unity3d.player.UnityPlayer;

import java.util.List;

class WifiScanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> wifiScanList = mainWifi.getScanResults();

        // Every result is sent, so an SSID seen on several access points arrives more than once;
        // an empty list sends only the completion message.
        for(int i = 0; i < wifiScanList.size(); i++){
            ScanResult s = wifiScanList.get(i);
            Log.OMG(" ***************   WIFI NETWORKS FOR ANDRIOD : " + s.SSID);
            UnityPlayer.UnitySendMessage("MasterController", "AddToyWiFiNetworkAndroid", s.SSID);
        }
        // Sent after the loop so Unity knows no more networks will follow.
        UnityPlayer.UnitySendMessage("MasterController", "AddToyWiFiNetworkAndroidCompleted", "Done");
        context.unregisterReceiver(this);
    }
}
