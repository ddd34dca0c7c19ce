/*
 * Static helpers over Android system services: they hide the soft keyboard, check connectivity and
 * external storage, and open the dialer or the SMS editor. call and sendSms each build an intent
 * and hand it to start. start catches ActivityNotFoundException, so on a device with no matching
 * app the failure is only logged through MyLog and the app does not crash. FileDir is computed
 * once, when the class loads, from the external storage root, and nothing here creates that
 * directory.
 */
package com.mitatix.utils.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

/**
 * 系统相关工具
 */
public class AndroidTools {
	private static final String TAG = AndroidTools.class.getSimpleName();

	/**
	 * 图片保存目录（外部存储下的应用目录，保存时按需创建）
	 */
	public static final String FileDir = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "dFinance" + File.separator + "images";

	/**
	 * 隐藏软键盘
	 */
	public static void keyBoxGone(Context ctx, View v) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null manager or a null view makes this a no-op; the view is used only for its window
		// token.
		if (imm != null && v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkConnected(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and having no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 存储卡是否可用
	 */
	public static boolean sdCardIsExsit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 打开拨号界面
	 */
	public static void call(Context ctx, String phone) {
		// ACTION_DIAL only fills in the dialer, and the user still places the call.
		start(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
	}

	/**
	 * 打开短信编辑界面
	 */
	public static void sendSms(Context ctx, String phone, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
		intent.putExtra("sms_body", body);
		start(ctx, intent);
	}

	private static void start(Context ctx, Intent intent) {
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// The failure is swallowed, so callers get no sign that nothing opened.
			MyLog.e(TAG, "no activity for " + intent);
		}
	}
}
