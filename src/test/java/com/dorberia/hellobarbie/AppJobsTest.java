/*
 * Robolectric tests that call the app's engine-facing getters and its WiFi jobs as the Unity side
 * and the engine call them. They check results through UnityPlayer.sentMessages, the WifiManager
 * shadow and ShadowLog. setUp empties the shared message list before each test so assertions see
 * only that test's messages. Helpers build scan results, add configured networks with a chosen
 * status, look them up by quoted SSID and fake a connectivity change to a given SSID. Tests cover
 * the directory and app-info getters, a one-shot scan batch, joining the doll's open network, a
 * refused enable, and disconnecting back to the network that was current before.
 */
package com.dorberia.hellobarbie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorberia.stubs.ShadowLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** The app's jobs, called as the Unity side and the engine call them. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private Context mApp;
    private WifiManager mWifi;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // sentMessages is static and outlives each test, so it is emptied here.
        UnityPlayer.sentMessages.clear();
    }

    /**
     * Only the SSID is filled in.
     */
    private static ScanResult network(String ssid) {
        ScanResult s = new ScanResult();
        s.SSID = ssid;
        return s;
    }

    /**
     * Adds a network whose SSID is wrapped in quotes, as WifiConfiguration stores it. Then it
     * finds the entry getConfiguredNetworks returns for the new id, sets that entry's status and
     * returns it, so tests change status on that same entry. An id with no entry fails the test.
     */
    private WifiConfiguration configured(String ssid, int status) {
        WifiConfiguration c = new WifiConfiguration();
        c.SSID = "\"" + ssid + "\"";
        int id = mWifi.addNetwork(c);
        for (WifiConfiguration live : mWifi.getConfiguredNetworks()) {
            if (live.networkId == id) {
                live.status = status;
                return live;
            }
        }
        throw new AssertionError("not added");
    }

    /**
     * Returns the configured network whose SSID equals the quoted form, or null; the tests use
     * null to confirm that a profile was removed.
     */
    private WifiConfiguration find(String quotedSsid) {
        for (WifiConfiguration c : mWifi.getConfiguredNetworks()) {
            if (quotedSsid.equals(c.SSID)) return c;
        }
        return null;
    }

    /**
     * Fakes a connected WiFi network whose connection info reports the given SSID, which callers
     * pass quoted, then broadcasts a connectivity change. Idling the main looper delivers the
     * broadcast before the caller asserts.
     */
    private void connectivityChangesTo(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(mWifi).setConnectionInfo(info);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theActivityInfoGettersAnswerTheEngine() throws Exception {
        // Launching through AppStart runs the manifest's launcher, so the getters see a fully
        // created activity.
        Activity activity = AppStart.launch();
        for (String dir : new String[] {"GetDataDir", "GetInstallDir", "GetTempDir"}) {
            // Each getter is called reflectively by name, and the path it returns must be an
            // existing directory.
            String path = ReflectionHelpers.callInstanceMethod(activity, dir);
            assertTrue(dir + " " + path, new File(path).isDirectory());
        }
        assertEquals("DorbeRia Doll", ReflectionHelpers.callInstanceMethod(activity, "GetAppName"));
        assertEquals("com.dorberia.hellobarbie", ReflectionHelpers.callInstanceMethod(activity, "GetPackageName"));
        assertEquals("1.0", ReflectionHelpers.callInstanceMethod(activity, "GetAppVersion"));
        assertEquals("1", ((OverrideUnityPlayerActivity) activity).GetBuildVersion());

        // Cleared so the assertion below sees only the log line from listAssetFiles.
        ShadowLog.messages.clear();
        ReflectionHelpers.callInstanceMethod(activity, "listAssetFiles",
                ReflectionHelpers.ClassParameter.from(String.class, "Supporting_Files"));
        // Exactly one log line is expected, for the single file under Supporting_Files.
        assertEquals(Arrays.asList("OMG: ************************** LIST ASSETS FOUND FILES: Supporting_Files/privacy.html"),
                ShadowLog.messages);
    }

    @Test
    public void aWifiScanSendsEachNetworkToUnityOnce() {
        shadowOf(mWifi).setScanResults(Arrays.asList(network("Home"), network("Barbie-1234")));
        DollUtils.GetWiFiNetworks();
        // Scan results arrive by broadcast, so the looper is idled before the messages are
        // checked.
        ShadowLooper.idleMainLooper();
        // One message per network, in scan order, followed by one completion message.
        assertEquals(Arrays.asList("MasterController.AddToyWiFiNetworkAndroid(Home)",
                "MasterController.AddToyWiFiNetworkAndroid(Barbie-1234)",
                "MasterController.AddToyWiFiNetworkAndroidCompleted(Done)"), UnityPlayer.sentMessages);

        // The receiver is gone after one batch.
        mApp.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(3, UnityPlayer.sentMessages.size());
    }

    @Test
    public void joiningTheDollReportsTheConnectionOnceItIsOnTheDollsWifi() {
        assertTrue(DollUtils.ConnectToWiFiNetwork("Barbie-1234"));
        WifiConfiguration doll = find("\"Barbie-1234\"");
        // The doll's network is added with no key management, as an open network, and enabled.
        assertTrue(doll.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertTrue(shadowOf(mWifi).isNetworkEnabled(doll.networkId));

        // Another network: nothing reaches Unity and the receiver keeps listening.
        connectivityChangesTo("\"Home\"");
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        // The first change to the doll's SSID sends one message; a repeated change adds nothing,
        // so the receiver has stopped listening.
        connectivityChangesTo("\"Barbie-1234\"");
        assertEquals(Arrays.asList("MasterController.EstablishedAPConnection()"), UnityPlayer.sentMessages);
        connectivityChangesTo("\"Barbie-1234\"");
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    /**
     * Replaces the WifiManager shadow so that enableNetwork returns false for any network, letting
     * a test see how joining reacts to a refused enable.
     */
    @Implements(WifiManager.class)
    public static class RefusingWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingWifiManager.class)
    public void joiningFailsWhenTheNetworkCannotBeEnabled() {
        assertFalse(DollUtils.ConnectToWiFiNetwork("Barbie-1234"));
    }

    @Test
    public void disconnectingReturnsToTheUsersNetwork() {
        // Home is current before joining, which makes it the network DisconnectFromToy goes back
        // to.
        WifiConfiguration home = configured("Home", WifiConfiguration.Status.CURRENT);
        assertTrue(DollUtils.ConnectToWiFiNetwork("Barbie-1234"));
        WifiConfiguration doll = find("\"Barbie-1234\"");
        assertNotEquals(home.networkId, doll.networkId);
        // The phone is on the doll's network now.
        home.status = WifiConfiguration.Status.ENABLED;
        doll.status = WifiConfiguration.Status.CURRENT;

        // Disconnecting removes the doll's profile and enables the home network again, with
        // attemptConnect set to true.
        assertTrue(DollUtils.DisconnectFromToy());
        assertEquals(null, find("\"Barbie-1234\""));
        // getLastEnabledNetwork returns a pair of the network id and the attemptConnect flag.
        assertEquals(home.networkId, (int) shadowOf(mWifi).getLastEnabledNetwork().first);
        assertTrue(shadowOf(mWifi).getLastEnabledNetwork().second);

        // Joined with no user network current: the doll's profile goes, there is none to restore.
        home.status = WifiConfiguration.Status.ENABLED;
        assertTrue(DollUtils.ConnectToWiFiNetwork("Barbie-5678"));
        find("\"Barbie-5678\"").status = WifiConfiguration.Status.CURRENT;
        // Returns false because there is no network to restore, yet the doll's profile is still
        // removed.
        assertFalse(DollUtils.DisconnectFromToy());
        assertEquals(null, find("\"Barbie-5678\""));
    }
}
