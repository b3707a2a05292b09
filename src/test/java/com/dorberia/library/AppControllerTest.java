/*
 * Drives AppController through Robolectric: initialize against the engine shadow, the update
 * dialog that a worker thread raises, the purchase manager chosen for the installing store,
 * foreground and background tracking across activities, and the conversation tick on the main
 * looper. Each test reads back two things: what the engine shadow recorded (calls, loaded sound
 * effects, pause flags) and what Robolectric captured (audio focus, dialogs, started intents).
 * setUp resets static state first, because the purchase manager lives in a static field that
 * outlives a single test.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.dorberia.hellobarbie.OverrideUnityPlayerActivity;
import com.dorberia.stubs.ShadowAppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** AppController's initialize, lifecycle tracking and conversation loop. */
@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    @Before
    public void setUp() {
        // Cleared before each test so initialize chooses the purchase manager afresh; a manager
        // left over from an earlier test would hide the null expected when an unsupported store
        // installed the app.
        ReflectionHelpers.setStaticField(AppController.class, "sAndroidIapManager", null);
        // Puts the music volume at a fixed level through OverlaysTest's helper, so each test
        // starts alike.
        OverlaysTest.setMusicVolume(7);
    }

    /** Waits for the server check's worker thread to hand the update dialog to the main thread. */
    static AlertDialog awaitDialog() throws InterruptedException {
        // Polls up to 200 times with 10 ms sleeps, about two seconds, and idles the main looper on
        // each turn so a dialog the worker posted actually gets shown; returns null if none
        // appears in time.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void initializeSetsUpTheAppAndOffersAnAvailableUpdateFromTheStore() throws Exception {
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        AppController app = activity.GetAppController();
        ShadowAppController engine = ShadowAppController.engine();
        engine.updateAvailable = true;
        ShadowAlertDialog.reset();

        app.initialize("example", activity);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The app itself must be the listener on the last audio focus request.
        assertSame(app, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertTrue(AppController.GetAndroidIapManager() instanceof GoogleIapManager);
        String install = AppController.getInstallDir(app);
        // All four sound files must be copied into the install directory with content.
        for (String sound : new String[] {"mic-pop.wav", "mic-press-click.wav", "mic-release-click.wav", "Post_Input_Sound.mp3"}) {
            assertTrue(sound, new File(install, sound).length() > 0);
        }
        // Only three of them are loaded into the engine, in this order; the press click is copied
        // but not loaded.
        assertEquals(Arrays.asList(install + "/mic-pop.wav", install + "/mic-release-click.wav", install + "/Post_Input_Sound.mp3"),
                engine.loadedSfx);
        // The name passed to initialize and the default locale both reach nativeInitialize.
        assertTrue(engine.calls.contains("nativeInitialize example " + Locale.getDefault()));

        AlertDialog update = awaitDialog();
        // By the time the dialog shows, the worker has loaded the server settings and, since this
        // update is only available and not required, has also updated content.
        assertTrue(engine.calls.contains("nativeLoadServerSettings"));
        assertTrue(engine.calls.contains("nativeUpdateContent"));
        assertEquals("There is an updated version of DorbeRia Doll available. Press OK to download from the app store.",
                shadowOf(update).getMessage().toString());
        // Pressing OK must start an activity on the store page for the app's package, read back
        // from the activity.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dorberia.hellobarbie", store.getDataString());
    }

    @Test
    public void aRequiredUpdateSkipsTheContentUpdateAndOnAmazonLinksToItsStore() throws Exception {
        // The manufacturer string decides both the purchase manager and which store link the
        // update dialog opens.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        ShadowAppController engine = ShadowAppController.engine();
        engine.updateRequired = true;
        ShadowAlertDialog.reset();

        activity.GetAppController().initialize("example", activity);
        assertTrue(AppController.GetAndroidIapManager() instanceof AmazonIapManager);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // A required update skips the content update that an optional one runs.
        assertFalse(engine.calls.contains("nativeUpdateContent"));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.dorberia.hellobarbie",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnsupportedStoreGetsNoPurchases() {
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        // An installer package that matches no supported store leaves the purchase manager null.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "org.other.store");
        activity.GetAppController().initialize("example", activity);
        assertEquals(null, AppController.GetAndroidIapManager());
    }

    @Test
    public void onlyTheFirstAndLastShowPlayerActivitiesMoveTheAppBetweenForegroundAndBackground() {
        AppController app = (AppController) org.robolectric.RuntimeEnvironment.getApplication();
        ShadowAppController engine = ShadowAppController.engine();
        final List<String> heard = new ArrayList<String>();
        app.getActivityLifecycle().addListener(new AppController.BackgroundListener() {
            public void applicationEnteredBackground() { heard.add("background"); }
            public void applicationEnteredForeground() { heard.add("foreground"); }
        });

        // Starting and stopping this other activity class fires no listener event; only
        // DorbeRiaActivity instances are counted here.
        Robolectric.buildActivity(OverrideUnityPlayerActivity.class).setup().stop();
        assertTrue(heard.isEmpty());

        ActivityController<DorbeRiaActivity> first = Robolectric.buildActivity(DorbeRiaActivity.class).setup();
        ActivityController<DorbeRiaActivity> second = Robolectric.buildActivity(DorbeRiaActivity.class).setup();
        // Two started activities give one foreground event, not two.
        assertEquals(Arrays.asList("foreground"), heard);
        assertTrue(app.getActivityLifecycle().IsInForeground());
        // While the second activity is still started, stopping the first neither fires background
        // nor pauses the engine.
        first.pause().stop();
        assertFalse(engine.paused);
        // Stopping the last started activity fires background and pauses the engine.
        second.pause().stop();
        assertEquals(Arrays.asList("foreground", "background"), heard);
        assertTrue(engine.paused);
        assertTrue(engine.inBackground);
        assertTrue(app.getActivityLifecycle().IsInBackground());

        // Restarting it resumes the engine and fires foreground again.
        second.start();
        assertFalse(engine.paused);
        assertFalse(engine.inBackground);
        assertEquals(Arrays.asList("foreground", "background", "foreground"), heard);
    }

    @Test
    public void theConversationLoopTicksUntilPausedAndRestartsOnUnpause() {
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        AppController app = activity.GetAppController();
        ShadowAppController engine = ShadowAppController.engine();
        MicNeedle needle = ReflectionHelpers.getField(activity.mMicButton, "mNeedle");
        engine.micEnergyLevel = 0.5f;

        app.startConversationLoop();
        // At least 10 updates in 100 ms of looper time means the loop ticks every 10 ms or sooner.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(engine.conversationUpdates >= 10);
        // A mic energy of 0.5 must put the needle at 90 degrees.
        assertEquals(90.0f, needle.getAngle(), 0.001f);

        app.PausePlayExperience();
        // Idles 20 ms first so that a tick already queued when pausing can run before the count is
        // taken.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        int whilePaused = engine.conversationUpdates;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // No update may run during 100 ms while paused.
        assertEquals(whilePaused, engine.conversationUpdates);

        app.UnpausePlayExperience();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Unpausing restarts the loop at the same rate.
        assertTrue(engine.conversationUpdates >= whilePaused + 10);
    }
}
