/*
 * Subclasses the library's AppController to add this app's entries to the app info map and to
 * start network monitoring when the application is created. The constructor fills the map itself
 * with a null start activity, before onCreate runs.
 */
package com.dorberia.hellobarbie;

import android.app.Activity;

import com.dorberia.library.AppController;

import java.util.HashMap;
import java.util.Map;

public class HelloBarbieAppController extends AppController {
	@Override
	protected void InitializeAppInfoDict(Map<String, String> appInfoDict, Activity startActivity) {
		// Base entries go in first, so any of the keys below that the base also sets ends up with
		// this class's value.
		super.InitializeAppInfoDict(appInfoDict, startActivity);

		appInfoDict.put("hockey_app_id", "YOUR_HOCKEY_APP_ID");
		appInfoDict.put("dorberia_ssl_client_certificate", "dorberia_barbie_app_identity.p12");
		appInfoDict.put("dorberia_ssl_cl_cert_alg", "cl_cert_alg_sha1");
		appInfoDict.put("dorberia_ssl_cl_cert_input", "YOUR_CLIENT_CERT_SECRET");
	}
	
	public HelloBarbieAppController() {
		// The map must exist before InitializeAppInfoDict writes into it.
		mAppInfoDict = new HashMap<String, String>();
		InitializeAppInfoDict(mAppInfoDict, null);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        initializeNetworkMonitor();
    }
}
