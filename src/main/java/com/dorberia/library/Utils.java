package com.dorberia.library;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

	// constants
	public static final String GOOGLE_PLAY_SERVICES_PKG_NAME = "com.google.android.gms";

	/**
	 * Each byte becomes two uppercase hex digits, colon-separated with none at the end: {0x0A,
	 * 0xFF} gives "0A:FF", 3n - 1 characters.
	 */
	public static String bytesToFingerprint(byte[] bytes) {
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 3 - 1];
		for ( int j = 0; j < bytes.length; j++ ) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 3] = hexArray[v >> 4];
			hexChars[j * 3 + 1] = hexArray[v & 0x0F];
			if (j + 1 != bytes.length)
				hexChars[j * 3 + 2] = ':';
		}
		return new String(hexChars);
	}

	/**
	 * Attempts to close the given object -- success or failure
	 * @param ioobj Stream to close, may be null
	 */
	private static void close( Object ioobj ) {
		try {
			if ( ioobj != null ) {
				if ( ioobj instanceof OutputStream ) {
					((OutputStream) ioobj).close();
				} else if ( ioobj instanceof InputStream ) {
					((InputStream) ioobj).close();
				}
            }
        } catch ( IOException e ) {
			// Failures are logged, never thrown; objects that are neither stream type are ignored.
			Log.OMG( e );
        }
	}

	public static void close( InputStream is ) {
		// The cast selects the private Object overload; without it the call resolves to this
		// method and recurses forever.
		close((Object) is);
	}

	public static void close( OutputStream is ) {
		close((Object) is);
	}
	
    /**
     * Generate a unique identifier using Java UUID
     * @return Unique id string
     */
	public static String generateUUID() {
		// A random UUID in the 36-character hyphenated form.
        return UUID.randomUUID().toString();
	}

    /**
     * Determines if the device is a pre-API-18 Samsung that is not a Nexus,
     * which is treated as having broken audio.
     * @return Device has broken audio
     */
    public static boolean DeviceHasBrokenAudio() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Locale.ENGLISH keeps the case conversion independent of the device language.
            return (Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals("SAMSUNG") &&
                    !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("NEXUS"));
        }
        return false;
    }

    /**
     * Converts given string to Title Case (Like This Is A Title)
     */
    public static String TitleCase(String s) {
        if (!TextUtils.isEmpty(s)) {
            // Starts true so the first letter is capitalized. Characters that are neither letters
            // nor whitespace leave the flag alone, so "1st x-ray" gives "1St X-ray".
            boolean wasWhitespace = true;
            String result = "";
            for (char c : s.toCharArray()) {
                if (wasWhitespace && Character.isLetter(c)) {
                    c = Character.toUpperCase(c);
                    wasWhitespace = false;
                } else if (!wasWhitespace && Character.isLetter(c)) {
                    c = Character.toLowerCase(c);
                } else if (Character.isWhitespace(c)) {
                    wasWhitespace = true;
                }
                result += c;
            }
            return result;
        }
        // Null and empty input come back unchanged.
        return s;
    }

    /**
     *
     * @return Device locale
     */
    public static String GetDeviceLocale() {
        return Locale.getDefault().toString();
    }


    /**
     * Get the device name: the title-cased manufacturer followed by the model.
     *
     * @return Device name
     */
    public static String GetDeviceName() {
        // The model is kept as reported; e.g. "samsung" and "SM-G900" give "Samsung SM-G900".
        return TitleCase(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    /**
     * @return Whether this is running on Amazon-branded hardware
     */
    public static boolean IsKindleHardware() {
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon");
    }

    /**
     *
     * @return Is using Amazon App Store for Android
     */
    public static boolean IsKindleAppStore() {
        PackageManager pkgManager = AppController.getContext().getPackageManager();
        String installer = pkgManager.getInstallerPackageName(AppController.getContext().getPackageName());
        // no installer recorded: guess from the hardware
        if (installer == null) {
            if (IsKindleHardware()) {
                installer = "com.amazon.venezia";
            } else {
                installer = "";
            }
        }
        // Any installer whose name starts with "com.amazon" counts.
        return installer.startsWith("com.amazon");
    }

    /**
     *
     * @return Is using Google Play App Store for Android
     */
    public static boolean IsGoogleAppStore() {
        PackageManager pkgManager = AppController.getContext().getPackageManager();
        String installer = pkgManager.getInstallerPackageName(AppController.getContext().getPackageName());
        // no installer recorded: guess from the hardware
        if (installer == null) {
            if (!IsKindleHardware()) {
                installer = "com.android.vending";
            } else {
                installer = "";
            }
        }
        // Only the exact Play Store package counts.
        return installer.equals("com.android.vending");
    }

    /**
     *
     * @return Google Play Service is on the device
     */
    public static boolean isGooglePlayServiceInstalled(){
        PackageManager pm = AppController.getContext().getPackageManager();
        boolean app_installed = false;
        try {
            // Throws NameNotFoundException when the package is absent; flags 0 requests no extra
            // detail.
            pm.getApplicationInfo( Utils.GOOGLE_PLAY_SERVICES_PKG_NAME, 0 );
            app_installed = true;
        }
        catch ( PackageManager.NameNotFoundException e ) {
            app_installed = false;
        }
        return app_installed;
    }

    public static void sendToGooglePlayStore(Context context, final String appPackageName) {
        try {
            // send to generic google play
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            // no store app to handle it: fall back to the browser
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" +
                              appPackageName)));
        }
    }

    /**
     * Sets the device audio streams to mute or unmute state
     * @param mute Mute or unmute
     */
    public static void MuteDeviceAudio(boolean mute) {
        AudioManager audioManager = AppController.GetAudioManager();
        if (audioManager == null) {
            Log.WTF("No (java) audio manager, cannot change mute status.");
        } else {
            // Every listed stream gets the same state; without an audio manager nothing changes
            // and the failure is only logged.
            int[] streams = { AudioManager.STREAM_NOTIFICATION,
                              AudioManager.STREAM_ALARM,
                              AudioManager.STREAM_MUSIC,
                              AudioManager.STREAM_RING,
                              AudioManager.STREAM_SYSTEM };
            for (int stream : streams) {
                audioManager.setStreamMute(stream, mute);
            }
        }
    }

    /**
     * @return UTC Offset in seconds
     */
    public static int GetUtcOffsetSeconds() {
        Date d = new Date();
        // The offset at the current instant, so daylight saving is included; e.g. UTC-5 gives
        // -18000.
        return TimeZone.getDefault().getOffset(d.getTime()) / 1000;
    }

    /**
     * Log (DEBUGGING) memory usage.
     *
     * @param msg Debugging message
     */
    public static void LogMemoryUsage(String msg) {
        try {
            Runtime r = Runtime.getRuntime();
            String t = String.format("MEMORY (%s)", msg);
            String m = String.format("Total: %d " +
                                    "- Free: %d " +
                                    "- Used: %d",
                                     (int)r.totalMemory(),
                                     (int)r.freeMemory(),
                                     (int)(r.totalMemory() - r.freeMemory()));
            // Logged at error level; any failure is printed and swallowed so the caller never sees
            // it.
            android.util.Log.e(t, m);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Converts a string "boolean" to an actual boolean. Allows "yes", "true",
     * and "1" to be True. Anything else (including null) is false.
     * @param s String boolean
     * @return Boolean equivalent
     */
    public static boolean StringToBoolean(String s) {
        // Comparison is case-sensitive: "True" or "YES" give false.
        return (null != s && (s.equals("yes") || s.equals("true") || s.equals("1")));
    }
}
