/*
 * Checks the show widgets built from a JSON activity description. setUp starts the player with the
 * example show, copies its hello.png into mouth and eye folders, writes activities/widgets.json
 * with a button, a label, a lip-sync face and a hidden plist animation, and loads it. Tests fetch
 * widgets by id, then drive them through touches, engine events, fields on the shadowed engine and
 * renderer callbacks called by hand, reading private state through reflection. The mic and
 * transition tests also wait in real time, since the mic's updates come from a java.util.Timer.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowStatistic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The show's widgets, the mic button and activity transitions, as the player builds them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Rebuilt by setUp for each test: the player with widgets.json loaded, and the engine shadow
     * whose recorded calls and fields the tests read and set.
     */
    private DorbeRiaActivity mActivity;
    private ShadowAppController mEngine;

    @Before
    public void setUp() throws Exception {
        mActivity = Show.startPlayer();
        mEngine = ShadowAppController.engine();
        File hello = new File(AppController.getDataDir(mActivity), "hello.png");
        // Each face file is a copy of hello.png; Files.copy without REPLACE_EXISTING throws if the
        // example show already holds one of them.
        for (String face : new String[] {"mouths/AI.E.png", "mouths/O@2x.png", "eyes/open.png", "eyes/closed.png"}) {
            File f = new File(AppController.getDataDir(mActivity), face);
            f.getParentFile().mkdirs();
            Files.copy(hello.toPath(), f.toPath());
        }
        // Pressing greet fires a response that shows the mic; keeper starts hidden, loops, and
        // lists the keep-alive wave with the sound mic-pop.wav, which the plist test expects once
        // the entrance is over.
        Show.write(mActivity, "activities/widgets.json", "{\"mic\": true, \"widgets\": ["
                + "{\"id\": \"greet\", \"parent\": \"\", \"type\": \"button\", \"frame\": [312, 600, 180, 70], \"params\": {\"image\": \"greet.png\", \"response_id\": \"r_greet\"}},"
                + "{\"id\": \"title\", \"parent\": \"\", \"type\": \"label\", \"frame\": [312, 80, 400, 60], \"params\": {\"font\": \"GrilledCheese\", \"color\": \"#FF0000\"}},"
                + "{\"id\": \"face\", \"parent\": \"\", \"type\": \"image_anim\", \"frame\": [0, 0, 400, 300], \"params\": {\"lipsync\": \"mouths\", \"eyeshapes\": \"eyes\","
                + " \"mouth_crop\": \"100,40,60,30\", \"mouth_crop_basis\": \"800,600\"}},"
                + "{\"id\": \"keeper\", \"parent\": \"\", \"type\": \"plist_anim\", \"frame\": [0, 0, 1024, 768], \"hidden\": true,"
                + " \"params\": {\"plist\": \"anim.plist\", \"anim\": \"Entrance\", \"do_loop\": \"true\", \"keep_alives\": \"('wave', 'mic-pop.wav')\"}}],"
                + "\"responses\": {\"greet\": [{\"category\": \"show_mic\"}]}}");
        mActivity.LoadActivity("widgets");
    }

    private static MotionEvent touch(int action) {
        // A touch at (0, 0) with zero down and event times.
        return MotionEvent.obtain(0, 0, action, 0, 0, 0);
    }

    @Test
    public void aButtonFiresItsResponseAndIsDimmedWhileHeld() {
        ActivityButtonView greet = (ActivityButtonView) mActivity.GetWidgetActivity("greet");
        ImageView image = (ImageView) greet.GetView();
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // Pressing dims the button with a colour filter, and releasing removes it.
        assertNotNull(image.getColorFilter());
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        assertNull(image.getColorFilter());
        // Idles so any posted response work has run before the engine's calls are read.
        ShadowLooper.idleMainLooper();
        assertTrue(mEngine.calls.contains("nativeFireResponse greet greet"));
        assertEquals(Arrays.asList("nativeButtonWidgetPressed greet"), ShadowStatistic.recorded);
    }

    @Test
    public void aLabelTakesItsFontColourAndASizeFromItsFrame() {
        ActivityLabelView title = (ActivityLabelView) mActivity.GetWidgetActivity("title");
        title.SetText("Hello");
        assertEquals(Color.RED, title.mTextView.getCurrentTextColor());
        assertNotNull(title.mTextView.getTypeface());
        // The 60-row frame is 27.5 px high on the test display; 90 % of it is 24 dp at density 1,
        // which the 470 dp tall screen scales by 470/600 to 18 sp.
        assertEquals(18f, title.mTextView.getTextSize(), 0.01f);
    }

    private static List<String> visible(ActivityLipSyncView face, String field) {
        List<String> shown = new ArrayList<String>();
        Object images = ReflectionHelpers.getField(face, field);
        // Serves both kinds of shape field: a Map names each view by its key and a List by its
        // index, so names come back as "AI" or "0".
        Iterable<?> views = images instanceof Map ? ((Map<?, ?>) images).entrySet() : (Iterable<?>) images;
        int i = 0;
        for (Object o : views) {
            ImageView iv = (ImageView) (o instanceof Map.Entry ? ((Map.Entry<?, ?>) o).getValue() : o);
            String name = o instanceof Map.Entry ? (String) ((Map.Entry<?, ?>) o).getKey() : String.valueOf(i);
            // Only VISIBLE counts; INVISIBLE and GONE views are left out.
            if (iv.getVisibility() == View.VISIBLE) shown.add(name);
            i++;
        }
        return shown;
    }

    @Test
    public void theLipSyncFaceShowsTheMouthOfTheCurrentPhonemeAndBlinks() {
        ActivityLipSyncView face = (ActivityLipSyncView) mActivity.GetWidgetActivity("face");
        mEngine.currentPhoneme = "O@2x";
        face.update();
        // Only the mouth keyed by the exact phoneme shows.
        assertEquals(Arrays.asList("O@2x"), visible(face, "mMouthShapes"));
        mEngine.currentPhoneme = "E";
        face.update();
        List<String> shown = visible(face, "mMouthShapes");
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("AI", "E")) && shown.size() == 2);
        mEngine.currentPhoneme = "zz";
        face.update();
        // An unknown phoneme still leaves some mouth visible rather than none.
        assertFalse(visible(face, "mMouthShapes").isEmpty());

        // The mouths are cropped from mouth_crop within mouth_crop_basis; "@2x" ones at half size.
        Map<String, ImageView> mouths = ReflectionHelpers.getField(face, "mMouthShapes");
        ImageView full = mouths.get("AI"), half = mouths.get("O@2x");
        // The tolerance allows for integer layout widths being off by one after halving.
        assertEquals(full.getLayoutParams().width / 2, half.getLayoutParams().width, 1);
        assertEquals(full.getTranslationX(), half.getTranslationX(), 0.001f);

        // Eyes open after the first update, close at the next blink, then open again.
        boolean sawClosed = false, sawOpen = false;
        // 40 steps of 500 ms give 20 s of looper time, with an update after each step so the eye
        // state is sampled throughout.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            face.update();
            // Closed means closed eyes show and no open ones do; sawOpen tests the reverse.
            sawClosed |= !visible(face, "mClosedEyesImages").isEmpty() && visible(face, "mOpenEyesImages").isEmpty();
            sawOpen |= visible(face, "mClosedEyesImages").isEmpty() && !visible(face, "mOpenEyesImages").isEmpty();
        }
        assertTrue(sawClosed && sawOpen);
    }

    @Test
    public void aPlistAnimationParsesItsLayersClampsFramesAndLoopsThroughItsKeepAlives() throws Exception {
        ActivityPlistView keeper = (ActivityPlistView) mActivity.GetWidgetActivity("keeper");
        // The keep_alives string ('wave', 'mic-pop.wav') is parsed into the map entry wave to
        // mic-pop.wav when the widget is built, before it is ever shown.
        assertEquals("mic-pop.wav", ((Map<?, ?>) ReflectionHelpers.getField(keeper, "mKeepAliveMap")).get("wave"));
        // Showing the hidden widget creates its plist view as the first child of mPlistUi.
        Show.event("show_widget", "id", "keeper");
        ToyAnimPlistView plist = (ToyAnimPlistView) keeper.mPlistUi.getChildAt(0);
        ToyAnimPlistView.PlistRenderer renderer = ReflectionHelpers.getField(plist, "mRenderer");
        // Called by hand with nulls, because the test drives the renderer directly; this is what
        // loads the layers.
        renderer.onSurfaceCreated(null, null);
        Map<?, ?> layers = ReflectionHelpers.getField(renderer, "mAssetToLayer");
        // There is one layer per asset, so anim.plist uses only hello.png.
        assertEquals(Arrays.asList("hello.png"), new ArrayList<Object>(layers.keySet()));

        ToyAnimPlistView.Layer layer = (ToyAnimPlistView.Layer) layers.get("hello.png");
        NSDictionary top = (NSDictionary) PropertyListParser.parse(new File(AppController.getDataDir(mActivity), "anim.plist"));
        NSDictionary entrance = (NSDictionary) ((NSDictionary) ((NSDictionary) top.get("hello.png")).get("animations")).get("Entrance");
        // Frame 7 lies past the end of Entrance, which is done at frame 3, so the value read is
        // clamped.
        assertEquals(10f, layer.GetAnimationValue(entrance, "xPositions", 7), 0f);
        // The last argument is a default; with it, frame 0 of xScales reads 100.
        assertEquals(100f, layer.GetAnimationValue(entrance, "xScales", 0, 100f), 0f);
        // False at frame 2 and true at 3, so Entrance covers frames 0 to 2.
        assertFalse(layer.IsAnimationDone("Entrance", 2));
        assertTrue(layer.IsAnimationDone("Entrance", 3));

        // The entrance ends, then the keep-alive plays with its sound.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        assertEquals("wave", ReflectionHelpers.getField(renderer, "mAnimName"));
        // The sound path is the data dir joined with the file name from keep_alives.
        assertTrue(mEngine.loadedSfx.contains(AppController.getDataDir(mActivity) + "/mic-pop.wav"));
        // The looping widget keeps its plist UI after switching to the keep-alive.
        assertNotNull(keeper.mPlistUi);

        // The view draws with one renderer: another plist can't replace it.
        File other = Show.write(mActivity, "other.plist", new String(Files.readAllBytes(new File(AppController.getDataDir(mActivity), "anim.plist").toPath())));
        plist.lazyLoadPlist(other.getPath());
        assertEquals(renderer, ReflectionHelpers.getField(plist, "mRenderer"));
    }

    /** Waits for the mic's update timer to bring it to the state. */
    private static void awaitMic(MicButtonView view, MicButtonView.MicState state) throws InterruptedException {
        // Real sleeps let the timer thread tick, and idling runs what it posted to the main
        // thread; after 200 × 10 ms, about 2 s, it gives up and the assert fails.
        for (int i = 0; i < 200 && view.getMicState() != state; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(state, view.getMicState());
    }

    @Test
    public void theMicButtonListensWhileHeldOnceTheEngineTakesInput() throws Exception {
        MicButton mic = mActivity.mMicButton;
        MicButtonView view = ReflectionHelpers.getField(mic, "mMicButtonView");
        // The default style is the needle; the wave style is a choice.
        assertNull(ReflectionHelpers.getField(mic, "mWaveUi"));
        // The style is static and read when a button is built, so it is set to wave only for this
        // construction and put back to needle at once.
        MicButton.SetStyle(MicButton.StyleWave);
        MicButton waves = new MicButton(mActivity.GetMainUi());
        MicButton.SetStyle(MicButton.StyleNeedle);
        assertNotNull(ReflectionHelpers.getField(waves, "mWaveUi"));
        // Dismiss cancels the timer; a cancelled java.util.Timer rejects new tasks with
        // IllegalStateException, which the try below relies on.
        waves.Dismiss();
        try {
            ((java.util.Timer) ReflectionHelpers.getField(waves, "mUpdateTimer")).schedule(new java.util.TimerTask() {
                public void run() { }
            }, 1);
            throw new AssertionError("a dismissed mic button's timer still runs");
        } catch (IllegalStateException expected) {
        }

        // Ticks while no activity is current leave the timer running.
        mActivity.GetAppController().setCurrentActivity(null);
        Thread.sleep(100);
        mActivity.GetAppController().setCurrentActivity(mActivity);
        // While the engine is paused, the mic settles in DISABLED and touches start nothing.
        mEngine.paused = true;
        awaitMic(view, MicButtonView.MicState.DISABLED);
        mic.onTouch(view, touch(MotionEvent.ACTION_DOWN));
        mic.onTouch(view, touch(MotionEvent.ACTION_UP));
        assertFalse(mEngine.calls.contains("nativeStartListening") || mEngine.calls.contains("nativeStopListening"));

        mEngine.paused = false;
        awaitMic(view, MicButtonView.MicState.ENABLED);
        // Pressing an enabled mic starts listening and raises the meter.
        mic.onTouch(view, touch(MotionEvent.ACTION_DOWN));
        assertTrue(mEngine.listening);
        assertTrue((Boolean) ReflectionHelpers.getField(mic, "mMeterUp"));
        // Pausing during the hold does not block the release: the up still stops listening and
        // lowers the meter.
        mEngine.paused = true;
        mic.onTouch(view, touch(MotionEvent.ACTION_UP));
        assertFalse(mEngine.listening);
        assertFalse((Boolean) ReflectionHelpers.getField(mic, "mMeterUp"));
        // Released: the X fades back in, the lit microphone out, and the button relaxes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1f, ((View) ReflectionHelpers.getField(view, "mMicX")).getAlpha(), 0.001f);
        assertEquals(0f, ((View) ReflectionHelpers.getField(view, "mMicMicrophone")).getAlpha(), 0.001f);
        assertEquals(1f, view.getScaleX(), 0.001f);

        // A cancelled press stops listening too.
        mEngine.paused = false;
        awaitMic(view, MicButtonView.MicState.ENABLED);
        mic.onTouch(view, touch(MotionEvent.ACTION_DOWN));
        mic.onTouch(view, touch(MotionEvent.ACTION_CANCEL));
        assertFalse(mEngine.listening);
    }

    @Test
    public void aTransitionPlistHoldsTheEngineActivityUntilItHasPlayedItsMinimumTime() throws Exception {
        // fancy has a transition plist and sound and no widgets, so only the transition is under
        // test.
        Show.write(mActivity, "activities/fancy.json", "{\"transition\": {\"plist\": \"anim.plist\", \"sfx\": \"mic-pop.wav\"}, \"widgets\": []}");
        mActivity.LoadActivity("fancy");
        // The engine is not told of the new activity while the transition screen is up.
        assertEquals(null, mEngine.currentActivity);
        Ui screen = ReflectionHelpers.getField(mActivity, "mTransitionScreen");
        ToyAnimPlistView plist = (ToyAnimPlistView) screen.getChildAt(0);
        ToyAnimPlistView.PlistRenderer renderer = ReflectionHelpers.getField(plist, "mRenderer");
        // The renderer is driven by hand as in the plist widget test: create the layers, advance
        // 400 ms, then draw once.
        renderer.onSurfaceCreated(null, null);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
        // The animation has ended but its minimum time has not, so the engine still waits.
        assertEquals(null, mEngine.currentActivity);
        // Up to 200 × 10 ms of real sleeps with looper idling, about 2 s, for the hold to end.
        for (int i = 0; i < 200 && mEngine.currentActivity == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("fancy", mEngine.currentActivity);
        // The transition screen is hidden once the engine has the activity.
        assertEquals(View.INVISIBLE, screen.getVisibility());
    }

    @Test
    public void eyeAndMouthShapesReloadFromTheirEvents() {
        ActivityLipSyncView face = (ActivityLipSyncView) mActivity.GetWidgetActivity("face");
        // An empty folder, so reloading from it leaves no mouth shapes.
        new File(AppController.getDataDir(mActivity), "mouths2").mkdirs();
        Map<String, ImageView> before = ReflectionHelpers.getField(face, "mMouthShapes");
        Show.event("change_mouth_shapes", "widget", "face", "lipsync", "mouths2");
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(face, "mMouthShapes")).isEmpty());
        // The old mouth views are hidden with GONE rather than left on screen.
        assertEquals(View.GONE, before.get("AI").getVisibility());
        List<ImageView> openBefore = ReflectionHelpers.getField(face, "mOpenEyesImages");
        // Reloads from the same eyes folder: its single open-eye file gives one new view, and the
        // old view is hidden.
        Show.event("change_eye_shapes", "widget", "face", "eyeshapes", "eyes");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(face, "mOpenEyesImages")).size());
        assertEquals(View.GONE, openBefore.get(0).getVisibility());
    }
}
