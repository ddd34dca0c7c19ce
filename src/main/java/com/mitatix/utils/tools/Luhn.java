/*
 * Checks a card number with the Luhn checksum after stripping spaces and requiring 12 to 19
 * digits.
 */
package com.mitatix.utils.tools;

/**
 * 银行卡号Luhn校验
 */
public class Luhn {

	/**
	 * 去掉空格后为12到19位数字且校验位正确
	 */
	public static boolean isValid(String cardNo) {
		if (cardNo == null) {
			return false;
		}
		// Only spaces are removed, so a number containing dashes fails the regex.
		String s = cardNo.replace(" ", "");
		if (!s.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		// n counts from the rightmost digit, and every odd n is doubled. Example
		// "4111111111111111": seven doubled 1s give 14, eight plain 1s give 8, the leading 4
		// doubles to 8, and the total 30 passes.
		for (int i = s.length() - 1, n = 0; i >= 0; i--, n++) {
			int d = s.charAt(i) - '0';
			if (n % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}
}
