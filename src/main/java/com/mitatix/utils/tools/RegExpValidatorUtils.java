/*
 * Regex checks for mobile numbers and money amounts. All of them go through verification, which
 * requires the whole string to match and treats null as no match. getRuleText separately spaces
 * out a mobile number for display.
 */
package com.mitatix.utils.tools;

import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegExpValidatorUtils {
	// 手机号：1开头11位
	private static final String MOBILE = "^1[3-9]\\d{9}$";
	// 金额：非负，最多两位小数
	private static final String PRICE = "^(0|[1-9]\\d*)(\\.\\d{1,2})?$";

	public static boolean IsMobile(String str) {
		return verification(MOBILE, str);
	}

	public static boolean IsPrice(String str) {
		return verification(PRICE, str);
	}

	/**
	 * 大于0且最多两位小数的金额
	 */
	public static boolean IsDecimal2(String str) {
		// The regex runs first, so parseDouble only ever sees strings like "12.5" and cannot
		// throw. The second check then rejects zero, so "0.00" fails and "0.01" passes.
		return verification(PRICE, str) && Double.parseDouble(str) > 0;
	}

	/**
	 * 是否含数字
	 */
	public static boolean hasDigit(String str) {
		// Pattern.matches must match the whole input, which is why .* surrounds the digit.
		return verification(".*\\d.*", str);
	}

	/**
	 * 整串匹配，null为false
	 */
	public static boolean verification(String regex, String str) {
		return str != null && Pattern.matches(regex, str);
	}

	/**
	 * 手机号按3 4 4分组，用空格隔开，如"138 1234 5678"
	 */
	public static String getRuleText(String mobile) {
		// Spaces are removed first, so grouped input is regrouped rather than spaced twice. For
		// example "13812345678" gives "138 1234 5678", "13812" gives "138 12", and three or fewer
		// characters come back unchanged. Nothing here checks digits or length.
		String s = mobile == null ? "" : mobile.replace(" ", "");
		if (s.length() > 7) {
			return s.substring(0, 3) + " " + s.substring(3, 7) + " " + s.substring(7);
		} else if (s.length() > 3) {
			return s.substring(0, 3) + " " + s.substring(3);
		}
		return s;
	}
}
