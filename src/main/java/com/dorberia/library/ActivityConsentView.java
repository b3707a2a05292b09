package com.dorberia.library;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Hosts the consent screen from the current DorbeRiaActivity's main Ui as this widget's view.
 */
public class ActivityConsentView extends ActivityView {
	private ConsentViewController mConsentUI = null;

	public ActivityConsentView(Context context, ActivityWidget widgetDescription, ActivityView parentView, Ui ui) {
		super(context, widgetDescription, parentView, ui);
		AppController a = (AppController) context.getApplicationContext();
		Activity activity = a.getCurrentActivity();

		// The consent UI is built only when the current activity is a DorbeRiaActivity.
		if (activity != null && activity instanceof DorbeRiaActivity) {
			DorbeRiaActivity tta = (DorbeRiaActivity) activity;
			mConsentUI = new ConsentViewController(tta.GetMainUi());
			RelativeLayout parentLayout = (RelativeLayout) mConsentUI.getParent();
			// Detached from the layout it was created in, so it can be placed under this widget
			// instead.
			parentLayout.removeView(mConsentUI);
			mView = mConsentUI;
		}
		LayoutView(true);
	}

	@Override
	void DidShow() {
		if (mConsentUI != null)
			mConsentUI.BeginConsentLoop();
	}
}
