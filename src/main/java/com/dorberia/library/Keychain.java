/*
 * Locates data directories and identifies the device, always through the context held by
 * AppController. dataDirs returns the data directories of installed packages whose names start
 * with a prefix and whose first signing certificate has a SHA-1 fingerprint in an allowed list.
 * dataDir returns this app's private data directory, and deviceToken returns the Settings.Secure
 * ANDROID_ID.
 */
package com.dorberia.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

// This class enables application identification by comparing signing certificates
public class Keychain {
	/**
	 * Returns an empty array when nothing matches, and null when certificate parsing or the SHA1
	 * digest fails, because res is assigned only after the whole loop completes. Fingerprints are
	 * compared with equals, so each required entry must match the output of
	 * Utils.bytesToFingerprint exactly.
	 */
	String[] dataDirs(String commonPrefix, String[] requiredSignatures) {
		String res[] = null;
		try {
			ArrayList<String> dirs = new ArrayList<String>();
			PackageManager pm = AppController.getContext().getPackageManager();
			List<PackageInfo> pkgInfoList = pm.getInstalledPackages(PackageManager.GET_SIGNATURES | PackageManager.GET_META_DATA);
			for (PackageInfo pi: pkgInfoList) {
				if (pi.packageName.startsWith(commonPrefix)) {
					// Packages that report no signatures are skipped; for the rest, only the first
					// signature is fingerprinted.
					if ((pi.signatures == null) || (pi.signatures.length == 0)) continue;
					InputStream in = new ByteArrayInputStream(pi.signatures[0].toByteArray());
					CertificateFactory cf = CertificateFactory.getInstance("X509");
					X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
					
					MessageDigest md = MessageDigest.getInstance("SHA1");
					byte[] digest = md.digest(cert.getEncoded());
					String fingerprint = Utils.bytesToFingerprint(digest);					
					
					boolean moveOn = false;
					for (String rfp: requiredSignatures) {
						if (fingerprint.equals(rfp)) {
							moveOn = true;
							break;
						}
					}
					if (moveOn && (pi.applicationInfo != null)) {
						dirs.add(pi.applicationInfo.dataDir);
					}
				}
			}
			res = new String[dirs.size()];
			dirs.toArray(res);
		} catch (CertificateEncodingException e) {
			Log.OMG(e);
		} catch (CertificateException e) {
			Log.OMG(e);
		} catch (NoSuchAlgorithmException e) {
			Log.OMG(e);
		}
		return res;
	}
	
	/**
	 * getDir creates the directory if it is absent. If the canonical path cannot be resolved, the
	 * error is logged and an empty string is returned.
	 */
	String dataDir() {
		String res = "";
		try {
			res = AppController.getContext().getDir("data", Context.MODE_PRIVATE).getCanonicalPath();
		} catch (IOException e) {
			Log.OMG(e);
		}
		return res;
	}
	
	String deviceToken() {
		return Secure.getString(AppController.getContext().getContentResolver(),
                Secure.ANDROID_ID); 
	}
}
