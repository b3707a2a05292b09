/*
 * Extends the Unity player activity so that, after the base activity's own onCreate, the
 * application context is handed to native code. The private helpers return directory paths, the
 * app name, the package name and version values as strings. Where a lookup throws, the helper logs
 * or ignores the error and returns an empty string.
 */
package com.dorberia.hellobarbie;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorberia.library.Log;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

public class OverrideUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getApplicationContext();
		// Called after super.onCreate, so the base activity's setup has finished when the native
		// side receives the context.
		nativeInitializeBarbie(context);
	}

	private String GetDataDir() {
		String filename = "";

		// getCanonicalPath can throw IOException; the error is logged and the method returns the
		// empty string.
		try {
			// getDir creates the directory if it does not exist.
			filename = getApplicationContext().getDir("data", Context.MODE_PRIVATE).getCanonicalPath();
			Log.OMG("DATA DIR: " + filename);
		} catch (IOException e) {
			Log.OMG(e);
		}

		return filename;
	}

	private String GetInstallDir() {
		String filename = "";

		try {
			// Same pattern as GetDataDir: the directory is created if needed, and a failed path
			// lookup yields "".
			filename = getApplicationContext().getDir("install", Context.MODE_PRIVATE).getCanonicalPath();
		} catch (IOException e) {
			Log.OMG(e);
		}

		return filename;
	}

	private String GetTempDir() {
		String filename = "";

		try {
			// The cache directory is one the system may clear when storage runs low.
			filename = getApplicationContext().getCacheDir().getCanonicalPath();
		} catch (IOException e) {
			Log.OMG(e);
		}

		return filename;
	}

	private void listAssetFiles(String path) {
		try {
			String [] list;
			// AssetManager.list returns the entries of a folder and an empty array for a plain
			// file, which is how the two cases below are told apart.
			list = getApplicationContext().getAssets().list(path);
			if (list.length > 0) {
				// This is a folder
				for (String file : list) {
					// Recurses with the child's full path, so a folder "a" holding "b.png" logs
					// "a/b.png".
					listAssetFiles(path + "/" + file);
				}
			} else {
				// This is a file
				Log.OMG("************************** LIST ASSETS FOUND FILES: " + path);
			}
			// An IOException from list is swallowed, so only that branch of the walk stops.
			return;
		} catch (IOException e) {
		}
	}

	private String GetAppName() {
		// Resolves the label through its string resource id from the application info.
		return getApplicationContext().getString(getApplicationContext().getApplicationInfo().labelRes);
	}

	private String GetPackageName() {
		return getApplicationContext().getPackageName();
	}
	

	private String GetAppVersion() {
		PackageManager manager = getApplicationContext().getPackageManager();
		String packageName = getApplicationContext().getPackageName();
		String version = "";
		
		try {
		    // Flags 0 asks for no extra package details; if the package is not found, version
		    // stays "".
		    PackageInfo info = manager.getPackageInfo(packageName, 0);
		    version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	public String GetBuildVersion() {
		PackageManager manager = getApplicationContext().getPackageManager();
		String packageName = getApplicationContext().getPackageName();
		String version = "";
		
		try {
		    PackageInfo info = manager.getPackageInfo(packageName, 0);
		    // versionCode is an int, turned into its decimal text, so 42 becomes "42".
		    version = String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}

	/**
	 * Implemented in native code.
	 */
	private native void nativeInitializeBarbie(Context context);

}
