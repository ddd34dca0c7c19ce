/*
 * Captures an ID card photo through CameraHelper, shows it for review, and on confirm reads the
 * name, ID number and address from the file. The buttons switch between a capture state and a
 * review state through showPreview. Only a card with all three fields read is packed into an
 * IDCardEntity and sent to step two; otherwise the screen goes back to capture.
 */
package com.dd.finance.activation.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dd.finance.R;
import com.dd.finance.activation.bean.IDCardEntity;
import com.mitatix.camera.utils.CameraHelper;
import com.mitatix.camera.utils.OnCaptureCallback;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.tools.MyLog;

import java.util.Map;

import idcard.IDCardReader;

/**
 * 拍摄身份证正面，识别姓名、身份证号和住址后进入激活第二步
 */
public class IDCameraActivity extends BaseActivity implements OnCaptureCallback {
	private static final String TAG = IDCameraActivity.class.getSimpleName();

	ImageView imageView;
	Button cancelBtn, captureBtn, recaptureBtn, okBtn;
	/**
	 * Path of the last successful capture; readCard uses whatever value is here when OK is tapped.
	 */
	String filePath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activation_camera);
		super.onCreate(savedInstanceState);

		imageView = (ImageView) findViewById(R.id.image_view);
		cancelBtn = (Button) findViewById(R.id.btn_cancel);
		captureBtn = (Button) findViewById(R.id.btn_capture);
		recaptureBtn = (Button) findViewById(R.id.btn_recapture);
		okBtn = (Button) findViewById(R.id.btn_ok);

		cancelBtn.setOnClickListener(this);
		captureBtn.setOnClickListener(this);
		recaptureBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			finish();
		} else if (v.getId() == R.id.btn_capture) {
			// Stays disabled until onCapture runs, so only one capture is pending at a time.
			captureBtn.setEnabled(false);
			CameraHelper.getInstance().takePicture(this);
		} else if (v.getId() == R.id.btn_recapture) {
			showPreview(true);
		} else if (v.getId() == R.id.btn_ok) {
			readCard();
		}
	}

	@Override
	public void onCapture(boolean isSuccess, String result) {
		captureBtn.setEnabled(true);
		// A failure flag or an empty path keeps the screen in capture mode and leaves the old
		// filePath unchanged.
		if (!isSuccess || TextUtils.isEmpty(result)) {
			showToast("拍照失败，请重新拍摄");
			return;
		}
		filePath = result;
		imageView.setImageBitmap(BitmapFactory.decodeFile(filePath));
		showPreview(false);
	}

	/**
	 * true:取景拍照 false:查看照片，重拍或确认
	 */
	private void showPreview(boolean preview) {
		// Only the image view and three of the buttons switch; cancel keeps its layout visibility.
		imageView.setVisibility(preview ? View.GONE : View.VISIBLE);
		captureBtn.setVisibility(preview ? View.VISIBLE : View.GONE);
		recaptureBtn.setVisibility(preview ? View.GONE : View.VISIBLE);
		okBtn.setVisibility(preview ? View.GONE : View.VISIBLE);
	}

	private void readCard() {
		Map<String, String> card = null;
		try {
			// A thrown exception is logged and then treated the same as a null result.
			card = IDCardReader.read(filePath);
		} catch (Exception e) {
			MyLog.e(TAG, "read card: " + e);
		}
		// All three fields must be non-empty. For example, a read that has a name and a number but
		// no address still sends the user back to capture.
		if (card == null || TextUtils.isEmpty(card.get("name")) || TextUtils.isEmpty(card.get("idnumber"))
				|| TextUtils.isEmpty(card.get("address"))) {
			showToast("未能识别身份证信息，请重新拍摄");
			showPreview(true);
			return;
		}
		IDCardEntity bean = new IDCardEntity();
		bean.setName(card.get("name"));
		bean.setIdnumber(card.get("idnumber"));
		bean.setAddress(card.get("address"));
		bean.setImgPath(filePath);
		Intent itt = new Intent(this, ActivationStep2Activity.class);
		itt.putExtra("bean", bean);
		startActivity(itt);
		// Finishing here means that back from step two skips this camera screen.
		finish();
	}
}
