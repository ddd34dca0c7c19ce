/*
 * Stand-in for the device-fingerprint SDK: onEvent() gives the "blackbox", here a SHA-256 over the
 * device's android.os.Build fields (Base64), so one device always gives the same blackbox.
 */
package cn.fraudmetrix.android;

import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

public class FMAgent {

	public static String onEvent() {
		String device = Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.DEVICE + "|"
				+ Build.PRODUCT + "|" + Build.HARDWARE + "|" + Build.FINGERPRINT + "|" + Build.VERSION.SDK_INT;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
