/*
 * Drives the player activity under Robolectric against the shadowed engine. Each test starts the
 * player, triggers an engine event, a key press or a direct call, then reads the resulting dialog
 * through latest and answers it through click or answerGate. Engine calls and statistics are
 * checked as strings in the shadows' shared lists. answerGate solves the sum in the gate's title
 * and picks a right or wrong number word.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowLog;
import com.dorberia.stubs.ShadowStatistic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** DorbeRiaActivity: start, loading activities, back key, rating flow and parental gate. */
@RunWith(RobolectricTestRunner.class)
public class ShowPlayerTest {
    private static AlertDialog latest() {
        // Idles first so dialogs shown from posted tasks exist; returns null when none has been
        // shown since the last reset.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling after the click lets the button's handler, and any dialog it opens, run before
        // the caller looks.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startBuildsTheRootUisWithTheMicHiddenAndAsksForPlayServicesOnGoogle() {
        // With the store named as installer and no services package installed, startup shows the
        // install prompt.
        RuntimeEnvironment.getApplication().getPackageManager()
                .setInstallerPackageName(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending");
        DorbeRiaActivity activity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        assertNotNull(activity.GetMainUi().getParent());
        assertNotNull(activity.GetGlUi().getParent());
        assertEquals(View.INVISIBLE, AccountsTest.micVisibility(activity));
        AlertDialog dialog = latest();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("requires that Google Play services be installed"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming opens the store page for the services package and finishes the player.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // Forgets the first dialog so the null check below sees only what the second start shows.
        ShadowAlertDialog.reset();
        PackageInfo gms = new PackageInfo();
        gms.packageName = Utils.GOOGLE_PLAY_SERVICES_PKG_NAME;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        // A second, separate activity; with the package now installed, its startup shows no
        // prompt.
        Robolectric.buildActivity(DorbeRiaActivity.class).setup();
        assertNull(latest());
    }

    @Test
    public void loadActivityBuildsTheDescribedWidgetsAndStartsTheEngineActivity() throws Exception {
        DorbeRiaActivity activity = Show.startPlayer();
        ShadowAppController engine = ShadowAppController.engine();
        // bg gets two children, one of the unknown type sparkle that has a child of its own, to
        // check that an unknown type is skipped along with its subtree.
        Show.write(activity, "activities/tree.json", "{\"mic\": true, \"widgets\": ["
                + "{\"id\": \"bg\", \"parent\": \"\", \"type\": \"image\", \"frame\": [0, 0, 1024, 768], \"params\": {\"image\": \"bg.png\"}},"
                + "{\"id\": \"face\", \"parent\": \"bg\", \"type\": \"image\", \"frame\": [100, 100, 64, 64], \"params\": {\"image\": \"hello.png\"}},"
                + "{\"id\": \"sparkle\", \"parent\": \"bg\", \"type\": \"sparkle\", \"frame\": [0, 0, 10, 10]},"
                + "{\"id\": \"spark\", \"parent\": \"sparkle\", \"type\": \"image\", \"frame\": [0, 0, 10, 10]}]}");
        // Cleared after startup so the log check below sees only messages from loading tree.
        ShadowLog.messages.clear();

        activity.LoadStartActivity();
        assertEquals("start", engine.currentActivity);
        assertEquals(View.INVISIBLE, AccountsTest.micVisibility(activity));
        // greet comes from the example show's start activity and must exist, since its view is
        // read after the switch.
        ActivityView oldGreet = activity.GetWidgetActivity("greet");

        activity.LoadActivity("tree");
        assertEquals("tree", engine.currentActivity);
        assertEquals(View.VISIBLE, AccountsTest.micVisibility(activity));
        // Widgets of the previous activity are hidden with GONE and dropped from the id lookup.
        assertEquals(View.GONE, oldGreet.GetView().getVisibility());
        assertNull(activity.GetWidgetActivity("greet"));
        ActivityView bg = activity.GetWidgetActivity("bg");
        // bg's only child is face: sparkle's unknown type keeps it out, and spark, whose parent
        // was never built, is absent as well.
        assertEquals(Arrays.asList(activity.GetWidgetActivity("face")), bg.mChildViews);
        assertNull(activity.GetWidgetActivity("sparkle"));
        assertNull(activity.GetWidgetActivity("spark"));
        assertTrue(ShadowLog.messages.contains("OMG: *** Unhandled view type sparkle"));

        // The engine describes a tablet and a phone frame; the test display is a phone.
        ActivityInterface description = new ActivityInterface(activity);
        // The two frames given are 0,0,1024,768 and 10,20,300,400; the width 300 and y 20 checked
        // below come from the second.
        description.addWidget("", "w", "image", 0, 0, 1024, 768, 10, 20, 300, 400, 0, false);
        assertEquals(300f, description.rootWidgets.get(0).frame.size.width, 0f);
        assertEquals(20f, description.rootWidgets.get(0).frame.origin.y, 0f);
    }

    @Test
    public void theBackKeyTellsTheEngineAndItsQuitDialogMovesTheTaskBack() throws Exception {
        DorbeRiaActivity activity = Show.startPlayer();
        // true marks the key as handled by the player.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowAppController.engine().calls.contains("nativeProcessEvent OnBackButton"));
        AlertDialog quit = latest();
        assertEquals("Do you really want to quit DorbeRia Doll?", shadowOf(quit).getMessage().toString());
        click(quit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Maps the words Zero to Fourteen onto 0 to 14, so gate items can be compared with the
     * computed answer.
     */
    private static final Map<String, Integer> NUMBERS = new HashMap<String, Integer>();
    static {
        String[] words = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten",
                "Eleven", "Twelve", "Thirteen", "Fourteen"};
        for (int i = 0; i < words.length; i++) NUMBERS.put(words[i], i);
    }

    /** Answers the shown parental gate: rightly or wrongly. */
    static void answerGate(boolean rightly) {
        AlertDialog gate = latest();
        // A title such as "Parental Gate: What is 3 + 4?" loses its prefix and "?" and splits on
        // spaces into ["3", "+", "4"].
        String[] q = shadowOf(gate).getTitle().toString().replace("Parental Gate: What is ", "").replace("?", "").split(" ");
        // Any operator other than "+" is taken as minus; the example gives 7.
        int answer = q[1].equals("+") ? Integer.parseInt(q[0]) + Integer.parseInt(q[2]) : Integer.parseInt(q[0]) - Integer.parseInt(q[2]);
        CharSequence[] items = shadowOf(gate).getItems();
        assertEquals(4, items.length);
        for (int i = 0; i < items.length; i++) {
            // An item that is not a known number word counts as wrong.
            boolean right = NUMBERS.containsKey(items[i].toString()) && NUMBERS.get(items[i].toString()) == answer;
            // Clicks the first item whose rightness matches the wanted outcome, e.g. "Seven" for
            // rightly true when the answer is 7.
            if (right == rightly) {
                shadowOf(gate).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no item has the wanted rightness.
        throw new AssertionError("no such answer");
    }

    @Test
    public void theParentalGatePassesOnTheRightAnswerOnlyAndTellsTheEngine() throws Exception {
        Show.startPlayer();
        ShadowAppController engine = ShadowAppController.engine();
        Show.event("parental_gate");
        answerGate(true);
        assertTrue(engine.calls.contains("nativeParentGatePassed"));
        // The exact list shows that startup and the gate record nothing besides these two entries.
        assertEquals(Arrays.asList("nativeAgeGateShown", "nativeAgeGatePassed"), ShadowStatistic.recorded);

        Show.event("parental_gate");
        answerGate(false);
        Show.event("parental_gate");
        // Cancelling without picking an item is also a failure, which makes two together with the
        // wrong answer.
        latest().cancel();
        ShadowLooper.idleMainLooper();
        // Neither list is cleared after the pass, so failures are counted instead of the lists
        // being compared whole.
        assertEquals(2, java.util.Collections.frequency(engine.calls, "nativeParentGateFailed"));
        assertEquals(2, java.util.Collections.frequency(ShadowStatistic.recorded, "nativeAgeGateFailed"));
    }

    @Test
    public void theRatingFlowSendsHappyParentsThroughTheGateToTheStoreAndRecordsFeedback() throws Exception {
        DorbeRiaActivity activity = Show.startPlayer();
        Show.event("show_rating_popup");
        // The request is stored in preferences as soon as the popup is asked for, before any
        // answer.
        assertTrue(activity.getSharedPreferences("MyPref", 0).getBoolean("RATING_REQUESTED", false));
        AlertDialog fun = latest();
        assertEquals("Are you enjoying DorbeRia Doll?", shadowOf(fun).getMessage().toString());
        click(fun, DialogInterface.BUTTON_POSITIVE);
        AlertDialog rate = latest();
        assertEquals("Rate Our App?", shadowOf(rate).getTitle().toString());
        click(rate, DialogInterface.BUTTON_POSITIVE);
        answerGate(true);
        assertEquals("market://details?id=com.dorberia.hellobarbie", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("nativeAgeGateShown", "nativeAgeGatePassed"), ShadowStatistic.recorded);

        ShadowStatistic.recorded.clear();
        // An empty and a non-empty answer take the same path: No to enjoying, then text typed into
        // the improve dialog.
        for (String feedback : new String[] {"", "More songs please"}) {
            activity.AskForRating();
            click(latest(), DialogInterface.BUTTON_NEGATIVE);
            AlertDialog improve = latest();
            assertEquals("What could we do to improve this app?", shadowOf(improve).getMessage().toString());
            // The dialog's EditText is located by searching its window's view tree.
            AccountsTest.find(improve.getWindow().getDecorView(), EditText.class, null).setText(feedback);
            click(improve, DialogInterface.BUTTON_POSITIVE);
        }
        // Empty feedback records nothing, so only the second answer appears.
        assertEquals(Arrays.asList("nativeRatingFeedback More songs please"), ShadowStatistic.recorded);
    }
}
