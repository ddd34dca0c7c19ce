/*
 * Reads device and app identity through system services and turns every missing value into an
 * empty string, so callers never get null. getVersionName also logs the failure when the package
 * lookup throws.
 */
package com.mitatix.utils.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 设备信息
 */
public class DeviceUtils {
	private static final String TAG = DeviceUtils.class.getSimpleName();

	/**
	 * WIFI的MAC地址，取不到时为空串
	 */
	public static String getLocalMacAddress(Context ctx) {
		// The service comes from the application context, so the manager is not tied to an
		// activity's lifetime.
		WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// A null at any step (no service, no connection info, no address) ends up as "".
		String mac = info == null ? null : info.getMacAddress();
		return mac == null ? "" : mac;
	}

	/**
	 * 当前版本名称
	 */
	public static String getVersionName(Context ctx) {
		try {
			String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			MyLog.e(TAG, "getVersionName: " + e);
			return "";
		}
	}
}
