/*
 * Turns a widget description into a tappable image button. The constructor reads the response id
 * and image name from the widget's params, loads the image into an ImageView that becomes the
 * widget's view, then lays it out. Touches dim the image while it is pressed. A click sends the
 * response id and widget id to native code and records the press as a statistic.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class ActivityButtonView extends ActivityView implements View.OnClickListener, View.OnTouchListener {
	private String mResponseId;
	private String mImagePath = null;
	private ImageView mImageView = null;

	public ActivityButtonView(Context context, ActivityWidget widgetDescription, ActivityView parentView, Ui ui) {
		super(context, widgetDescription, parentView, ui);

		if (mDescription.params.containsKey("response_id")) {
			mResponseId = widgetDescription.params.get("response_id");
			// A leading "r_" is stripped, so "r_next" becomes "next".
			if (mResponseId.startsWith("r_"))
				mResponseId = mResponseId.substring(2);
		}
		if (mDescription.params.containsKey("image"))
			mImagePath =  widgetDescription.params.get("image");
		// Runs even without an "image" param; the path is then null and the file check in
		// LoadImage is skipped.
		LoadImage(mImagePath);
		LayoutView();
	}

	void LoadImage(String imageFilename) {
		// Without a parent Ui nothing is built and mView stays unset.
		if (mParentUi == null)
			return;

		mImagePath = imageFilename;
		// The first call builds the view and wires the listeners once; later calls reuse it and
		// dismiss the bitmap it held before loading another.
		if (mImageView == null) {
			mImageView = new ImageView(mContext);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageView.setOnTouchListener(this);
			mImageView.setClickable(true);
			mImageView.setOnClickListener(this);
			mView = mImageView;
		}
		else {
			BitmapDrawable bd = (BitmapDrawable) mImageView.getDrawable();
			if (bd != null)
				DismissBitmap(bd.getBitmap());
		}
		// The native lookup turns the asset name into a file path, which must exist on disk before
		// decoding.
		String imagePath = GetAppController().nativeFindAsset(mImagePath);
		if (mImagePath != null && !mImagePath.equals("")) {
			File imgFile = new File(imagePath);
			if (imgFile.exists()) {
				Bitmap bitmap = Ui.LoadBitmapFromFile(imagePath);
				if (bitmap != null) {
					mImageView.setImageBitmap(bitmap);
					RegisterBitmap(bitmap);
				}
			}
		}
	}

	@Override
	protected void PrintDescription() {
		if (mImagePath != null)
			Ui.Log("Asset of type " + mDescription.type + " with filename " + mImagePath);
		else
			Ui.Log("Asset of type " + mDescription.type);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView iView = (ImageView) mView;
		// On press each colour channel is scaled by 0x88/0xFF, so white (255) becomes 136; release
		// or cancel clears the filter.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			iView.setColorFilter(new LightingColorFilter(0xff888888, 0x00000000));
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			iView.setColorFilter(null);
		// Returning false leaves the event unconsumed, so the click listener still gets the tap.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Relies on the application object being an AppController.
		AppController app = (AppController) mContext.getApplicationContext();
		app.nativeFireResponse(mResponseId, mDescription.id);
		Statistic.nativeButtonWidgetPressed(mDescription.id);
	}
}
