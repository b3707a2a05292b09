package com.dorberia.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Has the DorbeRiaActivity that registered it re-check its low-volume overlay on each volume
 * change.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppController app = AppController.GetAppController();
		DorbeRiaActivity activity = app == null ? null : app.GetDorbeRiaActivity();
		if (activity != null && activity.mLowVolumeErrorReceiver == this) {
			activity.UpdateVolumeErrorUi();
		}
	}
}
