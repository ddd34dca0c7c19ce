/*
 * Resets the login password by SMS code. The launching intent's "mobile" extra prefills the phone
 * field. The get-code button asks the server for a code and, once that succeeds, locks itself for
 * a two-minute countdown; submit checks the fields, then sends the new password together with the
 * code. A broadcast receiver, registered in onCreate, keeps submit disabled until all four fields
 * hold text. Both requests share one error listener, and a successful reset clears the stored
 * login and lock state and opens LoginActivity, as the back button and back key do.
 */
package com.dd.finance.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class ResetLoginPasswordActivity extends BaseActivity {
	private static final String TAG = ResetLoginPasswordActivity.class.getSimpleName();

	Button backBtn;
	MyEditText mobileEdt, randcodeEdt, passwordEdt, confirmPassEdt;
	Button getCodeBtn, submitBtn;
	TextView errorTipsTV;
	/**
	 * Phone number from the launching intent's "mobile" extra, used only to prefill the phone
	 * field.
	 */
	String mobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_loginpass_reset);
		super.onCreate(savedInstanceState);
		mobile = getIntent().getStringExtra("mobile");
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		mobileEdt = (MyEditText) findViewById(R.id.mobileEdt);
		mobileEdt.setText(mobile);
		randcodeEdt = (MyEditText) findViewById(R.id.randcodeEdt);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		passwordEdt = (MyEditText) findViewById(R.id.passwordEdt);
		confirmPassEdt = (MyEditText) findViewById(R.id.confirmPassEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		mobileEdt.setEnabled(true);
		getCodeBtn.setEnabled(true);
		// Submit starts disabled; only the text-change receiver turns it on, once all four fields
		// are filled.
		submitBtn.setEnabled(false);
		getCodeBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		// Registered here and unregistered in onDestroy, so the receiver stays registered for the
		// activity's whole lifetime.
		registerBroadcastReciver();
	}


	private void setErrorTips(String tips) {
		errorTipsTV.setText(tips);
	}

	@Override
	public void onClick(View v) {
		// Only clicks that pass the base class's filter are handled, and each handled click first
		// clears the previous error tip.
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				exit();
			} else if (v.getId() == R.id.getCodeBtn) {
				getVerifyCode();
			} else if (v.getId() == R.id.submitBtn) {
				resetPass();
			}
		}
	}

	/**
	 * Checks only the phone field before the request; the loading dialog shown here is closed by
	 * whichever listener answers.
	 */
	private void getVerifyCode() {
		String mobile = mobileEdt.getText().toString();
		if (TextUtils.isEmpty(mobile))
			setErrorTips("请输入手机号");
		else if (!RegExpValidatorUtils.IsMobile(mobile))
			setErrorTips("请输入正确的手机号码");
		else {
			showLoadingDialog();
			net.verify(mobile, "ZHDLPS", sGetVerifyCodeListener, errorListener);
		}
	}

	/**
	 * Runs the checks in order and shows only the first failure. For example, a 5-character
	 * password that also differs from its confirmation reports the length error. The request is
	 * sent only once every check passes.
	 */
	private void resetPass() {
		String mobile = mobileEdt.getText().toString();
		String password = passwordEdt.getText().toString();
		String confirmPass = confirmPassEdt.getText().toString();
		String randcode = randcodeEdt.getText().toString();

		if (TextUtils.isEmpty(mobile))
			setErrorTips("请输入手机号");
		else if (!RegExpValidatorUtils.IsMobile(mobile))
			setErrorTips("请输入正确的手机号码");
		else if (TextUtils.isEmpty(password))
			setErrorTips("请输入密码");
		else if (password.length() < 6)
			setErrorTips("密码至少输入6位");
		else if (!password.equals(confirmPass))
			setErrorTips("两次密码不一致");
		else if (TextUtils.isEmpty(randcode))
			setErrorTips("请输入验证码");
		else {
			showLoadingDialog();
			// confirmPass is what gets sent; it equals password here because the mismatch check
			// has already passed.
			net.resetLoginPassword(mobile, confirmPass, randcode, sResetpassListener, errorListener);
		}
	}
	
	/**
	 * Reached only after a successful reset: it clears the saved login state and the gesture lock,
	 * stores the phone number from the field through prefs, then replaces this screen with
	 * LoginActivity.
	 */
	private void toLogin() {
		prefs.exitSys();
		prefs.setIsOpenGesture(false);
		MyApplication.getInstance().getLockPatternUtils().clearLock();
		String mobile = mobileEdt.getText().toString();
		prefs.setMobile(mobile);
		Intent intent = new Intent(ResetLoginPasswordActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * A missing "result" becomes -1 and so counts as failure, and a missing "message" falls back
	 * to the generic error text. Only a non-negative result starts the button lock. Parse
	 * exceptions are only printed, after the dialog is already closed.
	 */
	Response.Listener<JSONObject> sGetVerifyCodeListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response
							.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						showToast("验证码已发送至您的手机");
						// Posted through the handler as a separate queued task; onDestroy removes
						// it if it has not run yet.
						handler.post(lockGetVifiryCodeBtn);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Parses the reply the same way as the verify listener. On success, a non-empty server message
	 * is toasted before the fixed success toast, and then toLogin ends the screen.
	 */
	Response.Listener<JSONObject> sResetpassListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response
							.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						if(!TextUtils.isEmpty(message))
							showToast(message);
						showToast("密码重置成功");
						toLogin();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shared by both requests: closes the dialog and toasts the text that HttpState's map holds
	 * for the error's message string.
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
	CountDownTimer mCountdownTimer = null;
	Runnable lockGetVifiryCodeBtn = new Runnable() {
		@Override
		public void run() {
			getCodeBtn.setEnabled(false);
			// Runs for 120001 ms with 1000 ms ticks. The first tick arrives with about 120001 ms
			// left, which the integer division shows as 120, and the label then drops by one each
			// second. The field keeps the timer so onDestroy can cancel it.
			mCountdownTimer = new CountDownTimer(120001L, 1000L) {
				@Override
				public void onTick(long millisUntilFinished) {
					getCodeBtn.setText("(" + millisUntilFinished / 1000 + "s)后重新获取");
				}

				@Override
				public void onFinish() {
					// Unlocks the button and restores its label once the countdown runs out.
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText("获取验证码");
				}
			};
			mCountdownTimer.start();
		}
	};

	/**
	 * Recomputes submit's state on each text-change broadcast. If phone, code and password are
	 * filled but the confirmation is blank, submit stays off.
	 */
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				if (TextUtils.isEmpty(mobileEdt.getText().toString())
						|| TextUtils.isEmpty(randcodeEdt.getText().toString())
						|| TextUtils.isEmpty(passwordEdt.getText().toString())
						|| TextUtils.isEmpty(confirmPassEdt.getText().toString())) {
					submitBtn.setEnabled(false);
				} else {
					submitBtn.setEnabled(true);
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
		// Unregister failures are swallowed, so onDestroy still reaches the remaining cleanup.
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {

		}
	}

	/**
	 * The back button and back key both leave through here, opening LoginActivity instead of only
	 * finishing.
	 */
	private void exit() {
		Intent intent = new Intent(ResetLoginPasswordActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Intercepts only the first press-down of back; key-up events and repeats from a held key
		// get the default handling.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			exit();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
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
		// Drops a pending post of the lock runnable, and stops a running countdown.
		handler.removeCallbacks(lockGetVifiryCodeBtn);
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		super.onDestroy();
	}
}
