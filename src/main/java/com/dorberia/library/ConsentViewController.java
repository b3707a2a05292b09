/*
 * Shows a parental-permission waiting screen and polls for consent. The constructor lays out the
 * screen. BeginConsentLoop puts a progress wheel under the permission text and starts a Timer
 * whose task calls CheckForConsent every three seconds on the timer thread. Each check that finds
 * no consent refreshes the account in an AsyncTask and then restarts the timer, unless Back or
 * Change Email cleared mTimer in the meantime. Once consent is seen, ConsentDetected swaps this
 * screen for a Start button; Change Email pauses polling, and both dialog outcomes restart it.
 */
package com.dorberia.library;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class ConsentViewController extends Ui {
    /**
     * Non-null only while a polling loop is scheduled; StopConsentTimer nulls it, and the refresh
     * callback checks it to decide whether to keep polling.
     */
    Timer mTimer = null;

    TextView mEmailView = null;

    View mTopText = null;

    /**
     * Set by the first ConsentDetected call so the Start screen is built once even if later checks
     * also see consent.
     */
    boolean didDetect = false;

    /**
     * Wheel made by the latest BeginConsentLoop; ChangePressed fades it out before the next loop
     * makes a new one.
     */
    Ui mProgressUi = null;

    public ConsentViewController(Ui parentUi) {
        super(parentUi);

        ViewDidLoad();
    }

    void ViewDidLoad() {
        // font is shared builder state read when each view is created, so color and scale are set
        // before a CreateTextView call and restored after it.
        font.color = mColorFontDefault;

        final View view = CreateView(UiLayout.make(0, 0, 1, 1));
        view.setBackgroundColor(Color.BLACK);
        // Half-transparent black backdrop: alpha 128 out of 255.
        view.getBackground().setAlpha(128);

        {
            View button = null;

            button = CreateButton(UiLayout.make(0.02f, 0.02f, 0.15f, 0.15f, 1, 1, 0, 0), "Waiting-BackButton@2x.png");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exceptions from the back path are caught here so a failing call cannot
                    // escape the click handler.
                    try {
                        BackPressed();
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });

        }

        font.scale = 2f;
        // Layout fractions depend on orientation: in portrait the heading and the three lines
        // stack from 0.5 to 0.65, in landscape the heading is at 0.2 and the lines run from 0.5 to
        // 0.6.
        if (OrientationIsPortrait(getContext())) {
            CreateTextView(UiLayout.make(0, 0.5f, 1, 0.1f), "Check your email.");
        } else {
            CreateTextView(UiLayout.make(0, 0.2f, 1, 0.2f), "Check your email.");
        }
        font.scale = 1;

        if (OrientationIsPortrait(getContext())) {
            CreateTextView(UiLayout.make(0, 0.6f, 1, 0.05f), "We sent an email to");

            font.color = mColorButtonDefault;
            mEmailView = CreateTextView(UiLayout.make(0, 0.625f, 1, 0.05f), "example@foo.com");
            // The text given to CreateTextView is replaced at once by the current account email.
            mEmailView.setText(GetAppController().nativeGetCurrentAccountEmail());
            font.color = mColorFontDefault;

            // Kept so BeginConsentLoop can place the progress wheel from this view's height and
            // translation.
            mTopText = CreateTextView(UiLayout.make(0, 0.65f, 1, 0.05f), "for parental permission");
        } else {
            CreateTextView(UiLayout.make(0, 0.5f, 1, 0.05f), "We sent an email to");

            font.color = mColorButtonDefault;
            mEmailView = CreateTextView(UiLayout.make(0, 0.55f, 1, 0.05f), "example@foo.com");
            mEmailView.setText(GetAppController().nativeGetCurrentAccountEmail());
            font.color = mColorFontDefault;

            mTopText = CreateTextView(UiLayout.make(0, 0.6f, 1, 0.05f), "for parental permission");
        }

        {
            TextView resendText = CreateTextView(UiLayout.make(0.05f, 0.85f, 0.4f, 0.1f), "Resend Email");
            // The click listener is set on the View that TextViewLinkify returns for this text.
            View resendEmailButton = TextViewLinkify(resendText);
            resendEmailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ResendPressed();
                    } catch (Exception e) { }
                }
            });

            // Full-width text view that places the separator between the two links, which span
            // 0.05–0.45 and 0.55–0.95.
            CreateTextView(UiLayout.make(0, 0.85f, 1, 0.1f), "|");

            TextView changeText = CreateTextView(UiLayout.make(0.55f, 0.85f, 0.4f, 0.1f), "Change Email");
            View changeEmailButton = TextViewLinkify(changeText);
            changeEmailButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ChangePressed();
                    } catch (Exception e) { }
                }
            });
        }
    }

    /**
     * Needs ViewDidLoad to have run, since it reads mEmailView and mTopText. It refreshes the
     * email, shows a new wheel at x 0 and at a y equal to mTopText's height plus its translation,
     * then starts polling.
     */
    void BeginConsentLoop() {
        updateEmailInfoText();

        int y = (int) (ViewGetHeight(mTopText) + mTopText.getTranslationY());

        mProgressUi = CreateProgressWheel("Waiting...", 0, y);
        mProgressUi.FadeIn();

        StartConsentTimer();
    }

    void StartConsentTimer() {
        // Cancelling first keeps at most one Timer alive when the loop restarts.
        StopConsentTimer();

        mTimer = new Timer();
        // First check 3000 ms after scheduling, then every 3000 ms until cancelled.
        mTimer.schedule(new CheckForConsentTimerTask(), 3000, 3000);
    }

    void StopConsentTimer() {
        if(mTimer != null) {
            mTimer.cancel();
            // purge drops the cancelled tasks; nulling mTimer is the signal that onPostExecute
            // reads.
            mTimer.purge();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer thread through CheckForConsentTimerTask.
     */
    void CheckForConsent() {
        if (GetAppController().nativeConsentDetected()) {
            Log.FYI("*** CONSENT DETECTED");
            // Polling stops before the UI switch so that no further checks start.
            StopConsentTimer();
            ConsentDetected();
        } else {
            // The account refresh runs in a background task; it always returns an empty string and
            // only logs a failed refresh.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    Log.FYI("*** running background task");

                    if (!GetAppController().nativeRefreshAccount()) {
                        Log.FYI("*** failed to refresh account");
                    }

                    return "";
                }

                @Override
                protected void onPostExecute(String result) {
                    Log.FYI("*** on post execute");
                    // Back or change email may have stopped the loop while the refresh ran.
                    if (mTimer != null) {
                        // Restarting reschedules from scratch, so the next check comes 3000 ms
                        // after the refresh ends, and the old timer's pending repeats are
                        // cancelled.
                        StartConsentTimer();
                    }
                }
            };

            task.execute();
        }
    }

    /**
     * Logs out, stops polling and removes this screen before going to the create-account activity.
     */
    void BackPressed() {
        GetAppController().nativeLogout();
        StopConsentTimer();
        FadeOutAndDestroy();
        GetDorbeRiaActivity().LoadCreateAccountActivity();
    }

    void ResendPressed() {
        boolean success = GetAppController().nativeResendConsentEmail();
        if(success) {
            String s = "Resent permisson email to: " + GetAppController().nativeGetCurrentAccountEmail();
            ShowMessage("Info:", s, null);
        } else {
            // On failure, closing the error dialog leaves the screen through BackPressed, which
            // also logs out.
            Callable<Void> onClose = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    BackPressed();

                    return null;
                }
            };

            ShowMessage("Error:", "No valid account found", onClose);
        }
    }

    void ChangePressed() {
        // Polling is paused while the input dialog is open; both the OK and the cancel callbacks
        // call BeginConsentLoop to resume it.
        StopConsentTimer();
        if(mProgressUi != null) {
            mProgressUi.FadeOut();
        }

        CallableWithString onOK = new CallableWithString() {
            @Override
            public Void call() {
                Log.FYI("ON OK: " + input);

                // On failure the message is shown and the loop still restarts, with the email text
                // left unchanged.
                boolean success = GetAppController().nativeCreateAccount(input, false);
                if (success) {
                    HideKeyboard();
                    updateEmailInfoText();
                } else {
                    ShowMessage("Account Error", "Could't update email address. (It might already be associated with another account)", null);
                }

                BeginConsentLoop();

                return null;
            }
        };

        Callable<Void> onCancel = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BeginConsentLoop();

                return null;
            }
        };

        ShowInputDialog("Enter new email:", onOK, onCancel);
    }

    void ConsentDetected() {
        // Repeat detections only stop the timer.
        if (didDetect) {
            StopConsentTimer();
        } else {
            didDetect = true;

            // CheckForConsent calls this from the timer thread, so the view work is posted to the
            // UI thread.
            GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Paused here and unpaused only when Start is tapped.
                    GetAppController().PausePlayExperience();

                    final Ui startUi = new Ui(GetActivity(), Ui.WindowViewLayout(getContext()));

                    startUi.CreateBgImage(BitmapFactory.decodeResource(GetActivity().getResources(), ResourceIds.drawable.splash));
                    startUi.font.color = mColorFontDefault;
                    startUi.font.name = "ChelseaMarket-Regular.ttf";

                    float h;
                    float yPos;
                    float maxWidth;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        /// PORTRAIT /////////////////////
                        h = 0.1f;
                        yPos = 0.65f;
                        startUi.font.scale = 1.5f;
                        maxWidth = 0.7f;
                    } else {
                        /// LANDSCAPE /////////////////////
                        h = 0.14f;
                        yPos = 0.78f;
                        startUi.font.scale = 1.5f;
                        maxWidth = 0.4f;
                    }

                    // Button width as a fraction of the screen width, making it twelve times its
                    // height in pixels. With GetWidth() 1080 and GetHeight() 1920 in portrait,
                    // 12*0.1*1080/1920 = 0.675, which is under the 0.7 cap. With 1920 and 1080 in
                    // landscape, 12*0.14*1920/1080 ≈ 2.99, capped to 0.4.
                    float w = 12.0f * h * GetWidth() / GetHeight();
                    if (w > maxWidth) {
                        w = maxWidth;
                    }

                    // Centres the button horizontally: w 0.4 gives x 0.3.
                    float x = (1.0f - w) / 2.0f;
                    UiButton startButton = startUi.CreateButton(
                            UiLayout.make(x, yPos,
                                    w, h),
                            "Start", mColorButtonDefault,
                            mColorButtonPressedDefault);

                    startUi.FadeIn();

                    // This consent screen is removed at once; startUi stays until the button is
                    // tapped.
                    FadeOutAndDestroy();

                    startButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GetDorbeRiaActivity().LoadStartActivity();
                            GetAppController().UnpausePlayExperience();
                            startUi.FadeOutAndDestroy();
                        }
                    });
                }
            });
        }
    }

    void updateEmailInfoText() {
        // mEmailView must already exist, so ViewDidLoad has to run first.
        mEmailView.setText(GetAppController().nativeGetCurrentAccountEmail());
    }

    class CheckForConsentTimerTask extends TimerTask {
        @Override
        public void run() {
            CheckForConsent();
        }
    }
}
