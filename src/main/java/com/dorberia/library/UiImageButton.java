package com.dorberia.library;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.MotionEvent;
import android.widget.ImageView;

public class UiImageButton
		extends ImageView
{
	public UiImageButton(Context context)
	{
		super(context);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			{
				// Multiplies each color channel by 0x88/0xFF, about 0.53, darkening the image
				// while held; release or cancel clears it.
				setColorFilter(new LightingColorFilter(0xFF888888, 0));
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				clearColorFilter();
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
