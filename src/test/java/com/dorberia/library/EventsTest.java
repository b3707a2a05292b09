/*
 * Loads a small activity definition in setUp, then delivers engine events through the Show helper
 * and checks what each event category does to widgets, to the engine's blocking ids, and to sound
 * effects, statistics, ads and logging. Blocking is observed through nativeIsBlocked. An event
 * that carries a blocking id holds the engine until its animation, video or translation finishes,
 * and the tests drive those completions by hand through renderer frames, media player callbacks
 * and looper time. Video widgets share one static VideoView, so the video test also checks which
 * widget owns that view. Each test starts from a freshly started player and the same definition.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.chartboost.sdk.Chartboost;
import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowStatistic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Each event category that ReceiveEvent handles, as the engine delivers it. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Blocking id that video playback holds, polled by await.
     */
    private static final String VIDEO_BLOCK = "ToyActivityVideoWidget_AISystemBlockingKey";
    private DorbeRiaActivity mActivity;
    private AppController mApp;
    private ShadowAppController mEngine;

    @Before
    public void setUp() throws Exception {
        mActivity = Show.startPlayer();
        mApp = mActivity.GetAppController();
        mEngine = ShadowAppController.engine();
        // Defines eight widgets and two groups: hello and broken start hidden, broken names an
        // image never written here, and there are two video widgets so the shared video view can
        // pass between them.
        Show.write(mActivity, "activities/events.json", "{\"mic\": false, \"widgets\": ["
                + "{\"id\": \"bg\", \"parent\": \"\", \"type\": \"image\", \"frame\": [0, 0, 1024, 768], \"params\": {\"image\": \"bg.png\"}},"
                + "{\"id\": \"hello\", \"parent\": \"\", \"type\": \"image\", \"frame\": [448, 250, 128, 128], \"hidden\": true, \"params\": {\"image\": \"hello.png\"}},"
                + "{\"id\": \"broken\", \"parent\": \"\", \"type\": \"image\", \"frame\": [0, 0, 64, 64], \"hidden\": true, \"params\": {\"image\": \"missing.png\"}},"
                + "{\"id\": \"title\", \"parent\": \"\", \"type\": \"label\", \"frame\": [312, 80, 400, 60]},"
                + "{\"id\": \"greet\", \"parent\": \"\", \"type\": \"button\", \"frame\": [312, 600, 180, 70], \"params\": {\"image\": \"greet.png\", \"response_id\": \"r_greet\"}},"
                + "{\"id\": \"anim\", \"parent\": \"\", \"type\": \"plist_anim\", \"frame\": [0, 0, 1024, 768], \"params\": {\"plist\": \"anim.plist\"}},"
                + "{\"id\": \"video\", \"parent\": \"\", \"type\": \"video\", \"frame\": [0, 0, 1024, 768]},"
                + "{\"id\": \"video2\", \"parent\": \"\", \"type\": \"video\", \"frame\": [0, 0, 1024, 768]}],"
                + "\"groups\": {\"pair\": [\"hello\", \"title\"], \"back\": [\"bg\"]}}");
        // Loading builds the widgets so that GetWidgetActivity can find them by id.
        mActivity.LoadActivity("events");
    }

    /**
     * Visibility of the view behind the widget with this id.
     */
    private int visibility(String id) {
        return mActivity.GetWidgetActivity(id).GetView().getVisibility();
    }

    @Test
    public void switchActivityLoadsItAndCountsTheActivityCompleted() {
        // Arguments after the category are given as key, value pairs.
        Show.event("switch_activity", "id", "second");
        assertEquals("second", mActivity.mActivityId);
        assertEquals("second", mEngine.currentActivity);
        // The switch moves the engine to the new activity as well and records exactly one
        // activity-completed statistic.
        assertEquals(Arrays.asList("nativeActivityCompleted"), ShadowStatistic.recorded);
    }

    @Test
    public void widgetsAndWidgetGroupsShowAndHide() {
        assertEquals(View.INVISIBLE, visibility("hello"));
        Show.event("show_widget", "id", "hello", "fade_in", "0.5");
        assertEquals(View.VISIBLE, visibility("hello"));
        Show.event("hide_widget", "id", "hello", "fade_out", "0.5");
        assertEquals(View.INVISIBLE, visibility("hello"));

        Show.event("show_widget_group", "id", "pair");
        assertEquals(View.VISIBLE, visibility("hello"));
        assertEquals(View.VISIBLE, visibility("title"));
        // The id may list several groups separated by commas, and each listed group is hidden.
        Show.event("hide_widget_group", "id", "pair,back");
        assertEquals(View.INVISIBLE, visibility("hello"));
        assertEquals(View.INVISIBLE, visibility("bg"));
        // One event can show some groups and hide others.
        Show.event("show_hide_widget_group", "show_widgets", "back", "hide_widgets", "pair");
        assertEquals(View.VISIBLE, visibility("bg"));
        assertEquals(View.INVISIBLE, visibility("title"));

        // A group event without its id changes nothing; an image whose file is missing still shows.
        Show.event("show_widget_group");
        Show.event("show_widget", "id", "broken");
        assertEquals(View.VISIBLE, visibility("broken"));
    }

    @Test
    public void aBlockingAnimationHoldsTheEngineUntilItStops() throws Exception {
        // With block set and a blocking id, the animation holds the engine under that id; its
        // sound effect is loaded from the data directory at once but is played only when the
        // surface is created.
        Show.event("play_animation", "widget", "anim", "anim", "Entrance", "sfx", "mic-pop.wav",
                "block", "yes", "blocking_id", "anim-block");
        // Held as soon as the event is handled, before any frame is drawn.
        assertTrue(mApp.nativeIsBlocked("anim-block"));
        ActivityPlistView view = (ActivityPlistView) mActivity.GetWidgetActivity("anim");
        ToyAnimPlistView plist = (ToyAnimPlistView) view.mPlistUi.getChildAt(0);
        // Read by reflection because the renderer field is private.
        ToyAnimPlistView.PlistRenderer renderer = ReflectionHelpers.getField(plist, "mRenderer");
        assertTrue(mEngine.loadedSfx.contains(AppController.getDataDir(mActivity) + "/mic-pop.wav"));

        // Drive the renderer as the GL thread would: the surface, then frames.
        renderer.onSurfaceCreated(null, null);
        assertEquals(View.VISIBLE, view.mPlistUi.getVisibility());
        assertTrue(mEngine.playedSfx.contains(AppController.getDataDir(mActivity) + "/mic-pop.wav"));
        renderer.onDrawFrame(null);
        // A single frame is not enough to finish the animation.
        assertTrue(mApp.nativeIsBlocked("anim-block"));
        // After 400 ms of main looper time, the next frame finds the animation over.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        // Finishing releases the block and tears the plist view down to null.
        assertFalse(mApp.nativeIsBlocked("anim-block"));
        assertEquals(null, view.mPlistUi);

        // Hidden while it plays: the stop that follows finds it already torn down.
        Show.event("play_animation", "widget", "anim", "anim", "Entrance");
        // The replay built a new plist view, so its renderer is fetched again.
        renderer = ReflectionHelpers.getField(view.mPlistUi.getChildAt(0), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        Show.event("hide_widget", "id", "anim");
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(null);
        // The later frame must cope with the view already torn down by the hide and leaves it
        // null.
        assertEquals(null, view.mPlistUi);
    }

    private static void await(AppController app, boolean blocked) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about three seconds, without idling the looper, so the
        // change has to arrive in real time; then asserts the final state.
        for (int i = 0; i < 300 && app.nativeIsBlocked(VIDEO_BLOCK) != blocked; i++) Thread.sleep(10);
        assertEquals(blocked, app.nativeIsBlocked(VIDEO_BLOCK));
    }

    @Test
    public void videosPlayPreloadAndSeekHoldingTheEngineAsAsked() throws Exception {
        File clip = Show.write(mActivity, "clip.mp4", "not really a video");
        // The width and height metadata give the clip a 16:9 aspect for fitting.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        Bitmap lastFrame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // The last frame sits at 2 s, given in microseconds as the retriever takes time; it is
        // what stays on screen after completion.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2000 * 1000L, lastFrame);
        // A 2000 ms duration for the player and the view; block_until values are measured against
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(clip.getPath());
        player.prepare();
        // The single VideoView shared by every video widget.
        VideoView video = ReflectionHelpers.getStaticField(ActivityVideoView.class, "sVideoView");
        shadowOf(video).setDuration(2000);

        // Not loaded yet: preloaded, started, and held from the start until 0.1 s after preparing.
        Show.event("play_video", "widget", "video", "name", "clip.mp4", "block_until", "0.1");
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        // Fitted to cover the window: full height, the 16:9 width overflowing both sides equally.
        int w = Ui.WindowViewWidth(mActivity), h = Ui.WindowViewHeight(mActivity);
        // Worked example: for a 1024 by 768 window, 768 × 1920 / 1080 is about 1365.3, and minus
        // 1024 that gives 341.3; the cast makes it 341 before halving, so the margin is 170 pixels
        // on each side.
        int margin = (int) (h * 1920.0 / 1080.0 - w) / 2;
        assertEquals(h, video.getLayoutParams().height);
        assertEquals(w + 2 * margin, video.getLayoutParams().width);
        // The view is shifted left by the margin so the overflow is split evenly between the two
        // sides.
        assertEquals(Ui.WindowViewOffsetX(mActivity) - margin, video.getTranslationX(), 0.001f);
        assertTrue(mApp.nativeIsBlocked(VIDEO_BLOCK));
        // Preparing starts the 0.1 s countdown, and the block is released after it.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        await(mApp, false);

        // Finished: the last frame stays on screen.
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        RelativeLayout layout = (RelativeLayout) mActivity.GetWidgetActivity("video").GetView();
        // The snapshot is the layout's last child, added on completion.
        ImageView snapshot = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) snapshot.getDrawable()).getBitmap();
        assertEquals(lastFrame.getWidth(), shown.getWidth());
        assertEquals(lastFrame.getHeight(), shown.getHeight());

        // Loaded: held until 1.9 s from the end, i.e. 0.1 s.
        Show.event("play_video", "widget", "video", "name", "clip.mp4", "block_until", "-1.9");
        assertTrue(mApp.nativeIsBlocked(VIDEO_BLOCK));
        // Replaying removes the last-frame snapshot from the layout.
        assertEquals(null, snapshot.getParent());
        await(mApp, false);

        // Whole video, cut short by seeking to its end.
        Show.event("play_video", "widget", "video", "name", "clip.mp4");
        assertTrue(mApp.nativeIsBlocked(VIDEO_BLOCK));
        // Seeking to the end releases the block at once, with no delay.
        Show.event("control_video", "widget", "video", "command", "seek_to_end");
        assertFalse(mApp.nativeIsBlocked(VIDEO_BLOCK));

        // Preloading another video holds the engine until the player is prepared.
        File other = Show.write(mActivity, "other.mp4", "another video");
        ShadowMediaMetadataRetriever.addMetadata(other.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(other.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        // Preloading alone holds the engine until onPrepared, then releases it straight away.
        Show.event("preload_video", "widget", "video", "name", "other.mp4");
        assertTrue(mApp.nativeIsBlocked(VIDEO_BLOCK));
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertFalse(mApp.nativeIsBlocked(VIDEO_BLOCK));

        // Playing one still loading, cut short by seeking to its end.
        Show.event("play_video", "widget", "video", "name", "clip.mp4");
        assertTrue(mApp.nativeIsBlocked(VIDEO_BLOCK));
        Show.event("control_video", "widget", "video", "command", "seek_to_end");
        assertFalse(mApp.nativeIsBlocked(VIDEO_BLOCK));

        // Another widget takes the shared view for its video; playing this one's brings it back.
        Show.event("preload_video", "widget", "video2", "name", "other.mp4");
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        Show.event("play_video", "widget", "video", "name", "clip.mp4");
        // Playing the first widget's clip must re-parent the shared view to its layout and load
        // its path again.
        assertEquals(layout, video.getParent());
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
    }

    @Test
    public void aTranslationMovesTheWidgetToTheHalvedLocationAndReleasesTheEngineWhenDone() throws Exception {
        ActivityView greet = mActivity.GetWidgetActivity("greet");
        // The target position is keyed by the widget's current resolution location id.
        String location = greet.GetCurrentResolutionLocationId();
        // Built as JSON directly because the position's key is only known at run time.
        mEngine.deliver(new org.json.JSONObject().put("category", "translate_widget").put("params", new org.json.JSONObject()
                .put("widget", "greet").put(location, "200,100").put("time", "0.5").put("delay", "0.1").put("block", "yes").put("blocking_id", "move")));
        // The given 200,100 is halved to 100,50; x also adds the widget's frame offset, while y
        // does not.
        assertEquals(100f + greet.mDescription.frameOffset.x, greet.mFrameRef.origin.x, 0.001f);
        assertEquals(50f, greet.mFrameRef.origin.y, 0.001f);
        assertTrue(mApp.nativeIsBlocked("move"));
        // 700 ms covers the 0.1 s delay plus the 0.5 s move, after which the block is gone.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertFalse(mApp.nativeIsBlocked("move"));
    }

    @Test
    public void imagesLabelsSoundsMicStatisticsAndAdsFollowTheirEvents() throws Exception {
        Show.event("update_label", "widget", "title", "text", "Hi there");
        assertEquals("Hi there", ((ActivityLabelView) mActivity.GetWidgetActivity("title")).mTextView.getText().toString());

        ActivityImageView bg = (ActivityImageView) mActivity.GetWidgetActivity("bg");
        ImageView before = ReflectionHelpers.getField(bg, "mImageView");
        // The bitmap is in reference pixels: shown at its size times the view's scaling.
        Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) before.getDrawable()).getBitmap();
        // The 0.5 px tolerance allows for rounding of the layout width.
        assertEquals(bitmap.getWidth() * bg.mScaling, before.getLayoutParams().width * before.getScaleX(), 0.5f);
        Show.event("change_widget_image", "widget", "bg", "image", "hello.png");
        // Changing an image builds a new ImageView and sets the old one GONE instead of reusing
        // it.
        assertNotEquals(before, ReflectionHelpers.getField(bg, "mImageView"));
        assertEquals(View.GONE, before.getVisibility());
        // For a button, the same event only changes the stored image path.
        Show.event("change_widget_image", "widget", "greet", "image", "next.png");
        assertEquals("next.png", ReflectionHelpers.getField(mActivity.GetWidgetActivity("greet"), "mImagePath"));

        Show.event("play_sound_effect", "sfx", "hello.wav");
        // Sound effects are passed on under the given name, with no directory prefix.
        assertEquals(Arrays.asList("hello.wav"), mEngine.playedSfx);

        Show.event("show_mic");
        assertEquals(View.VISIBLE, AccountsTest.micVisibility(mActivity));
        Show.event("hide_mic");
        assertEquals(View.INVISIBLE, AccountsTest.micVisibility(mActivity));

        Show.event("ab_test", "ruleset", "greeting", "value", "b", "name", "warm");
        Show.event("log_statistic", "name", "songs", "counter", "3");
        // Both events reach the statistics log with their arguments, in the order sent.
        assertEquals(Arrays.asList("nativePullstringAbTest greeting b warm", "nativePullstringStat songs 3"), ShadowStatistic.recorded);

        // The shown list is static, so it is cleared before checking.
        Chartboost.shown.clear();
        Show.event("show_ad", "ad_location", "home");
        Show.event("more_apps", "ad_location", "menu");
        assertEquals(Arrays.asList("interstitial:home", "more_apps:menu"), Chartboost.shown);

        Show.event("no_op");
        // no_op is handled silently, with no log line under the Ui tag.
        assertTrue(ShadowLog.getLogsForTag("Ui").isEmpty());
        Show.event("dance", "id", "x");
        // An unknown category logs an unhandled-event line that begins with its name.
        assertTrue(ShadowLog.getLogsForTag("Ui").get(0).msg.startsWith("Unhandled event received: dance"));
    }

    private String privacyPage() {
        Show.event("show_privacy_policy");
        // Finds the WebView anywhere in the window's view tree.
        WebView page = AccountsTest.find(mActivity.getWindow().getDecorView(), WebView.class, null);
        String url = shadowOf(page).getLastLoadedUrl();
        ((View) page.getParent()).setVisibility(View.GONE);
        ((android.view.ViewGroup) page.getParent()).removeView(page);
        return url;
    }

    @Test
    public void thePrivacyPolicyShowsTheBundledPageOrTheDownloadedOne() throws Exception {
        // With no downloaded copy, the page bundled in the assets loads.
        assertEquals("file:///android_asset/Supporting_Files/privacy.html", privacyPage());
        File downloaded = Show.write(mActivity, "privacy.html", "<p>new policy</p>");
        // Once a privacy.html is written where Show.write puts files, that file loads instead.
        assertEquals("file://" + downloaded.getPath(), privacyPage());
    }
}
