package com.mitatix.utils.diy.lockpattern;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * 手势密码的保存与校验：只在应用私有配置中保存手势的 SHA-1 摘要
 */
public class LockPatternUtils {
	private static final String PREFS_NAME = "lock_pattern";
	private static final String KEY_PATTERN = "pattern_hash";

	private SharedPreferences mPrefs;

	public LockPatternUtils(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 清除已保存的手势密码
	 */
	public void clearLock() {
		mPrefs.edit().remove(KEY_PATTERN).commit();
	}

	/**
	 * 保存手势密码
	 */
	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		if (pattern == null || pattern.isEmpty()) {
			clearLock();
			return;
		}
		mPrefs.edit().putString(KEY_PATTERN, patternToHash(pattern)).commit();
	}

	/**
	 * 校验手势密码，未保存过时返回 false
	 */
	public boolean checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = mPrefs.getString(KEY_PATTERN, null);
		return saved != null && pattern != null && !pattern.isEmpty()
				&& saved.equals(patternToHash(pattern));
	}

	// 每格记为 行*3+列 的一个字节，再取 SHA-1 的十六进制
	private static String patternToHash(List<LockPatternView.Cell> pattern) {
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < bytes.length; i++) {
			LockPatternView.Cell cell = pattern.get(i);
			bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
