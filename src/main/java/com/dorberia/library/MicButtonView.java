/*
 * A ViewGroup that stacks three full-size icon images and animates them through three states. In
 * DISABLED the X shows. ENABLED fades in the lit bubble and microphone, plays a pop sound and
 * starts an endless breathing scale. ACTIVE stops the breathing, scales the view up slightly and
 * darkens the icon. enable and disable switch state directly, while touchDown moves only ENABLED
 * to ACTIVE and touchUp moves only ACTIVE to DISABLED.
 */
package com.dorberia.library;

import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class MicButtonView extends ViewGroup {
	
	public enum MicState {
		DISABLED,
		ENABLED,
		ACTIVE
	}
	
	private ImageView mMicX;
	private ImageView mMicBubbleLit;
	private ImageView mMicMicrophone;
	private MicState mMicState;
	
	private final float kBreatheFreq = 0.4375f;
	/**
	 * A full breathe cycle lasts about 2.29 s, and each half lasts (int)(2.2857 / 2 * 1000) = 1142
	 * ms.
	 */
	private final float kBreathePeriod = 1.0f/kBreatheFreq; // seconds    
	private final float kBreatheScale = 1.1f;
	private final int kFadeDuration = 380; // milliseconds
	
	public MicButtonView(Ui ui, UiLayout layout) {
		super(ui.getContext());
		
		mMicState = MicState.DISABLED;
		mMicX = LoadImage("mic-x.png");
		mMicBubbleLit = LoadImage("mic-bubble-lit.png");
		mMicMicrophone = LoadImage("mic-microphone.png");
		
		// Only the X is visible at first, matching the initial DISABLED state.
		mMicBubbleLit.setAlpha(0.0f);
		mMicMicrophone.setAlpha(0.0f);
		
		AppController app = AppController.GetAppController();
		app.nativeSubscribe(this, "ASR");
	}
	
	/**
	 * Children are drawn in the order they are added, so the microphone image lies over the bubble
	 * and the X. A missing asset is logged but still yields an empty ImageView, so the group
	 * always keeps three children.
	 */
	private ImageView LoadImage(String filename) {
		ImageView iv = new ImageView(getContext());
		InputStream is = null;
		try {
			is = getContext().getAssets().open(filename);
			iv.setImageBitmap(BitmapFactory.decodeStream(is));
		} catch (IOException e) {
			Log.OMG("Could not find "+filename);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Log.OMG("Could not close "+filename);
				}
			}
		}
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(iv);
		return iv;
	}
	
	private ScaleAnimation uniformScale(float s0, float s1) {
		// Pivots on the view's centre; before the first layout the size is 0, so the pivot falls
		// at the top-left corner.
		float px = this.getWidth()/2.0f;
		float py = this.getHeight()/2.0f;
		return new ScaleAnimation(s0, s1, s0, s1, ScaleAnimation.ABSOLUTE, px, ScaleAnimation.ABSOLUTE, py);
	}
	
	private void setMicState(MicState s) {	
		MicState oldState = mMicState;
		LightingColorFilter c = null;
		
		// Setting the current state again does nothing, so repeated enable or disable calls
		// restart no animations.
		if (oldState != s) {
			switch (s) {
			case DISABLED:
				clearAnimation();
				if (oldState == MicState.ENABLED || oldState == MicState.ACTIVE) {
					// Relax from the tense-up of ACTIVE
					animate().scaleX(1).scaleY(1).setDuration(kFadeDuration);
					float a = 1.0f;
					View[] vs = {mMicBubbleLit, mMicMicrophone};
					for (View v : vs) {
						v.setAlpha(a);
						v.animate().alpha(0).setDuration(kFadeDuration);
					}
					mMicX.setAlpha(1 - a);
					mMicX.animate().alpha(a).setDuration(kFadeDuration);
				}
				break;
			case ENABLED:
				clearAnimation();
				int scaleDuration = (int)(kBreathePeriod/2*1000); // milliseconds
				if (oldState == MicState.DISABLED) {
					// Fade in icon
					float a = 0.0f;
					View[] vs = {mMicBubbleLit, mMicMicrophone};
					for (View v : vs) {
						v.setAlpha(a);
						v.animate().alpha(1).setDuration(kFadeDuration);
					}
					mMicX.setAlpha(1 - a);
					mMicX.animate().alpha(a).setDuration(kFadeDuration);
					
					String abs_path = AppController.getInstallDir(getContext())+"/mic-pop.wav";
					AppController app = AppController.GetAppController();
					app.nativePlaySFX(abs_path, 1, 0.0f, false);
				} else if (oldState == MicState.ACTIVE) {
					// Relax
					setScaleX(kBreatheScale);
					setScaleY(kBreatheScale);
					animate().scaleX(1).scaleY(1).setDuration(scaleDuration);
				}
				// breathe: scale up and down endlessly
				ScaleAnimation breathe = uniformScale(1, kBreatheScale);
				breathe.setDuration(scaleDuration);
				breathe.setFillAfter(true);
				breathe.setFillEnabled(true);
				breathe.setRepeatCount(Animation.INFINITE);
				breathe.setRepeatMode(Animation.REVERSE);
				startAnimation(breathe);
				break;
			case ACTIVE:
				// Multiplies each colour channel by 0x88/0xFF, about 0.53, to darken the bubble
				// and microphone while pressed. c stays null for every other state, which removes
				// the filter.
				c = new LightingColorFilter(0xff888888, 0);
				if (oldState == MicState.ENABLED) {
					// Tense up
					clearAnimation();
					setScaleX(1.0f);
					setScaleY(1.0f);
					animate().cancel();
					animate().scaleX(kBreatheScale).scaleY(kBreatheScale).setDuration(100);
				}
				break;
			default:
				break;
			}
			mMicBubbleLit.setColorFilter(c);
			mMicMicrophone.setColorFilter(c);
			
			mMicState = s;
		}
	}
	
	public void enable() {
		setMicState(MicState.ENABLED);
	}
	
	public void disable() {
		setMicState(MicState.DISABLED);
	}
	
	public void touchDown() {
		if (mMicState == MicState.ENABLED) {
			setMicState(MicState.ACTIVE);
		}
	}
	
	public void touchUp() {
		if (mMicState == MicState.ACTIVE) {
			setMicState(MicState.DISABLED);
		}
	}
	
	public MicState getMicState() {
		return mMicState;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child gets the full bounds, so the three images overlap exactly and FIT_CENTER
		// scales each one into the same box.
		for (int i = 0; i < getChildCount(); ++i) {					
			View v = getChildAt(i);
			v.layout(0, 0, r - l, b - t);
		}
	}
}
