/*
 * Checks static helpers of AppController and Utils with a started player activity. Each test
 * starts the activity with music audible, changes one input (installer name, Build fields, statfs
 * figures, external storage files or the default time zone) and reads the helper's answer.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.TimeZone;

/** AppController and Utils utilities the engine and the app rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Unlike Show.startPlayer, this installs no show content and leaves recorded statistics
     * untouched.
     */
    private DorbeRiaActivity start() {
        OverlaysTest.setMusicVolume(7);
        return Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
    }

    private static void installer(Context c, String name) {
        c.getPackageManager().setInstallerPackageName(c.getPackageName(), name);
    }

    @Test
    public void theStoreIsTheInstallerOrWithoutOneTheHardwares() {
        DorbeRiaActivity a = start();
        // With no installer set, the default Build values read as the Google store; the
        // manufacturer set next flips the answer to IsKindleAppStore.
        assertTrue(Utils.IsGoogleAppStore());
        assertFalse(Utils.IsKindleAppStore());
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        assertTrue(Utils.IsKindleAppStore());
        assertFalse(Utils.IsGoogleAppStore());
        // An installer name outranks the manufacturer, which is still the one set above.
        installer(a, "com.android.vending");
        assertTrue(Utils.IsGoogleAppStore());
        assertFalse(Utils.IsKindleAppStore());
        installer(a, "com.amazon.venezia");
        assertTrue(Utils.IsKindleAppStore());
    }

    @Test
    public void emailsAreCheckedByPatternAndStoreInstallsRefuseBlockedDomains() {
        DorbeRiaActivity a = start();
        assertTrue(AppController.IsValidEmail("parent@studio.example"));
        assertFalse(AppController.IsValidEmail("parent@"));
        assertFalse(AppController.IsValidEmail(""));
        installer(a, "com.android.vending");
        // Once installed from the store, the same address is refused while the example.com one
        // passes.
        assertFalse(AppController.IsValidEmail("parent@studio.example"));
        assertTrue(AppController.IsValidEmail("parent@example.com"));
    }

    @Test
    public void shortStorageStopsTheAppWithADialog() {
        DorbeRiaActivity a = start();
        AppController app = a.GetAppController();
        app.GetAppInfoDict().put("local_assets_compressed_size", "100000");
        app.GetAppInfoDict().put("local_assets_uncompressed_size", "200000");
        // The data dir reports 100 blocks in all, 80 free and 80 available, unchanged for both
        // calls below.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 80, 80);
        ShadowAlertDialog.reset();

        // With the same sizes and space, false shows nothing and true shows the dialog, so here
        // the flag alone decides.
        app.checkStorageSize(false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        app.checkStorageSize(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("More Space Required", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void assetsInstallAndTheExpansionIsFoundWhenPresent() throws Exception {
        DorbeRiaActivity a = start();
        // Copies the named packaged asset into the install dir and reports true; a missing asset
        // gives false.
        assertTrue(AppController.installAsset("mic-pop.wav"));
        assertTrue(new File(AppController.getInstallDir(a), "mic-pop.wav").isFile());
        assertFalse(AppController.installAsset("no-such-asset.wav"));

        // Empty until an expansion file exists at the path built from the package name under
        // external storage.
        assertEquals("", AppController.getExpansionPath());
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dorberia.hellobarbie/main.1.com.dorberia.hellobarbie.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        assertEquals(obb.getPath(), AppController.getExpansionPath());
    }

    @Test
    public void shutdownFinishesTheActivities() throws Exception {
        DorbeRiaActivity a = start();
        AppController.ShutdownApplication();
        assertTrue(a.isFinishing());
    }

    @Test
    public void deviceAndTextHelpers() {
        start();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "SM-G900");
        // The manufacturer is capitalised and joined to the model with a space.
        assertEquals("Samsung SM-G900", Utils.GetDeviceName());
        // Each space-separated word gets its first letter upper-cased, even after a digit (1st to
        // 1St), and the rest lower-cased (dOLL to Doll); a hyphen does not start a new word.
        assertEquals("1St X-ray Of A Doll", Utils.TitleCase("1st x-ray of a dOLL"));
        assertEquals(null, Utils.TitleCase(null));
        assertTrue(Utils.StringToBoolean("yes") && Utils.StringToBoolean("true") && Utils.StringToBoolean("1"));
        // Matching is case-sensitive, and null gives false.
        assertFalse(Utils.StringToBoolean("True") || Utils.StringToBoolean(null));
        // Each byte becomes two upper-case hex digits read as unsigned (0xFF as FF), joined by
        // colons.
        assertEquals("0A:FF", Utils.bytesToFingerprint(new byte[] {0x0A, (byte) 0xFF}));

        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            // Minus 5 hours is -5 × 3600 = -18000 seconds.
            assertEquals(-18000, Utils.GetUtcOffsetSeconds());
        } finally {
            // Restored so the changed default cannot leak into later tests in the same JVM.
            TimeZone.setDefault(zone);
        }

        AudioManager audio = AppController.GetAudioManager();
        Utils.MuteDeviceAudio(true);
        // Muting covers both the music and the ring stream.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC) && audio.isStreamMute(AudioManager.STREAM_RING));
        Utils.MuteDeviceAudio(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
