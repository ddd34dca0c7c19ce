package com.mitatix.camera.utils;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.mitatix.camera.view.MaskSurfaceView;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 相机操作（单例）：打开、预览、拍照保存、释放
 */
public class CameraHelper {
	private static final String TAG = CameraHelper.class.getSimpleName();
	private static CameraHelper helper;

	private Camera camera;
	private MaskSurfaceView surfaceView;

	private CameraHelper() {
	}

	public static synchronized CameraHelper getInstance() {
		if (helper == null) {
			helper = new CameraHelper();
		}
		return helper;
	}

	public void setMaskSurfaceView(MaskSurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	/**
	 * 打开相机并预览到 holder 上；已打开时只重新挂上预览
	 */
	public void openCamera(Context ctx, SurfaceHolder holder, int format, int surfaceW, int surfaceH, int screenW, int screenH) {
		try {
			if (camera == null) {
				camera = Camera.open();
				Camera.Parameters params = camera.getParameters();
				params.setPictureFormat(ImageFormat.JPEG);
				// 预览尺寸盖住 SurfaceView，照片尺寸盖住遮罩（相机尺寸为横向）
				Camera.Size preview = getCoverSize(params.getSupportedPreviewSizes(), surfaceW, surfaceH);
				if (preview != null) {
					params.setPreviewSize(preview.width, preview.height);
				}
				int[] mask = surfaceView == null ? new int[] { screenW, screenH } : surfaceView.getMaskSize();
				Camera.Size picture = getCoverSize(params.getSupportedPictureSizes(), mask[0], mask[1]);
				if (picture != null) {
					params.setPictureSize(picture.width, picture.height);
				}
				camera.setParameters(params);
				// 竖屏时预览旋转 90 度
				camera.setDisplayOrientation(screenH > screenW ? 90 : 0);
			}
			camera.stopPreview();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			MyLog.e(TAG, "openCamera failed: " + e);
			releaseCamera();
		}
	}

	/**
	 * 面积最小且能盖住 w x h 的尺寸，没有则取最大的
	 */
	private Camera.Size getCoverSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		int longSide = Math.max(w, h);
		int shortSide = Math.min(w, h);
		Camera.Size cover = null;
		Camera.Size largest = sizes.get(0);
		for (Camera.Size size : sizes) {
			int area = size.width * size.height;
			if (area > largest.width * largest.height) {
				largest = size;
			}
			if (Math.max(size.width, size.height) >= longSide && Math.min(size.width, size.height) >= shortSide
					&& (cover == null || area < cover.width * cover.height)) {
				cover = size;
			}
		}
		return cover != null ? cover : largest;
	}

	/**
	 * 拍照：JPEG 数据存为 AndroidTools.FileDir 下的文件，回调是否成功与文件路径；拍完继续预览
	 */
	public void takePicture(final OnCaptureCallback callback) {
		if (camera == null) {
			callback.onCapture(false, "");
			return;
		}
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					String path = savePicture(data);
					if (camera != null) {
						camera.startPreview();
					}
					callback.onCapture(path != null, path == null ? "" : path);
				}
			});
		} catch (Exception e) {
			MyLog.e(TAG, "takePicture failed: " + e);
			callback.onCapture(false, "");
		}
	}

	private String savePicture(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		File file = new File(AndroidTools.FileDir, "IMG_" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			out.write(data);
			return file.getAbsolutePath();
		} catch (Exception e) {
			MyLog.e(TAG, "savePicture failed: " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 释放相机
	 */
	public void releaseCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				MyLog.e(TAG, "releaseCamera failed: " + e);
			}
			camera = null;
		}
	}
}
