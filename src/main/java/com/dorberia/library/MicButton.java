/*
 * Builds a push-to-talk microphone control inside its own child Ui. The control has a sound meter
 * image with a needle, an oval wave background when the style is StyleWave, and a MicButtonView
 * that receives touches. Every 33 ms a timer enables or disables the microphone on the current
 * activity's UI thread, depending on whether the native conversation accepts user input. A press
 * on an enabled button starts native listening and animates the meter in; a release or cancel
 * stops listening and animates it out. Dismiss stops the timer and tears down the Ui.
 */
package com.dorberia.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class MicButton implements View.OnTouchListener {
	static final public int StyleNeedle = 0;
	static final public int StyleWave = 1;
	/**
	 * Only the constructor reads this, so SetStyle affects buttons built afterwards and not ones
	 * that already exist.
	 */
	private static int mStyle = StyleNeedle;
	private Ui mUi; // Ui container
	private View mMeter;
	private MicNeedle mNeedle;
	private MicButtonView mMicButtonView;
	private Timer mUpdateTimer;
	/**
	 * Set by animateMeterUp and cleared by animateMeterDown, so the hide animation runs only after
	 * a show.
	 */
	private boolean mMeterUp = false;
	private boolean mCancelTouchUp = false;
	private final float kScaleStart = 0.55f;
	private final float kScaleEnd = 1.1f;
	Ui mWaveUi = null;
	UiCircularWaveView mWave1 = null;
	UiCircularWaveView mWave2 = null;
	UiCircularWaveView mWave3 = null;
	float mWaveAngularOffset = 0;
	
	public static void SetStyle(int style) {
		mStyle = style;
	}
	
	/**
	 * True only while the current activity is a DorbeRiaActivity that the native side reports as
	 * the create-account activity.
	 */
	boolean isInPreviewMode() {
		AppController app = (AppController) AppController.getContext();
		Activity activity = app.getCurrentActivity();
		if (activity!=null && (activity instanceof DorbeRiaActivity)) {
			DorbeRiaActivity ttActivity = (DorbeRiaActivity) activity;
			if (app.nativeIsCreateAccountActivity(ttActivity.mActivityId)) {
				return true;
			}
		}		
		return false;
	}

	public MicButton(Ui parentUi) {
		mUi = new Ui(parentUi); // the UI layout of this instance
		UiLayout micLayout;
		if (Ui.OrientationIsPortrait(mUi.getContext())) {
			if (Ui.IsTablet()) {
				micLayout = UiLayout.make(0.7f, 0.8f, 0.3f, 0.2f, 1, 1, 2);
			} else {
				micLayout = UiLayout.make(0.3f, 0.8f, 0.4f, 0.2f);
			}
		} else {
			micLayout = UiLayout.make(0.8f, 0.7f, 0.2f, 0.3f, 1, 1, 2, 2);
		}

		/*
		 * "Sound Meter"
		 */
		// sound meter
		mMeter = mUi.CreateImage(micLayout, "meter.png");
		float Sw = mUi.getLayoutParams().width; // screen width
		float Sh = mUi.getLayoutParams().height; // screen height
		// Lifts the meter by a fixed fraction of the height; with Sh = 1280 it moves up by 70 px.
		float touchIconOffsetY = -0.0546875f * Sh;
		mMeter.setTranslationY(mMeter.getTranslationY() + touchIconOffsetY);
		// Pixel size of the mic cell, taken as the Ui size times size over grid; Sw = 720 with
		// size.x/grid.x = 0.5 gives layoutW = 360.
		int layoutW = (int) (Sw * micLayout.size.x / micLayout.grid.x);
		int layoutH = (int) (Sh * micLayout.size.y / micLayout.grid.y);
		float needleRatioX = 0.31764707f;
		float needleRatioY = 0.14649682f;
		double needleShiftRatioX = 0.1855;
		double needleShiftRatioY = 0.155;
		// Each product is truncated before it is doubled, so the needle sizes are always even;
		// layoutW = 360 gives (int) 114.35 = 114, then 228.
		int needleW = (int) (layoutW*needleRatioX)*2;
		int needleH = (int) (layoutH*needleRatioY)*2;
		double needleFudgeX = needleShiftRatioX*layoutW;
		double needleFudgeY = needleShiftRatioY*layoutH;
		mNeedle = new MicNeedle(mUi.getContext(), needleW, needleH);
		mNeedle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The needle sits at the mic cell's pixel origin plus a shift proportional to the cell
		// size, truncated to whole pixels.
		mNeedle.setTranslationX((float) (mUi.getLayoutParams().width * micLayout.pos.x/micLayout.grid.x + (int) needleFudgeX));
		mNeedle.setTranslationY((float) (mUi.getLayoutParams().height * micLayout.pos.y/micLayout.grid.y + (int) needleFudgeY));
		mNeedle.getLayoutParams().width = needleW;
		mNeedle.getLayoutParams().height = needleH;
		mUi.addView(mNeedle);	
		
		// new background view
		if (mStyle == StyleWave) {
			final double micBgScaling = 2;
			// With micBgScaling 2, the background is twice the mic cell and its origin moves back
			// by half the cell size, which keeps it centred; pos.x 1 and size.x 2 become pos.x 0
			// and size.x 4.
			UiLayout waveBgLayout = UiLayout.make(micLayout.pos.x - (micBgScaling-1)/2*micLayout.size.x,
					micLayout.pos.y - (micBgScaling-1)/2*micLayout.size.y,
					micLayout.size.x * micBgScaling,
					micLayout.size.y * micBgScaling,
					micLayout.grid.x,
					micLayout.grid.y, 1, 1, 1.0);
			mWaveUi = new Ui(mUi, waveBgLayout);
			ShapeDrawable d = new ShapeDrawable(new OvalShape());
			d.getPaint().setColor(Color.argb(0xa6, 170, 170, 170));
			
			d.getPaint().setAntiAlias(true);
			mWaveUi.setBackgroundDrawable(d);
			mWave1 = mWaveUi.CreateCircularWaveView(60, 1.4f, 0);
			mWave2 = mWaveUi.CreateCircularWaveView(60, 0.6f, 4);
			mWave3 = mWaveUi.CreateCircularWaveView(60, 0.8f, 8);
			// Stays hidden until a press; in wave style, animateMeterUp shows this background in
			// place of the meter and needle.
			mWaveUi.Hide();
		}

		/*
		 * "Sound Meter" interior icon
		 */
		mMicButtonView = new MicButtonView(mUi, micLayout);
		mMicButtonView.setOnTouchListener(this);
		mUi.AddView(mMicButtonView, micLayout);
		disableMicrophone();
		
		mMeter.setVisibility(View.INVISIBLE);
		mNeedle.setVisibility(View.INVISIBLE);
		
		// XX: We are updating several times per second for real time sound meter.
		// At some point we should try to hook into the existing Thread rather than
		// setting up and individual timer.
		mUpdateTimer = new Timer();
		int timerDelay = 33; // ms
		// run executes on the Timer's background thread, and Android views may be changed only on
		// the UI thread, so each tick posts its work to the current activity.
		class MicUpdateTimerTask extends TimerTask {
			public void run() {
				AppController app = (AppController) AppController.getContext();
				Activity a = app.getCurrentActivity();
				// Between activities there is none to post to; the next tick tries again.
				if (a == null) return;
				a.runOnUiThread(new Runnable() {					
					public void run() {
						// mUi is cleared by Dismiss(); a tick posted before it may still run
						if (mUi != null && mUi.getVisibility() == View.VISIBLE) {
							AppController app = (AppController) AppController.getContext();
							if (app.nativeConversationCanProcessUserInput()) {
								enableMicrophone();
							} else {
								disableMicrophone();
							}
						}
					}
				});
			}
		}
		// The first tick comes after 33 ms and then every 33 ms, about 30 per second, until
		// Dismiss cancels the timer.
		mUpdateTimer.schedule(new MicUpdateTimerTask(), timerDelay, timerDelay);
	}
	
	/**
	 * Acts only from DISABLED, so the timer ticks never knock a pressed ACTIVE button back to
	 * ENABLED while the user holds it.
	 */
	public void enableMicrophone() {
		if (mMicButtonView.getMicState() == MicButtonView.MicState.DISABLED) {
			mMicButtonView.enable();
		}
	}
	
	/**
	 * Acts from ENABLED or ACTIVE. If input stops being accepted mid-press, the meter is hidden
	 * and the view is disabled. The later release still calls nativeStopListening, because
	 * mCancelTouchUp was never set.
	 */
	public void disableMicrophone() {
		if (mMicButtonView.getMicState() != MicButtonView.MicState.DISABLED) {
			animateMeterDown();
			mMicButtonView.disable();
		}
	}

	/**
	 * Always returns true so the event is consumed; returning true for ACTION_DOWN is what lets
	 * this listener receive the later ACTION_UP or ACTION_CANCEL.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		AppController app = AppController.GetAppController();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (isInPreviewMode()) { //create account activity
				app.nativeBrokenMicPressed();
			} else {
				if (mMicButtonView.getMicState() != MicButtonView.MicState.ENABLED) {
					// Remembers that this press never started listening, so the matching ACTION_UP
					// or ACTION_CANCEL skips nativeStopListening.
					mCancelTouchUp = true;
				} else {
					mMicButtonView.touchDown();
					app.nativeStartListening();
					animateMeterUp();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// In preview mode a release does nothing: no animation and no stop call, matching a
			// press that only reported nativeBrokenMicPressed.
			if (isInPreviewMode()) return true; //create account activity
			
			animateMeterDown();
			
			if (mCancelTouchUp) {
				mCancelTouchUp = false;
			} else {
				app.nativeStopListening();
				mMicButtonView.touchUp();				
			}
		}
		return true;
	}
	
	/**
	 * In wave style only the wave background is animated; otherwise the meter and needle are
	 * animated together. Each view starts transparent at scale 0.55 and grows to 1.1 over 300 ms
	 * with an overshoot.
	 */
	private void animateMeterUp() {		
		View[] vs = {mMeter, mNeedle};
		if (mWaveUi != null) {
			View[] newVs = {mWaveUi};
			vs = newVs;
		}
		int l = vs.length;
		for (int i = 0; i < l; ++i) {
			final View v = vs[i];
			v.setVisibility(View.VISIBLE);
			v.setScaleX(kScaleStart);
			v.setScaleY(kScaleStart);
			v.setAlpha(0);
			AnimatorListenerAdapter l2 = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					v.setVisibility(View.VISIBLE);
				}	
			};
			v.animate().alpha(1).scaleX(kScaleEnd).scaleY(kScaleEnd).setDuration(300).setInterpolator(new AnticipateOvershootInterpolator()).setListener(l2);
		}
		mMeterUp = true;
	}
	
	private void animateMeterDown() {
		// Without this guard, a disable while the meter is already hidden would snap the hidden
		// views to full opacity and then fade them out again.
		if (mMeterUp) {
			View[] vs = {mMeter, mNeedle};
			if (mWaveUi != null) {
				View[] newVs = {mWaveUi};
				vs = newVs;
			}
			int l = vs.length;
			for (int i = 0; i < l; ++i) {
				final View v = vs[i];
				v.setScaleX(kScaleEnd);
				v.setScaleY(kScaleEnd);
				v.setAlpha(1);
				AnimatorListenerAdapter l2 = new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						v.setVisibility(View.INVISIBLE);
					}	
				};
				// The view becomes INVISIBLE only when the 250 ms shrink ends, so the shrink stays
				// on screen.
				v.animate().alpha(0).scaleX(kScaleStart).scaleY(kScaleStart).setDuration(250).setInterpolator(new AnticipateOvershootInterpolator()).setListener(l2);
			}
			mMeterUp = false;
		}
	}

	/**
	 * mUi is null afterwards, so Show and Hide must not follow Dismiss. The update timer stops.
	 */
	public void Dismiss() {
		mUpdateTimer.cancel();
		mUi.Dismiss();
		mUi = null;
	}

	public void Show() {
		mUi.Show();
	}

	public void Hide() {	
		mUi.Hide();
	}
	
	/**
	 * The native energy level is doubled, then the waves get 0.2 + p, 0.1 + p/2 and p/4 as their
	 * second argument, so a level of 0.3 gives 0.8, 0.4 and 0.15. The shared angular offset
	 * advances by 5 on each call.
	 */
	public void update() {
		mNeedle.update();
		if (mWaveUi != null) {
			AppController app = (AppController) AppController.getContext();
			float p = app.nativeGetCurrentMicEnergyLevel();
			p *= 2;
			mWave1.Update(40, 0.2f+p, mWaveAngularOffset);
			mWave2.Update(40, 0.1f+p/2, mWaveAngularOffset+4);
			mWave3.Update(40, 0+p/4, mWaveAngularOffset+8);
			mWaveAngularOffset += 5;
		}
	}
}
