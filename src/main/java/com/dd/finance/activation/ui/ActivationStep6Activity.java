/*
 * Final activation step. Each of two image views opens RectCameraActivity for one student card
 * photo, and the returned file paths are kept until both are present, which enables submit.
 * Submitting uploads both files. A non-negative result stores the returned CreditLineAuth,
 * broadcasts whether the credit line is above zero, and finishes. Error text from either the
 * server message or the HTTP layer goes into the tips view.
 */
package com.dd.finance.activation.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.mitatix.camera.activity.RectCameraActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 激活最后一步：拍摄学生证两张照片并上传，成功后额度激活，返回进入激活前的页面
 */
public class ActivationStep6Activity extends BaseActivity {
	private static final String TAG = ActivationStep6Activity.class.getSimpleName();
	/**
	 * These request codes tell onActivityResult which photo slot a returned path belongs to.
	 */
	private static final int PHOTO1_CODE = 1;
	private static final int PHOTO2_CODE = 2;

	Button backBtn, submitBtn;
	ImageView photo1Img, photo2Img;
	TextView errorTipsTV;
	/**
	 * Both start empty, which keeps submit disabled until both slots are filled.
	 */
	String photo1Path = "", photo2Path = "";
	RequestImageNet imgNet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activation_step6);
		super.onCreate(savedInstanceState);
		imgNet = new RequestImageNet(this);

		backBtn = (Button) findViewById(R.id.backBtn);
		photo1Img = (ImageView) findViewById(R.id.photo1Img);
		photo2Img = (ImageView) findViewById(R.id.photo2Img);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);

		backBtn.setOnClickListener(this);
		photo1Img.setOnClickListener(this);
		photo2Img.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		// Only onActivityResult enables it again, once both paths are non-empty.
		submitBtn.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			// Any click clears the previous error text first.
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.photo1Img) {
				startActivityForResult(new Intent(this, RectCameraActivity.class), PHOTO1_CODE);
			} else if (v.getId() == R.id.photo2Img) {
				startActivityForResult(new Intent(this, RectCameraActivity.class), PHOTO2_CODE);
			} else if (v.getId() == R.id.submitBtn) {
				uploadStudentCard();
			}
		}
	}

	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera screen or a missing Intent leaves both photos as they were.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String photoPath = data.getStringExtra("photoPath");
		if (TextUtils.isEmpty(photoPath)) {
			showToast("获取照片失败.");
			return;
		}
		if (requestCode == PHOTO1_CODE) {
			photo1Path = photoPath;
			photo1Img.setImageBitmap(BitmapFactory.decodeFile(photoPath));
		} else if (requestCode == PHOTO2_CODE) {
			photo2Path = photoPath;
			photo2Img.setImageBitmap(BitmapFactory.decodeFile(photoPath));
		}
		// Checked again after each photo: with photo 1 set and photo 2 still empty, submit stays
		// disabled. Retaking a photo just replaces its path.
		submitBtn.setEnabled(!TextUtils.isEmpty(photo1Path) && !TextUtils.isEmpty(photo2Path));
	}

	// 两张照片都拍好后提交按钮才可用
	private void uploadStudentCard() {
		Map<String, File> files = new HashMap<String, File>();
		// Photo 1 is sent under STUDENT_A and photo 2 under STUDENT_B.
		files.put("STUDENT_A", new File(photo1Path));
		files.put("STUDENT_B", new File(photo2Path));
		showLoadingDialog();
		imgNet.addPutUploadFileRequest(RequestNet.getServer() + "upload/activateStudentCard", files, net.getDefaultBodyParam(), sUploadListener, eUploadListener, null);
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
				// A missing result becomes "-1" and is shown as an error.
				int result = Tools.convertStringToInt(jo.isNull("result") ? "-1" : jo.getString("result"));
				String message = jo.isNull("message") ? "" : jo.getString("message");
				if (result < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
				} else {
					// 额度已激活：保存授信状态，回到进入激活前的页面
					if (!jo.isNull("CreditLineAuth")) {
						// When the response lacks this key, no call is made, so the stored value
						// is not touched here.
						prefs.setCreditLineAuth(jo.getString("CreditLineAuth"));
					}
					showToast(message.equals("") ? "额度激活成功" : message);
					// 告知借款首页额度结果：2002 有额度，1001 额度为0
					String creditLine = jo.isNull("creditLine") ? "" : jo.getString("creditLine");
					// Traced: creditLine "5000" gives 5000 > 0 and sends "2002", while "0" sends
					// "1001".
					MyBroadcast.sendJudgeLinesBroadcast(ActivationStep6Activity.this, Tools.convertStringToDouble(creditLine) > 0 ? "2002" : "1001");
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
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			// Shows the HttpState map's entry for the Volley error's message key.
			setErrorTips(errorMsg);
		}
	};
}
