package com.mitatix.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dd.finance.R;
import com.mitatix.camera.utils.CameraHelper;
import com.mitatix.camera.utils.OnCaptureCallback;
import com.mitatix.utils.diy.MyToastHelper;

import java.io.File;

/**
 * 拍照界面：拍照后可重拍或确定，确定时返回照片路径 photoPath
 */
public class RectCameraActivity extends Activity implements View.OnClickListener, OnCaptureCallback {
	private Button btn_capture;
	private Button btn_recapture;
	private Button btn_ok;
	private Button btn_cancel;
	private String photoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yck_camera);
		btn_capture = (Button) findViewById(R.id.btn_capture);
		btn_recapture = (Button) findViewById(R.id.btn_recapture);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_capture.setOnClickListener(this);
		btn_recapture.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_capture) {
			btn_capture.setEnabled(false);
			CameraHelper.getInstance().takePicture(this);
		} else if (v.getId() == R.id.btn_recapture) {
			new File(photoPath).delete();
			photoPath = "";
			showCaptured(false);
		} else if (v.getId() == R.id.btn_ok) {
			Intent data = new Intent();
			data.putExtra("photoPath", photoPath);
			setResult(RESULT_OK, data);
			finish();
		} else if (v.getId() == R.id.btn_cancel) {
			finish();
		}
	}

	@Override
	public void onCapture(boolean isSuccess, String result) {
		btn_capture.setEnabled(true);
		if (isSuccess) {
			photoPath = result;
			showCaptured(true);
		} else {
			MyToastHelper.makeText(this, "拍照失败,请重试", 4000).setAnimation(R.style.toast_anim).show();
		}
	}

	// 拍完：显示重拍/确定；否则显示取消/拍照
	private void showCaptured(boolean captured) {
		btn_capture.setVisibility(captured ? View.GONE : View.VISIBLE);
		btn_cancel.setVisibility(captured ? View.GONE : View.VISIBLE);
		btn_recapture.setVisibility(captured ? View.VISIBLE : View.GONE);
		btn_ok.setVisibility(captured ? View.VISIBLE : View.GONE);
	}
}
