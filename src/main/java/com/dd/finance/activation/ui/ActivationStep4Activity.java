/*
 * Face check step: a TextureView shows the front camera preview, and the start button takes one
 * still picture for LivenessDetector to check. On a pass, the JPEG bytes are written to a file in
 * the app's private files directory and uploaded. A non-negative server result moves on to step
 * five. The camera opens in onResume and is released in onPause, and the preview starts only once
 * both the camera and the surface texture exist, whichever arrives second.
 */
package com.dd.finance.activation.ui;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import liveness.LivenessDetector;

import org.json.JSONObject;

/**
 * 激活第四步：人脸检测。前置摄像头拍一张照片做活体检测，通过后上传人脸照片，进入第五步
 */
public class ActivationStep4Activity extends BaseActivity implements TextureView.SurfaceTextureListener {
	private static final String TAG = ActivationStep4Activity.class.getSimpleName();

	Button backBtn, startBtn;
	TextureView textureView;
	TextView tipsTv;
	/**
	 * Null before onResume, after onPause, or after a failed open; startDetect checks it.
	 */
	Camera camera;
	SurfaceTexture surfaceTexture;
	RequestImageNet imgNet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activation_step4);
		super.onCreate(savedInstanceState);
		imgNet = new RequestImageNet(this);

		backBtn = (Button) findViewById(R.id.backBtn);
		textureView = (TextureView) findViewById(R.id.main_textureview);
		tipsTv = (TextView) findViewById(R.id.main_tips_bottom);
		startBtn = (Button) findViewById(R.id.main_bottom_start);

		textureView.setSurfaceTextureListener(this);
		backBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.main_bottom_start) {
				startDetect();
			}
		}
	}

	private void openCamera() {
		try {
			// Stays 0 when no front camera is found; when there is more than one front camera, the
			// last index wins.
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
				}
			}
			camera = Camera.open(cameraId);
			startPreview();
		} catch (Exception e) {
			MyLog.e(TAG, "openCamera: " + e);
			// Leaving camera null makes startDetect show the permission hint instead of taking a
			// picture.
			camera = null;
		}
	}

	private void startPreview() {
		// Called from both openCamera and onSurfaceTextureAvailable, so whichever of the two runs
		// last actually starts the preview.
		if (camera == null || surfaceTexture == null) {
			return;
		}
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.startPreview();
		} catch (Exception e) {
			MyLog.e(TAG, "startPreview: " + e);
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private void startDetect() {
		if (camera == null) {
			tipsTv.setText("无法打开摄像头，请检查相机权限");
			return;
		}
		tipsTv.setText("请正对屏幕，保持不动");
		// Stays disabled until the picture callback runs, so a second tap cannot call takePicture
		// while a capture is pending.
		startBtn.setEnabled(false);
		camera.takePicture(null, null, pictureCallback);
	}

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			startBtn.setEnabled(true);
			// The camera stops its preview after takePicture, so the preview is restarted here
			// before the result is checked.
			startPreview();
			if (!LivenessDetector.detect(data)) {
				tipsTv.setText("未检测到人脸，请重试");
				return;
			}
			tipsTv.setText("检测通过");
			uploadFace(data);
		}
	};

	private void uploadFace(byte[] data) {
		// A millisecond timestamp in the name gives each attempt its own file, for example
		// face_<millis>.jpg.
		File faceFile = new File(getFilesDir(), "face_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(faceFile);
			out.write(data);
			out.close();
		} catch (Exception e) {
			tipsTv.setText("保存照片失败，请重试");
			return;
		}
		Map<String, File> files = new HashMap<String, File>();
		files.put("FACE", faceFile);
		showLoadingDialog();
		imgNet.addPutUploadFileRequest(RequestNet.getServer() + "upload/activateFace", files, net.getDefaultBodyParam(), sUploadListener, eUploadListener, null);
	}

	Response.Listener<String> sUploadListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String response) {
			closeLoadingDialog();
			try {
				if (TextUtils.isEmpty(response)) {
					showToast("服务器未返回数据.");
					return;
				}
				MyLog.e(TAG, "response=" + response);
				JSONObject jo = new JSONObject(response);
				// A missing result is read as "-1", so it falls into the error branch below.
				int result = Tools.convertStringToInt(jo.isNull("result") ? "-1" : jo.getString("result"));
				String message = jo.isNull("message") ? "" : jo.getString("message");
				if (result < 0) {
					tipsTv.setText(message.equals("") ? "系统错误" : message);
				} else {
					startActivity(new Intent(ActivationStep4Activity.this, ActivationStep5Activity.class));
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Response.ErrorListener eUploadListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			// The text shown is whatever HttpState's map holds for the Volley error's message key.
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			tipsTv.setText(errorMsg);
		}
	};

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		surfaceTexture = surface;
		startPreview();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		surfaceTexture = null;
		// Returning true lets the TextureView release the surface texture itself, and the field is
		// cleared so that startPreview skips it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		// Released before super.onPause, so the camera is free while this screen is in the
		// background.
		releaseCamera();
		super.onPause();
	}
}
