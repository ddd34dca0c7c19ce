/*
 * Debounces taps with one timestamp shared by the whole process. A call within 500 ms of the last
 * accepted call is reported as a double click and does not move the timestamp, so a burst of taps
 * is measured from its first tap.
 */
package com.mitatix.utils.tools;

import android.os.SystemClock;

/**
 * 防止连续点击
 */
public class ContinuationClickUtils {
	// 两次点击的最小间隔(毫秒)，间隔内（含同一时刻）的再次调用算连续点击
	private static final long INTERVAL = 500;
	/**
	 * Starting at -INTERVAL means the first call is accepted even while elapsedRealtime is still
	 * below 500.
	 */
	private static long lastClickTime = -INTERVAL;

	/**
	 * @return true 距上次有效点击不足INTERVAL；false 为有效点击并记下时间
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		long interval = time - lastClickTime;
		// A negative interval, where the clock reads earlier than lastClickTime, counts as a fresh
		// click instead of blocking taps indefinitely.
		if (interval >= 0 && interval < INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
}
