/*
 * Lenient number conversions for server and form values. convertStringToDouble drops commas and
 * surrounding spaces and maps anything that fails to parse, NaN or infinity to 0. The int and
 * money helpers build on it, so none of them throws.
 */
package com.mitatix.utils.tools;

import java.util.Locale;

/**
 * 数值转换与金额格式化，转换失败时返回0，不抛异常
 */
public class Tools {

	/**
	 * 字符串转double，null、空串、非数字为0，忽略千分位逗号和空格
	 */
	public static double convertStringToDouble(String str) {
		if (str == null) {
			return 0;
		}
		try {
			double d = Double.parseDouble(str.replace(",", "").trim());
			// parseDouble accepts the texts "NaN" and "Infinity", and an overflow such as "1e999"
			// becomes infinity; all of these return 0.
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 字符串转int，带小数的取整数部分
	 */
	public static int convertStringToInt(String str) {
		if (str == null) {
			return 0;
		}
		try {
			return Integer.parseInt(str.replace(",", "").trim());
		} catch (NumberFormatException e) {
			// Fallback for text such as "12.9" or "1,234.5", which is parsed as a double and
			// truncated toward zero to 12 or 1234. An int overflow such as "3000000000" goes
			// through double, and the cast clamps it to Integer.MAX_VALUE.
			return convertDoubleToInt(convertStringToDouble(str));
		}
	}

	/**
	 * 金额保留两位小数，不加千分位（结果可再次转换），空串为0.00
	 */
	public static String formatMoney(String money) {
		// Locale.US keeps the decimal separator a dot whatever the device locale, so the result
		// parses back; for example "1,234.5" becomes "1234.50".
		return String.format(Locale.US, "%.2f", convertStringToDouble(money));
	}

	public static int convertDoubleToInt(double d) {
		return (int) d;
	}

	/**
	 * 对象转字符串，null为空串
	 */
	public static String convertObject(Object obj) {
		return obj == null ? "" : obj.toString();
	}
}
