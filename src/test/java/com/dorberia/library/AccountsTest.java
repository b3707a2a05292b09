/*
 * Robolectric tests of the create-account and consent screens as DorbeRiaActivity shows them, with
 * the engine replaced by ShadowAppController. Its fields both script the engine's answers and
 * record what the screens did. setUp launches the activity, installs an example show and writes
 * the three activity definitions that the tests load. Helpers search the view tree by type and
 * text, type an email and press Create Account, and read the latest alert's message. Tests cover
 * validation and failure messages, moving on once an account exists, a mic press in the
 * create-account activity, and the consent screen's polling, resend, change-email and back paths.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The create-account and consent screens, as DorbeRiaActivity shows them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private DorbeRiaActivity mActivity;
    private ShadowAppController mEngine;

    @Before
    public void setUp() throws Exception {
        OverlaysTest.setMusicVolume(7);
        mActivity = Robolectric.buildActivity(DorbeRiaActivity.class).setup().get();
        mEngine = ShadowAppController.engine();
        Show.installExample(mActivity);
        // The create_account activity enables the mic, which the broken-mic test relies on.
        Show.write(mActivity, "activities/create_account.json", "{\"mic\": true, \"widgets\": []}");
        Show.write(mActivity, "activities/default.json", "{\"widgets\": []}");
        // The consent widget starts hidden; showConsent reveals it with a show_widget event.
        Show.write(mActivity, "activities/consent.json", "{\"widgets\": [{\"id\": \"consent\", \"parent\": \"\", \"type\": \"consent\","
                + " \"frame\": [0, 0, 1024, 768], \"hidden\": true}]}");
    }

    /**
     * Searches depth-first in child order and returns the first view of the given type. When text
     * is non-null the view's text must also match, and the view is cast to TextView for that, so
     * text is only passed with TextView types.
     */
    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Idles the main looper first, so posted UI work is done before the tree is searched.
     */
    private View screen() {
        ShadowLooper.idleMainLooper();
        return mActivity.getWindow().getDecorView();
    }

    private void createAccount(String email) {
        EditText field = find(screen(), EditText.class, null);
        field.setText(email);
        // The field being typed in holds the activity's focus.
        shadowOf(mActivity).setCurrentFocus(field);
        // The button is found by its label; idling afterwards lets work posted by the click finish
        // before the caller checks results.
        find(screen(), TextView.class, "Create Account").performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Null when no dialog has been shown.
     */
    private String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Reads the mic button's private mUi view by reflection.
     */
    static int micVisibility(DorbeRiaActivity activity) {
        return ((View) ReflectionHelpers.getField(activity.mMicButton, "mUi")).getVisibility();
    }

    @Test
    public void theCreateAccountScreenCreatesTheAccountAndMovesOn() {
        mActivity.LoadCreateAccountActivity();
        assertNotNull(find(screen(), TextView.class, "Create your account"));
        // A press that a scrolling parent takes over is cancelled, and the button looks released.
        TextView create = find(screen(), TextView.class, "Create Account");
        create.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        create.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertFalse((Boolean) ReflectionHelpers.getField(create, "mPressed"));

        // A malformed address gets the validation message, and no account becomes valid.
        createAccount("not-an-address");
        assertEquals("Please enter a valid email address.", latestMessage());
        assertFalse(mEngine.accountValid);

        // With networkStatus at 1 creation fails, as the account-error message checked next shows.
        mEngine.networkStatus = 1;
        createAccount("parent@example.com");
        assertTrue(latestMessage().startsWith("Couldn't create an account for parent@example.com."));
        assertFalse(mEngine.accountValid);

        // With networkStatus back at 0 the account is created: the engine stores the email, the
        // play experience is interrupted and the mic is made invisible.
        mEngine.networkStatus = 0;
        createAccount("parent@example.com");
        assertEquals("parent@example.com", mEngine.accountEmail);
        assertTrue(mEngine.calls.contains("nativeInterruptPlayExperienceWithEvent"));
        assertEquals(View.INVISIBLE, micVisibility(mActivity));
    }

    @Test
    public void withConsentGivenTheCreateAccountScreenGoesToTheDefaultActivity() {
        mActivity.LoadCreateAccountActivity();
        createAccount("parent@example.com");
        // Before consent the activity stays on create_account; once parentApproved is set,
        // ProceedFromCreateAccountScreen returns true and loads default.
        assertEquals("create_account", mActivity.mActivityId);
        mEngine.parentApproved = true;
        assertTrue(mActivity.ProceedFromCreateAccountScreen());
        assertEquals("default", mActivity.mActivityId);
    }

    @Test
    public void aMicPressInTheCreateAccountActivityReportsABrokenMic() {
        mActivity.LoadCreateAccountActivity();
        // In this activity a mic press reports a broken mic and does not start listening.
        mActivity.mMicButton.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(mEngine.calls.contains("nativeBrokenMicPressed"));
        assertFalse(mEngine.listening);
    }

    /**
     * Creates the account, loads the consent activity, delivers a show_widget event for the hidden
     * consent widget and idles the looper. It then returns the widget's private mConsentUI.
     */
    private ConsentViewController showConsent() throws Exception {
        mActivity.GetAppController().nativeCreateAccount("parent@example.com", false);
        mActivity.LoadActivity("consent");
        mEngine.deliver(new org.json.JSONObject("{\"category\": \"show_widget\", \"params\": {\"id\": \"consent\"}}"));
        ShadowLooper.idleMainLooper();
        return ReflectionHelpers.getField(mActivity.GetWidgetActivity("consent"), "mConsentUI");
    }

    @Test
    public void theConsentScreenWaitsForTheParentThenOffersTheStartScreen() throws Exception {
        ConsentViewController consent = showConsent();
        assertNotNull(find(consent, TextView.class, "parent@example.com"));

        // Every 3 s the screen asks the engine; without consent it refreshes the account.
        for (int i = 0; i < 100 && !mEngine.calls.contains("nativeRefreshAccount"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(mEngine.calls.contains("nativeRefreshAccount"));
        assertEquals(null, find(screen(), TextView.class, "Start"));

        mEngine.parentApproved = true;
        TextView start = null;
        // No explicit idle is needed here, because screen() idles the looper on each pass.
        for (int i = 0; i < 100 && start == null; i++) {
            Thread.sleep(100);
            start = find(screen(), TextView.class, "Start");
        }
        // The engine stays paused while Start is offered and resumes when Start is pressed, which
        // loads the start activity.
        assertTrue(mEngine.paused);
        start.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("start", mActivity.mActivityId);
        assertFalse(mEngine.paused);
        // Stops the screen's timer so it does not keep running after the test.
        consent.StopConsentTimer();
    }

    @Test
    public void theConsentScreenResendsChangesTheEmailAndGoesBack() throws Exception {
        ConsentViewController consent = showConsent();
        find(consent, TextView.class, "Resend Email").performClick();
        assertEquals("Resent permisson email to: parent@example.com", latestMessage());

        // The focusable root Ui holds the activity's focus, as its window gives it on a device.
        shadowOf(mActivity).setCurrentFocus((View) ReflectionHelpers.getField(mActivity, "mRootUi"));
        // Change Email opens an input dialog; its positive button applies the typed address to the
        // account and to the screen's email label.
        find(consent, TextView.class, "Change Email").performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        find(input.getWindow().getDecorView(), EditText.class, null).setText("other@example.com");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("other@example.com", mEngine.accountEmail);
        assertNotNull(find(consent, TextView.class, "other@example.com"));

        // The back button's press, cancelled, leaves it undimmed.
        UiImageButton back = find(consent, UiImageButton.class, null);
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertNull(back.getColorFilter());

        // With networkStatus at 1 a resend finds no valid account; confirming that message logs
        // out and returns to create_account.
        mEngine.networkStatus = 1;
        find(consent, TextView.class, "Resend Email").performClick();
        assertEquals("No valid account found", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An account refresh is still running when the screen goes back; the loop stays stopped.
        ShadowLog.messages.clear();
        // Starts a refresh by hand so that it is still running when the screen goes back.
        consent.CheckForConsent();
        ShadowLooper.idleMainLooper();
        assertTrue(mEngine.calls.contains("nativeLogout"));
        assertFalse(mEngine.accountValid);
        assertEquals("create_account", mActivity.mActivityId);
        // Waits up to 100 times 10 ms for the refresh task's completion log line, then checks that
        // the finished task did not restart the timer.
        for (int i = 0; i < 100 && !ShadowLog.messages.contains("FYI: *** on post execute"); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ShadowLog.messages.contains("FYI: *** on post execute"));
        assertNull(consent.mTimer);
    }
}
