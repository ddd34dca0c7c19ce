/*
 * Reformats server date strings by trying each server pattern in order with strict parsing and
 * formatting the first match with the caller's pattern.
 */
package com.mitatix.utils.tools;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式转换
 */
public class DateTool {
	// 服务器的日期格式
	private static final String[] SERVER_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	/**
	 * 把服务器日期转成pattern格式，空串返回空串，无法解析时原样返回
	 */
	public static String dateTimeFormat(String date, String pattern) {
		if (TextUtils.isEmpty(date)) {
			return "";
		}
		// The order matters: parse(String) ignores trailing text, so "yyyy-MM-dd" would accept
		// "2016-05-01 08:30:00" and drop the time. Trying the date-time pattern first keeps the
		// time.
		for (String p : SERVER_PATTERNS) {
			SimpleDateFormat sdf = new SimpleDateFormat(p, Locale.CHINA);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			sdf.setLenient(false);
			try {
				Date d = sdf.parse(date.trim());
				return new SimpleDateFormat(pattern, Locale.CHINA).format(d);
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		return date;
	}
}
