/*
 * Signs request parameters: createLinkString joins every key and value in case-insensitive key
 * order, and createMD5Sign hashes that string as UTF-8 into 32 lowercase hex characters.
 */
package com.mitatix.utils.net;

import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

/**
 * @Title: RequestParamSign.java
 * @Description: 用于计算传参md5签名
 */

public class RequestParamSign {
	private static final String TAG = RequestParamSign.class.getSimpleName();

	/**
	 * 
	 * @return 参数的md5签名，拼接字符串为空时返回空字符串，出错时返回null
	 */
	public static String createMD5Sign(Map<String, String> params) {
		// Kept null so either catch branch returns null.
		String result = null;
		// 把参数拼接成字符串
		String linkString = createLinkString(params);
		
		if (Tools.convertObject(linkString).equals("")) {
			return "";
		}
		MyLog.e(TAG, "linkString=" + linkString);

		StringBuffer buf = new StringBuffer("");
		try {
			// 字符串转md5
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(linkString.getBytes("UTF-8"));
			byte[] b = md.digest();
			int j;
			for (int offset = 0; offset < b.length; offset++) {
				int i;
				// Bytes are signed, so negatives are shifted into 0..255 and small values padded
				// to two digits: -1 becomes 255 and prints ff, 10 prints 0a.
				j = b[offset];
				if (j < 0) {
					i = 256 + j;
				} else {
					i = j;
				}
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		result = buf.toString();
		return result;
	}

	// 字符串拼接
	public static String createLinkString(Map<String, String> params) {
		// 参数的key数组
		String[] keyStrings = new String[params.size()];
		int i = 0;
		for (Map.Entry<String, String> m : params.entrySet()) {
			keyStrings[i] = m.getKey();
			i++;
		}

		// Arrays.sort on objects is stable, so keys equal ignoring case keep their map iteration
		// order.
		Arrays.sort(keyStrings, String.CASE_INSENSITIVE_ORDER);// 排序

		StringBuilder urlString = new StringBuilder();
		for (int j = 0; j < keyStrings.length; j++) {
			// Pairs join with no separators, so {b=2, A=1} gives A1b2.
			urlString.append(keyStrings[j] + params.get(keyStrings[j]));
		}
		return urlString.toString();
	}
}
