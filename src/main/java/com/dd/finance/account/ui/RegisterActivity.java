/*
 * Runs the phone-number registration screen: it validates input, requests an SMS code, submits the
 * registration and then logs the new user in automatically. Clicks are routed through onClick to
 * getVerifyCode, register or the login and agreement screens. Volley listeners handle each server
 * reply. A successful code request starts a two-minute button lock, and a successful registration
 * chains into defaultLogin, whose reply either stores the user in prefs or falls back to
 * LoginActivity. A broadcast receiver keeps the register button enabled only while the required
 * fields are filled, and onDestroy releases the receiver, the pending runnable and the timer.
 */
package com.dd.finance.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.fraudmetrix.android.FMAgent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.MainActivity;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.dd.finance.account.bean.User;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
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

/**
 * Views are looked up once in onCreate, and the listener fields below share them with the methods
 * that start each request.
 */
public class RegisterActivity extends BaseActivity {

	private static final String TAG = RegisterActivity.class.getSimpleName();

	MyEditText mobileEdt;
	Button getCodeBtn;
	MyEditText randcodeEdt;
	MyEditText passwordEdt;
	MyEditText recommendEdt;
	CheckBox checkBox;
	TextView protocolTV;
	
	TextView errorTipsTV;
	Button registerBtn, loginBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_register);
		super.onCreate(savedInstanceState);

		mobileEdt = (MyEditText) findViewById(R.id.mobileEdt);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		randcodeEdt = (MyEditText) findViewById(R.id.randcodeEdt);
		passwordEdt = (MyEditText) findViewById(R.id.passwordEdt);
		recommendEdt = (MyEditText) findViewById(R.id.recommendEdt);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		// Checked by default, so register passes the agreement check unless the user unchecks the
		// box.
		checkBox.setChecked(true);
		protocolTV = (TextView) findViewById(R.id.protocolTV);
		protocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		protocolTV.setOnClickListener(this);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);

		registerBtn = (Button) findViewById(R.id.registerBtn);
		loginBtn = (Button) findViewById(R.id.loginBtn);

		getCodeBtn.setEnabled(true);
		// Stays disabled until myBR sees mobile, password and code all non-empty.
		registerBtn.setEnabled(false);
		loginBtn.setEnabled(true);
		// 加载监听
		getCodeBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);

		// Paired with unRegisterBroadcastReciver in onDestroy.
		registerBroadcastReciver();
		
		// Runs off the UI thread: after a 500 ms pause it stores the FMAgent.onEvent result in
		// prefs. An interruption is only printed, leaving the stored value unchanged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
					String blackbox = FMAgent.onEvent();
					prefs.setBlackbox(blackbox);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Logs the text and shows it in the tip view; passing "" clears the tip.
	 */
	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	@Override
	public void onClick(View v) {
		// Tips are cleared before each action, so a message from an earlier failed check never
		// lingers.
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.loginBtn) {
				toLogin();
			} else if (v.getId() == R.id.getCodeBtn) {
				getVerifyCode();
			} else if (v.getId() == R.id.registerBtn) {
				register();
			} else if (v.getId() == R.id.protocolTV) {
				Intent itt = new Intent(RegisterActivity.this, ProtocolWebViewActivity.class);
				itt.putExtra("agreement", "registration");
				startActivity(itt);
			}
		}
	}
	
	/**
	 * The empty check runs before the pattern check so the user gets the more specific tip. Only
	 * valid input shows the loading dialog and sends the request, whose reply reaches
	 * sGetVerifyCodeListener.
	 */
	private void getVerifyCode() {
		String mobile = mobileEdt.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			setErrorTips("请输入手机号");
			return;
		} else if (!RegExpValidatorUtils.IsMobile(mobile)) {
			setErrorTips("请输入正确的手机号码");
			return;
		} else {
			showLoadingDialog();
			net.verify(mobile, "REG", sGetVerifyCodeListener, errorListener);
		}
	}

	/**
	 * Checks run in order and stop at the first failure. The recommender field is sent as typed
	 * without any check, so it may be empty.
	 */
	private void register() {
		String mobile = mobileEdt.getText().toString();
		String password = passwordEdt.getText().toString();
		String randcode = randcodeEdt.getText().toString();
		String recommend_mobile = recommendEdt.getText().toString();
		String mac = DeviceUtils.getLocalMacAddress(RegisterActivity.this);

		if (TextUtils.isEmpty(mobile)) {
			setErrorTips("请输入手机号");
			return;
		} else if (!RegExpValidatorUtils.IsMobile(mobile)) {
			setErrorTips("请输入正确的手机号码");
			return;
		} else if (TextUtils.isEmpty(password)) {
			setErrorTips("请输入密码");
			return;
		} else if (password.length() < 6) {
			setErrorTips("密码至少输入6位");
			return;
		} else if (TextUtils.isEmpty(randcode)) {
			setErrorTips("请输入验证码");
			return;
		} else if(!checkBox.isChecked()) {
			setErrorTips("是否同意用户协议?");
			return;
		} else {
			net.reg(mobile, password, randcode, recommend_mobile, mac, sRegisterListener, errorListener);
		}
	}

	private void defaultLogin() {
		String username = mobileEdt.getText().toString();
		String password = passwordEdt.getText().toString();
		String mac = DeviceUtils.getLocalMacAddress(RegisterActivity.this);

		if (TextUtils.isEmpty(username)) {
			setErrorTips("请输入账户");
			return;
		} else if (username.length() < 6) {
			setErrorTips("账户至少输入6位");
			return;
		} else if (!RegExpValidatorUtils.verification("^[A-Za-z0-9@_.]+$", username)) {
			setErrorTips("账户只能输入6位以上字母、数字及@_.字符");
			return;
		} else if (TextUtils.isEmpty(password)) {
			setErrorTips("请输入密码");
			return;
		} else {
			showLoadingDialog();
			net.login(username, password, mac, sLoginListener, errorLoginListener);
		}
	}

	/**
	 * Opens gesture setup with toMain true when gestures are enabled, otherwise the main screen.
	 * finish() keeps Back from returning here.
	 */
	private void loginSuccess() {
		showToast("登录成功");
		if(prefs.getIsOpenGesture()) {
			startActivity(new Intent(RegisterActivity.this, GesturePassCreateActivity.class).putExtra("toMain", true));
		} else {
			startActivity(new Intent(RegisterActivity.this, MainActivity.class));
		}
		finish();
	}

	private void toLogin() {
		Intent it = new Intent(RegisterActivity.this, LoginActivity.class);
		startActivity(it);
		finish();
	}

	/**
	 * A missing "result" defaults to "-1" and so takes the error path. An empty message falls back
	 * to the generic system-error tip. On success the lock runnable is posted to handler.
	 */
	Response.Listener<JSONObject> sGetVerifyCodeListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					String result = response.isNull("result") ? "-1" : response.getString("result");
					String message = response.isNull("message") ? "" : response.getString("message");

					int ret = Tools.convertStringToInt(result);
					if (ret < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						showToast("验证码已发送至您的手机");

						// 短信防重复接口
						handler.post(lockGetVifiryCodeBtn);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Success shows any server message as a toast, then starts defaultLogin with the same field
	 * values.
	 */
	Response.Listener<JSONObject> sRegisterListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
					return;
				}

				String result = response.isNull("result") ? "-1" : response.getString("result");
				String message = response.isNull("message") ? "" : response.getString("message");

				int ret = Tools.convertStringToInt(result);
				if (ret < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
				} else {
					if (!TextUtils.isEmpty(message)) {
						showToast(message);
					}

					defaultLogin();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Converts the Volley error to a state key via VolleyErrorHelper and looks up its display text
	 * in the HttpState map before showing it.
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};

	/**
	 * Every failure path falls back to LoginActivity, so the user can log in by hand with the
	 * account just created: a null reply, a negative result, any non-empty message even with a
	 * non-negative result, or an exception.
	 */
	Response.Listener<JSONObject> sLoginListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					toLogin();
				} else {
					String result = response.isNull("result") ? "-1" : response.getString("result");
					String message = response.isNull("message") ? "" : response.getString("message");

					int ret = Tools.convertStringToInt(result);
					if (ret < 0) {
						toLogin();
					} else {
						if (!TextUtils.isEmpty(message)) {
							toLogin();
							return;
						}

						// Defaults to "0" when the field is absent.
						String CreditLineAuth = response.isNull("CreditLineAuth") ? "0" : response.getString("CreditLineAuth");
						if (!response.isNull("RefusalReason"))
							response.getString("RefusalReason");
						if (!response.isNull("AuthIdentity"))
							response.getString("AuthIdentity");
						if (!response.isNull("BindCard"))
							response.getString("BindCard");
						User bean = JSONAnalysis.analysisUser(response.isNull("User") ? null : response.getJSONObject("User"));

						// 保存用户名、密码
						String password = passwordEdt.getText().toString();
						prefs.setUserID(bean.getId());
						prefs.setUsername(bean.getUsername());
						// The password comes from the input field, not from the reply.
						prefs.setPassword(password);
						prefs.setMobile(bean.getMobilePhoneNumber());
						prefs.setCreditLineAuth(CreditLineAuth);
						
						loginSuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				toLogin();
			}
		}
	};

	/**
	 * Unlike errorListener, a network failure here sends the user to the login screen instead of
	 * showing a toast.
	 */
	Response.ErrorListener errorLoginListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			toLogin();
		}
	};

	/**
	 * Kept in a field so onDestroy can cancel a countdown that is still running.
	 */
	CountDownTimer mCountdownTimer = null;
	Runnable lockGetVifiryCodeBtn = new Runnable() {
		@Override
		public void run() {
			getCodeBtn.setEnabled(false);
			// 120001 ms with 1 s ticks. The first tick shows 120 after integer division even if a
			// few milliseconds have passed, and the label counts down from there. onFinish
			// re-enables the button and restores its label.
			mCountdownTimer = new CountDownTimer(120001, 1000) { // 两分钟
				@Override
				public void onTick(long millisUntilFinished) {
					getCodeBtn.setText("(" + millisUntilFinished / 1000 + "s)后重新获取");
				}

				@Override
				public void onFinish() {
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText("获取验证码");
				}
			}.start();
		}
	};

	@Override
	protected void onDestroy() {
		MyLog.e(TAG, "onDestroy");
		unRegisterBroadcastReciver();
		handler.removeCallbacks(lockGetVifiryCodeBtn);
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		super.onDestroy();
	}

	/**
	 * Reacts only to the textChange action. The recommender field and the checkbox do not affect
	 * the button state.
	 */
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				if (!TextUtils.isEmpty(passwordEdt.getText().toString())
						&& !TextUtils.isEmpty(mobileEdt.getText().toString())
						&& !TextUtils.isEmpty(randcodeEdt.getText()
								.toString())) {
					registerBtn.setEnabled(true);
				} else {
					registerBtn.setEnabled(false);
				}
			}
		}
	};

	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		registerReceiver(myBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Any exception is ignored; Android throws IllegalArgumentException when the receiver is
		// not registered.
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}

	/**
	 * Closes the activities tracked by MyApplication, then this one.
	 */
	private void exit() {
		MyLog.e(TAG, "exit");
		MyApplication.myApp.exitActManager();
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first Back key-down (repeat count 0) is consumed and exits the app instead of
		// going back to the previous screen. All other key events go to the default handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			exit();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onStart() {
		// The lifecycle overrides below only log and then delegate to the base class.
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

}
