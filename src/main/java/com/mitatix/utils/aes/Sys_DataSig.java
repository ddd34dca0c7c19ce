package com.mitatix.utils.aes;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存数据的加解密：AES/CBC，随机IV放在密文前，整体Base64
 */
public class Sys_DataSig {
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
	// 应用自己的密钥：固定种子的SHA-256取前16字节
	private static final String KEY_SEED = "com.mitatix.utils.aes.Sys_DataSig";

	/**
	 * 加密，null或空串返回空串
	 */
	public static String enc(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(str.getBytes(UTF8));
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 解密，null、空串或不是本类加密的内容返回空串
	 */
	public static String unenc(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		try {
			byte[] in = Base64.decode(str, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
		} catch (Exception e) {
			return "";
		}
	}

	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
