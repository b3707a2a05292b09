package com.dorberia.hellobarbie;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dorberia.library.AppController;
import com.dorberia.library.Log;

import java.util.List;

/**
 * Static helpers that switch the device between the user's WiFi network and the doll's open access
 * point. The receivers and the saved user network are shared across all calls.
 */
public class DollUtils {
    static WifiScanReceiver wifiReciever = new WifiScanReceiver();
    static ToyScanReceiver toyScanReciever = new ToyScanReceiver();
    static WifiConfiguration userWifiConfig;

    /**
     * Register a broadcast receiver that will be called when we get WiFi scan results
     */
    public static void GetWiFiNetworks() {
        AppController appController = AppController.GetAppController();

        if (appController == null) {
            Log.OMG(" ***************   OOOOPS - we don't have AppController (yet?) : ");
            return;
        }
        WifiManager mainWifiObj = (WifiManager) appController.getSystemService(Context.WIFI_SERVICE);
        // The receiver is registered before the scan starts so the results broadcast is not
        // missed. WifiScanReceiver unregisters itself after one batch.
        appController.registerReceiver(wifiReciever, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mainWifiObj.startScan();
    }

    /**
     * Connect to a specific network id associated with the barbie Doll.
     *
     * @param AP name we need to connect to
     * @return whether we were able to start the process
     */
    public static boolean ConnectToWiFiNetwork(String AP) {
        boolean retval = false;

        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes, e.g. ABC is stored as "ABC" with
        // the quote characters.
        conf.SSID = "\"" + AP + "\"";
        // KeyMgmt.NONE marks the access point as open, with no password.
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

        AppController appController = AppController.GetAppController();
        if (appController == null) {
            Log.OMG(" ***************   OOOOPS - we don't have AppController (yet?) : ");
        } else {
            // To get back to the previous wifi network afterwards, we'll need to keep track of what wifi config the user was on
            WifiManager wifiManager = (WifiManager) appController.getSystemService(Context.WIFI_SERVICE);
            // Cleared first so a network saved by an earlier call is not reused. It stays null
            // when no configured network is current.
            userWifiConfig = null;
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            // If more than one entry reports CURRENT, the last one wins.
            for (WifiConfiguration i : list) {
                if (i.status == WifiConfiguration.Status.CURRENT) {
                    userWifiConfig = i;
                }
            }

            int networkID = wifiManager.addNetwork(conf);
            // Passing true asks the system to disable the other networks so the device joins this
            // one.
            if (!wifiManager.enableNetwork(networkID, true)) {
                Log.OMG(" ConnectToWiFiNetwork: Could not enable AP network for Barbie\n");
            } else {
                // TODO look for potential race conditions here?
                //      Is it possible that we are already connected
                appController.registerReceiver(toyScanReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Disconnect from the doll - restore connection to the user's previous network
     *
     * @return whether the user's previous network could be enabled again
     */
    public static boolean DisconnectFromToy() {
        Log.OMG(" ***************   ************** *** DISCONNECT FROM TOY!!!!");

        WifiManager wifiManager = (WifiManager) AppController.GetAppController().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        WifiConfiguration barbieConfig = null;
        for (WifiConfiguration i : list) {
            Log.OMG("    **   *  *  *  * network info " + i.SSID + " " + i.networkId);
            if (i.SSID != null && i.status == WifiConfiguration.Status.CURRENT) {
                barbieConfig = i;
            }
        }
        // The current network is removed only when it differs from the saved user network, so the
        // user's own profile is kept. With no saved user network, the current one is the doll's.
        if (barbieConfig != null && (userWifiConfig == null || barbieConfig.networkId != userWifiConfig.networkId)) {
            if (!wifiManager.removeNetwork(barbieConfig.networkId)) {
                Log.WTF("Android WiFi Manager: Unable to remove Barbie network configuration profile");
            }
        }

        // Passing true disables the other networks so the device goes back to the user's network.
        return userWifiConfig != null && wifiManager.enableNetwork(userWifiConfig.networkId, true);
    }
}
