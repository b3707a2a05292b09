/*
 * Shows a widget's image as a bitmap fitted into its own child Ui. The constructor creates that
 * Ui, detaches it from the parent to act as the widget's view, lays it out, then loads the image
 * named by the "image" param. A new load replaces the previous ImageView, and the image is made
 * visible when the widget is shown.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.Map;

public class ActivityImageView extends ActivityView {
	private String mImagePath = null;
	private ImageView mImageView = null;

	public ActivityImageView(Context context, ActivityWidget widgetDescription, ActivityView parentView, Ui ui) {
		super(context, widgetDescription, parentView, ui);
		if (mParentUi == null)
			return;

		mUi = new Ui(mParentUi);
		// The child Ui is removed from the parent Ui because it serves as this widget's view.
		mParentUi.removeView(mUi);
		mView = mUi;
		LayoutView();

		for (Map.Entry<String, String>entry: mDescription.params.entrySet()) {
			String key   = entry.getKey();
			String value = entry.getValue();
			// Only the "image" key is used; other params are ignored.
			if (key.equals("image"))
				LoadImage(value);
		}
	}

	@Override
	protected void PrintDescription() {
		if (mImagePath != null)
			Ui.Log("Asset of type " + mDescription.type + " with filename " + mImagePath);
		else
			Ui.Log("Asset of type " + mDescription.type);
	}

	void LoadImage(String imageFilename) {
		if (mParentUi == null)
			return;

		mImagePath = imageFilename;
		// The old image is dismissed before the new file is checked, so a missing file leaves the
		// widget with no image.
		if (mImageView != null) {
			DismissImageView(mImageView);
			mImageView = null;
		}

		String imagePath = GetAppController().nativeFindAsset(imageFilename);
		File imgFile = new File(imagePath);
		if (imgFile.exists()) {
			Bitmap bitmap = Ui.LoadBitmapFromFile(imagePath);
			if (bitmap != null) {
				mImageView = AddFittedBitmap(bitmap);
				RegisterBitmap(bitmap);
			}
		}
	}

	@Override
	void DidShow() {
		super.DidShow();
		// The image is shown only if loading produced an ImageView.
		if (mParentUi != null && mImageView != null)
			mImageView.setVisibility(View.VISIBLE);
	}
}
