/*
 * Displays text in a child Ui whose font colour and name come from the widget's "color" and "font"
 * params. The text view is created only after those params are applied, and SetText sizes the text
 * from the widget frame's height.
 */
package com.dorberia.library;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import java.util.Map;

public class ActivityLabelView extends ActivityView {
	TextView mTextView;
	Ui mUi;
	String mText;

	public ActivityLabelView(Context context, ActivityWidget widgetDescription, ActivityView parentView, Ui ui) {
		super(context, widgetDescription, parentView, ui);

		mUi = new Ui(ui);
		ui.removeView(mUi);
		for (Map.Entry<String, String>entry: mDescription.params.entrySet()) {
			String key   = entry.getKey();
			String value = entry.getValue();
			if (key.equals("color"))
				mUi.font.color = Color.parseColor(value);
			else if (key.equals("font"))
				mUi.font.name = value + ".ttf";
		}
		mTextView = mUi.CreateTextView(UiLayout.make());
		mView = mUi;
		LayoutView();
		// The label starts empty but already sized to the frame.
		SetText("");
	}

	@Override
	protected void PrintDescription() {
		// TODO if there are children, print them tabbed
		Ui.Log("Asset of type " + mDescription.type);
	}

	void SetText(String text) {
		// Takes 90% of the frame height in pixels and divides by density, so a 100 px frame at
		// density 2.0 gives 45.
		float fontSize = mFrame.size.height * 0.9f / mContext.getResources().getDisplayMetrics().density;
		mUi.UpdateTextView(mTextView, text, (int) fontSize);
	}
}
