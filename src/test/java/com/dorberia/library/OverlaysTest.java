/*
 * Checks that the connection-error and low-volume overlays appear and go away as broadcasts report
 * the device's state, and that the engine's pause flag and network status follow them. texts walks
 * a view tree collecting the text of every shown TextView. screen idles the main looper before
 * walking the activity's decor view, so the asserts see posted UI changes. Music volume is set on
 * the AudioManager before the activity is built because the start state matters, and the engine is
 * read through ShadowAppController.engine.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorberia.stubs.ShadowAppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The connection-error and low-volume overlays follow the device through their receivers. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    /**
     * Depth-first, parent before children; isShown is false under a hidden ancestor, so a hidden
     * subtree adds no text even though it is still walked.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    static List<String> screen(DorbeRiaActivity activity) {
        ShadowLooper.idleMainLooper();
        return texts(activity.getWindow().getDecorView());
    }

    static void setMusicVolume(int volume) {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Test
    public void lostConnectionBringsTheOverlayAndPausesPlayUntilItIsBack() {
        // Volume 7 is set before setup so the activity starts without the low-volume overlay that
        // volume 0 brings in the other test, leaving connectivity as the only cause of pausing
        // here.
        setMusicVolume(7);
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        ShadowAppController engine = ShadowAppController.engine();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertFalse(screen(activity).contains("Can't connect to the internet."));

        // A null active network reports no connection; the broadcast makes the activity's receiver
        // read the state again.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        List<String> shown = screen(activity);
        assertTrue(shown.toString(), shown.contains("Can't connect to the internet."));
        assertTrue(shown.contains("DorbeRia Doll comes to you over the internet.\n\nWe'll resume when the connection to the internet is restored."));
        // The asserts expect network status 1 while offline and 0 once the connection is back.
        assertEquals(1, engine.networkStatus);
        assertTrue(engine.paused);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(0, engine.networkStatus);
        assertFalse(engine.paused);
        // Once back online the overlay field is cleared to null; it is read by reflection.
        assertNull(ReflectionHelpers.getField(activity, "mConnectionErrorUi"));
    }

    @Test
    public void lowVolumeBringsTheOverlayUntilTheVolumeIsRaised() {
        // With volume 0 already at setup, the activity must raise the overlay on its own at start,
        // without any broadcast.
        setMusicVolume(0);
        ActivityController<DorbeRiaActivity> controller = Robolectric.buildActivity(DorbeRiaActivity.class).setup();
        DorbeRiaActivity activity = controller.get();
        ShadowAppController engine = ShadowAppController.engine();
        List<String> shown = screen(activity);
        assertTrue(shown.toString(), shown.contains("Turn up the volume!"));
        assertTrue(engine.paused);

        setMusicVolume(7);
        // The volume change is announced with this action string, so the activity's receiver must
        // listen for exactly it.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        ShadowLooper.idleMainLooper();
        assertNull(ReflectionHelpers.getField(activity, "mLowVolumeErrorUi"));
        assertFalse(engine.paused);
    }
}
