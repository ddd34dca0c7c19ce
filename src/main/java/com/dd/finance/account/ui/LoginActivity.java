/*
 * Login screen: checks the entered account and password, sends them with the device MAC address
 * through net.login, and on a successful JSON reply stores the user's details in prefs and opens
 * either gesture unlock or the main screen. The login button's enabled state is driven by a
 * text-change broadcast, received through a receiver registered in onCreate and unregistered in
 * onDestroy. Pressing Back exits through the application's activity manager instead of returning
 * to an earlier screen. prefs, net, the loading dialog, showToast and filterClick come from
 * BaseActivity.
 */
package com.dd.finance.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.fraudmetrix.android.FMAgent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.MainActivity;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.dd.finance.account.bean.User;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.JSONAnalysis;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	MyEditText usernameEdt, passEdt;

	TextView errorTipsTV;

	Button loginBtn;

	TextView forgetPassBtn;

	Button registerBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_login);
		super.onCreate(savedInstanceState);

		usernameEdt = (MyEditText) findViewById(R.id.usernameEdt);
		passEdt = (MyEditText) findViewById(R.id.passEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		loginBtn = (Button) findViewById(R.id.loginBtn);
		forgetPassBtn = (TextView) findViewById(R.id.forgetPassBtn);
		forgetPassBtn.setText(Html.fromHtml("<u>" + "忘记密码" + "</u>"));
		registerBtn = (Button) findViewById(R.id.registerBtn);

		// Starts disabled; only the textChange receiver turns it on, once both fields are
		// non-empty.
		loginBtn.setEnabled(false);
		forgetPassBtn.setEnabled(true);
		registerBtn.setEnabled(true);

		loginBtn.setOnClickListener(this);
		forgetPassBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);

		// Prefills the last username that a successful login saved into prefs.
		if (!TextUtils.isEmpty(prefs.getUsername())) {
			usernameEdt.setText(prefs.getUsername());
		}

		// Paired with unRegisterBroadcastReciver in onDestroy; the receiver reads the edit fields,
		// so it must not outlive this screen.
		registerBroadcastReciver();
	}

	private void setErrorTips(String text) {
		errorTipsTV.setText(text);
	}

	/**
	 * 登录信息请求成功返回数据
	 */
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					// 解析行为操作状态
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					// 解析返回的消息
					String message = response.isNull("message") ? "" : response.getString("message");

					// 根据状态判断，如果出错，则提示错误信息
					if (result < 0) {
						// Errors are shown in the inline tips, not as a toast; an empty message
						// falls back to a generic system error.
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {

						// 如果返回消息不为空
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}

						// Optional fields default when absent: CreditLineAuth to "0", the rest to
						// empty strings, and User to null.
						String CreditLineAuth = response.isNull("CreditLineAuth") ? "0" : response.getString("CreditLineAuth");
						String RefusalReason = response.isNull("RefusalReason") ? "" : response.getString("RefusalReason");
						String AuthIdentity = response.isNull("AuthIdentity") ? "" : response.getString("AuthIdentity");
						String BindCard = response.isNull("BindCard") ? "" : response.getString("BindCard");
						JSONObject userJson = response.isNull("User") ? null : response.getJSONObject("User");
						User user = JSONAnalysis.analysisUser(userJson);// 这里进行获取用户username和mobilelphoneNumber操作
						// The password is read from the field when the reply arrives, not taken
						// from the request, so it is whatever the field holds at that moment.
						String password = passEdt.getText().toString(); // 获取密码
						prefs.setUserID(user.getId()); // 保存ID
						prefs.setUsername(user.getUsername()); // 保存用户名
						prefs.setPassword(password); // 保存密码
						prefs.setMobile(user.getMobilePhoneNumber()); // 保存手机号
						prefs.setCreditLineAuth(CreditLineAuth); // 保存额度认证状态
						// Cleared to an empty string on every successful login.
						prefs.setGrabAndroidInfoTime(""); // 重置抓取设备信息的时间

						loginSuccess();
					}
				}
			} catch (Exception e) {
				// Any exception while parsing or storing ends here with the generic tip; the
				// loading dialog is already closed by then.
				e.printStackTrace();
				setErrorTips("系统错误");
			}
		}
	};

	/**
	 * 请求失败返回
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Closed first so the dialog never stays up after a failed request.
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error); // 返回的状态码
			// The error string is used as a key into the HttpState map; a state not in the map
			// gives a null errorMsg.
			String errorMsg = HttpState.getHttpStateMap().get(state);

			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};

	@Override
	public void onClick(View view) {
		if (super.filterClick(view)) {
			// Runs only when filterClick accepts the click; the previous tip is then cleared
			// before any action.
			setErrorTips("");// 先将错误信息置为空

			if (view.getId() == R.id.forgetPassBtn) { // 跳到找回密码

				// The account text is passed as the "mobile" extra and may be empty.
				String mobile = usernameEdt.getText().toString();
				Intent itt = new Intent(LoginActivity.this, ResetLoginPasswordActivity.class);
				itt.putExtra("mobile", mobile);
				startActivity(itt);
				finish();

			} else if (view.getId() == R.id.registerBtn) { // 跳到注册页面

				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
				finish();

			} else if (view.getId() == R.id.loginBtn) { // 登录

				login();
			}
		}
	}

	/**
	 * 请求网络登录
	 */
	private void login() {

		String username = usernameEdt.getText().toString();
		String password = passEdt.getText().toString();
		// The device fingerprint is fetched and saved before validation, so even an attempt
		// rejected below overwrites the stored blackbox.
		String blackbox = FMAgent.onEvent();// 获取设备指纹blackbox
		prefs.setBlackbox(blackbox);

		String mac = DeviceUtils.getLocalMacAddress(LoginActivity.this); // 获取mac地址

		// Rules run in order and only the first failing one is shown: "ab@1" stops at the length
		// check, while "abc def1" passes it and fails the pattern because of the space.
		if (TextUtils.isEmpty(username)) {
			setErrorTips("请输入账户");
		} else if (username.length() < 6) {
			setErrorTips("账户至少输入6位");
		} else if (!RegExpValidatorUtils.verification("^[A-Za-z0-9@_.]+$", username)) {
			setErrorTips("账户只能输入6位以上字母、数字及@_.字符");
		} else if (TextUtils.isEmpty(password)) {
			setErrorTips("请输入密码");
		} else {
			// The dialog is shown only when a request is actually sent, and both listeners close
			// it.
			showLoadingDialog();
			net.login(username, password, mac, sListener, errorListener);
		}
	}

	/**
	 * 登录成功
	 */
	private void loginSuccess() {
		showToast("登录成功");

		// With gestures on, a login-success broadcast goes out first, then gesture unlock opens
		// with CLEAR_TOP and this screen finishes.
		if (prefs.getIsOpenGesture()) { // 跳到手势密码
			MyBroadcast.sendLoginSuccessBroadcast(LoginActivity.this);

			Intent intent = new Intent(this, GesturePassUnlockActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else { // 直接跳到首页
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
	}

	BroadcastReceiver myBR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {

				// 监听按钮，使其显示为可以使用的状态或者不可以使用的状态
				if (!TextUtils.isEmpty(usernameEdt.getText().toString()) && !TextUtils.isEmpty(passEdt.getText().toString())) {
					loginBtn.setEnabled(true);
				} else {
					loginBtn.setEnabled(false);
				}

			}
		}
	};

	/**
	 * 注册输入内容变化的广播
	 */
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);

		this.registerReceiver(myBR, intentFilter);
	}

	/**
	 * 注销输入内容变化的广播
	 */
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// any exception here is ignored.
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}

	private void exit() {
		MyLog.e(TAG, "exit");
		MyApplication.myApp.exitActManager();
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled;

		// Only the first ACTION_DOWN of Back is handled; repeats, the key-up and all other keys go
		// to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {

			// 执行按键操作
			exit();
			// Returning true consumes the key, so the default Back handling does not run as well.
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}

		return handled;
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

		// Unregisters before super.onDestroy, as the last step of this screen's lifetime.
		unRegisterBroadcastReciver();

		super.onDestroy();
	}
}
