/*
 * Shows the account and security screen for the Me object passed in the "bean" extra: display
 * name, activation state, avatar and a gesture-lock switch, plus links to the password screens.
 * Turning the gesture lock on takes effect at once. Turning it off opens a login-verify dialog,
 * and the answer comes back as a broadcast that myBR handles. A new avatar comes from the gallery
 * or from the camera followed by the system crop; the bitmap is saved to a file and uploaded, and
 * the server's URL then replaces the shown image. The receiver is registered in onCreate, and in
 * onDestroy it is unregistered and both dialogs are dismissed.
 */
package com.dd.finance.account.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.androidquery.AQuery;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.me.bean.Me;
import com.dd.finance.me.ui.MeAuthenticationActivity;
import com.mitatix.camera.activity.RectCameraActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.SlipButton;
import com.mitatix.utils.diy.dialog.ChoicePicDialog;
import com.mitatix.utils.diy.dialog.LoginVerifyDialog;
import com.mitatix.utils.diy.imagehandle.meg7.widget.RectangleImageView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.RequestImageNet;
import com.mitatix.utils.net.RequestNet;
import com.mitatix.utils.tools.AndroidImageUtils;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.Constants;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountSafeActivity extends BaseActivity {
	private static final String TAG = AccountSafeActivity.class.getSimpleName();

	/**
	 * imgNet carries the avatar upload; aQuery loads the avatar both at start and after an upload.
	 */
	RequestImageNet imgNet;
	AQuery aQuery;
	
	Button backBtn;
	RelativeLayout avatarLay;
	RectangleImageView avatarImg;
	TextView nickNameTv;
	LinearLayout authLay;
	TextView authTv;
	TextView updateLoginPassTv;
	TextView resetPayPassTv;
	SlipButton gestureSlip;
	
	public void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.account_safe);
		super.onCreate(savedInstanceState);
		imgNet = new RequestImageNet(this);
		aQuery = new AQuery(this);
		// Callers must start this activity with extras that hold a Me under "bean"; getExtras
		// returns null when there are none, and the call would throw.
		bean = (Me) getIntent().getExtras().getSerializable("bean");
		
		backBtn = (Button) findViewById(R.id.backBtn);
		avatarLay = (RelativeLayout) findViewById(R.id.avatarLay);
		avatarImg = (RectangleImageView) findViewById(R.id.avatarImg);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		authLay = (LinearLayout) findViewById(R.id.authLay);
		authTv = (TextView) findViewById(R.id.authTv);
		updateLoginPassTv = (TextView) findViewById(R.id.updateLoginPassTv);
		resetPayPassTv = (TextView) findViewById(R.id.resetPayPassTv);
		gestureSlip = (SlipButton) findViewById(R.id.gestureSlip);
		
		gestureSlip.setCheck(prefs.getIsOpenGesture());
		gestureSlip.SetOnChangedListener(new SlipButton.OnChangedListener() {
			@Override
			public void OnChanged(boolean checked) {
				MyLog.e(TAG, "OnChanged==============");
				// Changes that match the stored flag are ignored, so only a real toggle reaches
				// the logic below.
				if(checked!=prefs.getIsOpenGesture()){
					if (!checked) {// 关闭手势密码前先校验登录密码，结果由myBR收到
						showLoginVerifyDialog();
						return;
					}
					// Here checked is always true because the off case returned above, so the
					// stored flag moves from false to true.
					prefs.setIsOpenGesture(!prefs.getIsOpenGesture());
					gestureSlip.setCheck(prefs.getIsOpenGesture());
					gestureSlip.invalidate();
					if (prefs.getIsOpenGesture()) {
						// The old pattern is cleared before GesturePassCreateActivity records a
						// new one.
						MyApplication.getInstance().getLockPatternUtils()
								.clearLock();
						startActivity(new Intent(AccountSafeActivity.this,
								GesturePassCreateActivity.class));
					}else{
						gestureSlip.setCheck(prefs.getIsOpenGesture());
						gestureSlip.invalidate();
					}
				}
			}
		});
		
		backBtn.setOnClickListener(this);
		avatarLay.setOnClickListener(this);
		authLay.setOnClickListener(this);
		updateLoginPassTv.setOnClickListener(this);
		resetPayPassTv.setOnClickListener(this);

		// 显示用户名称
		if (!TextUtils.isEmpty(bean.getRealName())) {
			nickNameTv.setText(bean.getRealName());
		} else if (!TextUtils.isEmpty(bean.getNickName())) {
			nickNameTv.setText(bean.getNickName());
		} else {
			nickNameTv.setText(prefs.getUsername());
		}

		// 未激活 -1； 已激活:0、1 ；激活失败: 2 ；
		authTv.setText("未激活");
		if (bean.getCreditLineAuth().equals("-1")) {
			authTv.setText("未激活");
		} else if (bean.getCreditLineAuth().equals("0")) {
			authTv.setText("已激活");
		}else if (bean.getCreditLineAuth().equals("1")) {
			authTv.setText("已激活");
		}  else if (bean.getCreditLineAuth().equals("2")) {
			authTv.setText("激活失败");
		}
		
		MyLog.e(TAG, "bean.getHeadimage()=" + bean.getHeadimage());
		// 获取用户头像，无头像时显示默认
		if (!TextUtils.isEmpty(bean.getHeadimage())) {
			// In AQuery, the image is cached in both memory and file and loaded at full size. On
			// failure the view becomes INVISIBLE. It fades in only when fetched from the network
			// and is shown at a 1.0 height-to-width ratio.
			aQuery.id(avatarImg).image(bean.getHeadimage(), true,
					true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK, 1.0f);
		} else {
			aQuery.id(avatarImg).image(R.drawable.touxiang);
		}
		
		// Must stay paired with unRegisterBroadcastReciver in onDestroy.
		registerBroadcastReciver();
	}

	public void onClick(View v) {
		// Clicks that BaseActivity.filterClick rejects are dropped.
		if (!super.filterClick(v)) {
			return;
		}
		if (v.getId() == R.id.backBtn) {
			this.finish();
		} else if (v.getId() == R.id.avatarLay) {
			showChoiceDialog();
		} else if (v.getId() == R.id.authLay) {
			// "-1" opens activation. "0" and "1" pass the bean on to MeAuthenticationActivity.
			// Both paths finish this screen, and "2" does nothing.
			if (bean.getCreditLineAuth().equals("-1")) {//未激活 进入激活页面
				startActivity(new Intent(AccountSafeActivity.this,ActivationStep1Activity.class));
				finish();
			}else if (bean.getCreditLineAuth().equals("0")) {//已激活
				Bundle extras = new Bundle();
				extras.putSerializable("bean", bean);
				Intent itt = new Intent(AccountSafeActivity.this,MeAuthenticationActivity.class);
				itt.putExtras(extras);
				startActivity(itt);
				finish();
			}else if (bean.getCreditLineAuth().equals("1")) {//已激活
				Bundle extras = new Bundle();
				extras.putSerializable("bean", bean);
				Intent itt = new Intent(AccountSafeActivity.this,MeAuthenticationActivity.class);
				itt.putExtras(extras);
				startActivity(itt);
				finish();
			}else if (bean.getCreditLineAuth().equals("2")) {//激活失败
				
			}
		} else if (v.getId() == R.id.updateLoginPassTv) {
			startActivity(new Intent(AccountSafeActivity.this,
					UpdateLoginPasswordActivity.class));
		} else if (v.getId() == R.id.resetPayPassTv) {
			startActivity(new Intent(AccountSafeActivity.this,
					ResetPayPasswordActivity.class));
		}
	}

	/**
	 * Set once in onCreate and read by the name and status display and by onClick.
	 */
	Me bean = null;

	LoginVerifyDialog loginVerifyDialog = null;

	/**
	 * The dialog has no result callback; its outcome comes back only as a passVerifySuccess or
	 * passVerifyClose broadcast to myBR.
	 */
	private void showLoginVerifyDialog() {
		loginVerifyDialog = new LoginVerifyDialog(this,
				R.style.myCommonDimDialog, R.style.dialog_top_anim,
				Gravity.TOP, true);
		loginVerifyDialog.show();
	}

	private void closeLoginVerifyDialog() {
		if (loginVerifyDialog != null) {
			loginVerifyDialog.dismiss();
		}
	}

	/**
	 * On success the stored flag is flipped: it is on when the dialog opens, so it turns off. The
	 * branch that starts pattern creation then only runs if the flag ends up true. On close, the
	 * switch is reset to the stored flag, which undoes the user's visual toggle.
	 */
	BroadcastReceiver myBR = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two actions in the filter are delivered, so action is never null here.
			if (action.equals(MyBroadcast.passVerifySuccess)) {
				prefs.setIsOpenGesture(!prefs.getIsOpenGesture());
				gestureSlip.setCheck(prefs.getIsOpenGesture());
				gestureSlip.invalidate();

				if (prefs.getIsOpenGesture()) {
					MyApplication.getInstance().getLockPatternUtils()
							.clearLock();
					startActivity(new Intent(AccountSafeActivity.this,
							GesturePassCreateActivity.class));
				}
			}else if (action.equals(MyBroadcast.passVerifyClose)) {
				gestureSlip.setCheck(prefs.getIsOpenGesture());
				gestureSlip.invalidate();
			}
		}
	};

	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.passVerifySuccess);
		intentFilter.addAction(MyBroadcast.passVerifyClose);
		registerReceiver(myBR, intentFilter);
	}

	/**
	 * Exceptions, such as the receiver not being registered, are swallowed so onDestroy always
	 * continues.
	 */
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onStart() {
		MyLog.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		MyLog.e(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		MyLog.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		unRegisterBroadcastReciver();
		// Open dialogs are dismissed before the activity goes away so their windows are not
		// leaked.
		closeLoginVerifyDialog();
		closeChoiceDialog();
		super.onDestroy();
	}
	
	ChoicePicDialog choiceDialog = null;
	
	/**
	 * The dialog's index goes straight to doPicAvatar: 0 is the gallery and 1 is the camera. Index
	 * 2 (crop) is only reached from onActivityResult.
	 */
	private void showChoiceDialog() {
		choiceDialog = new ChoicePicDialog(this,
				R.style.myCommonDimDialog, R.style.dialog_bottom_anim,
				Gravity.BOTTOM, true, new ChoicePicDialog.OnChoiceItemClickListener() {
					
					@Override
					public void choiceClick(int which) {
						doPicAvatar(which);
					}
				});
		choiceDialog.show();
	}

	private void closeChoiceDialog() {
		if (choiceDialog != null) {
			choiceDialog.dismiss();
		}
	}
	
	/**
	 * photoPath comes from the camera result and is read by the crop branch; cropFileName is
	 * regenerated on each upload.
	 */
	String photoPath = "";
	String cropFileName = "";
	private void doPicAvatar(int which) {
		if (which == 0) {//相册
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
			intentFromGallery.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"image/*");
			startActivityForResult(intentFromGallery, Constants.AVATAR_PICKED_CODE);
		} else if (which == 1) {//拍照
			// The camera path needs external storage, checked through AndroidTools.sdCardIsExsit.
			if (AndroidTools.sdCardIsExsit()) {
				Intent intentFromCapture = new Intent(this,RectCameraActivity.class);
				startActivityForResult(intentFromCapture,Constants.PIC_PICKED_CODE);
			} else {
				showToast("拍照功能需要插入存储卡.");
			}
		} else if (which == 2) {//裁剪
			// The system crop is asked for a 1:1, 96x96 image returned inline in the "data" extra.
			// It reuses AVATAR_PICKED_CODE, so its result takes the same path as a gallery pick.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(Uri.fromFile(new File(photoPath)), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, Constants.AVATAR_PICKED_CODE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.e(TAG, "requestCode="+ requestCode +",resultCode="+ resultCode);
		// Cancelled or failed results are ignored without a message.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Constants.PIC_PICKED_CODE) {// 拍照返回
				// RectCameraActivity returns the saved file path in "photoPath"; a non-empty path
				// is sent on to the crop (which = 2).
				photoPath = data.getStringExtra("photoPath");
				if (!TextUtils.isEmpty(photoPath)) {
					doPicAvatar(2);
				} else {
					showToast("获取头像失败.");
				}
			} else if (requestCode == Constants.AVATAR_PICKED_CODE) {
				// A crop returns a Bitmap in "data", but a gallery pick returns only a URI, so the
				// thumbnail is loaded from the URI instead. If getThumbnail returns null, the
				// return still runs the finally block, which sees photo null and shows the failure
				// toast; the same happens after an IO exception.
				Bitmap photo = (Bitmap) data.getParcelableExtra("data");
				Uri uri = data.getData();
				if(photo != null){
					handleAvatarPicked(photo);
				}else{
					if (uri != null) {
						try {
							photo = AndroidImageUtils.getThumbnail(this, uri);
							if(photo == null){
								return;
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(photo != null){
								handleAvatarPicked(photo);
							}else{
								showToast("获取头像失败.");
							}
						}
					} else {
						showToast("获取头像失败.");
					}
				}
			}
		}
	}
	
	private void handleAvatarPicked(Bitmap photo) {
		// The name is "IMG_" plus the current millisecond and ".png", so each upload gets a new
		// file.
		cropFileName = "IMG_" + System.currentTimeMillis() + ".png";

		// When saving fails, nothing happens: no loading dialog and no message.
		boolean saved = AndroidImageUtils.saveBitmap2file(photo, cropFileName);
		if (saved) {
			// Built from AndroidTools.FileDir and the same name, so it must point where
			// saveBitmap2file wrote.
			File cropFile = new File(AndroidTools.FileDir, cropFileName);

			Map<String, File> files = new HashMap<String, File>();
			// The image is sent as the multipart field "ID_A".
			files.put("ID_A", cropFile);

			Map<String, String> params = net.getDefaultBodyParam();
			// Both upload listeners close this dialog first.
			showLoadingDialog();
			imgNet.addPutUploadFileRequest(RequestNet.getServer() + "upload/headimage", files, params, sUploadListener, eUploadListener,null);
		}
	}
	
	Response.Listener<String> sUploadListener = new Response.Listener<String>() {
		@Override
		public void onResponse(String data) {
			closeLoadingDialog();
			try {
				if (TextUtils.isEmpty(data)) {
					showToast("服务器未返回数据.");
					return;
				}
				
				MyLog.e(TAG, "response=" + data);
				JSONObject jo = new JSONObject(data);
				// A missing "result" becomes "-1", so a reply with no result counts as an error.
				int result = Tools.convertStringToInt(jo.isNull("result") ? "-1" : jo.getString("result"));
				String message = jo.isNull("message") ? "" : jo.getString("message");
				if (result < 0) {
					// The server message is shown if there is one; otherwise "系统错误".
					showToast(message.equals("") ? "系统错误" : message);
				}else{
					if(!TextUtils.isEmpty(message)){
						showToast(message);
					}
					String sourceUrl = jo.isNull("sourceUrl") ? "" : jo.getString("sourceUrl");
					if(!TextUtils.isEmpty(sourceUrl)){
						aQuery.id(avatarImg).image(sourceUrl, true, true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK, 1.0f);
					}else{
						// With no sourceUrl the me_avatar drawable is shown, not the touxiang
						// default used in onCreate.
						aQuery.id(avatarImg).image(R.drawable.me_avatar);
					}
				}
			} catch (Exception e) {
				// Malformed JSON ends here with the generic error toast.
				e.printStackTrace();
				showToast("系统错误");
			}
		}
	};
	
	Response.ErrorListener eUploadListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			if (error != null) {
				String state = VolleyErrorHelper.getMessage(error);
				// The text shown is looked up in HttpState's map using the state string taken from
				// the Volley error.
				String errorMsg = HttpState.getHttpStateMap().get(state);
				MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
				showToast(errorMsg);
			}
		}
	};
}
