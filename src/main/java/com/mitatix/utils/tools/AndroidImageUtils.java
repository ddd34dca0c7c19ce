/*
 * Reads an image behind a content Uri into a down-scaled Bitmap, and writes a Bitmap as a PNG file
 * into AndroidTools.FileDir. Read errors surface as exceptions, while saving reports failure by
 * logging and returning false.
 */
package com.mitatix.utils.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片读取与保存
 */
public class AndroidImageUtils {
	private static final String TAG = AndroidImageUtils.class.getSimpleName();
	// 缩略图最长边
	private static final int THUMBNAIL_SIZE = 480;

	/**
	 * 按比例缩小读取图片，解码失败返回null
	 */
	public static Bitmap getThumbnail(Context ctx, Uri uri) throws FileNotFoundException, IOException {
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// The whole stream is copied into memory because the image is decoded twice, once for its
		// size and once for its pixels.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] data = out.toByteArray();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		int size = Math.max(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		// Doubles the sample size until the longer side fits in THUMBNAIL_SIZE. For a 4000 px
		// side: 2000, 1000, 500, then 250 at a sample size of 16. If the bounds decode fails, both
		// sizes are -1, the loop never runs, and the second decode returns null.
		while (size / opts.inSampleSize > THUMBNAIL_SIZE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	/**
	 * 保存为PNG到AndroidTools.FileDir下
	 */
	public static boolean saveBitmap2file(Bitmap bmp, String fileName) {
		if (bmp == null) {
			return false;
		}
		File dir = new File(AndroidTools.FileDir);
		if (!dir.exists() && !dir.mkdirs()) {
			MyLog.e(TAG, "mkdirs failed: " + dir);
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, fileName));
			// PNG is lossless, so the quality of 100 has no effect. An existing file with the same
			// name is overwritten.
			return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			MyLog.e(TAG, "save failed: " + e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					MyLog.e(TAG, "close failed: " + e);
				}
			}
		}
	}
}
