/*
 * Resets the payment password by SMS code, with the phone field prefilled from the number saved in
 * prefs. The get-code button requests a code and, on success, locks itself for a two-minute
 * countdown; submit validates the fields and sends the new password with the code. A broadcast
 * receiver, registered in onCreate, keeps submit disabled until all four fields hold text. Both
 * requests share one error listener, and a successful reset, the back button and the back key all
 * just finish the activity.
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
import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class ResetPayPasswordActivity extends BaseActivity {
	private static final String TAG = ResetPayPasswordActivity.class.getSimpleName();

	Button backBtn;
	MyEditText mobileEdt, randcodeEdt, passwordEdt, confirmPassEdt;
	Button getCodeBtn, submitBtn;
	TextView errorTipsTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_buypass_reset);
		super.onCreate(savedInstanceState);
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		mobileEdt = (MyEditText) findViewById(R.id.mobileEdt);
		// Prefilled from the phone number saved in prefs; the checks below read whatever the field
		// holds at click time.
		mobileEdt.setText(prefs.getMobile());
		randcodeEdt = (MyEditText) findViewById(R.id.randcodeEdt);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		passwordEdt = (MyEditText) findViewById(R.id.passwordEdt);
		confirmPassEdt = (MyEditText) findViewById(R.id.confirmPassEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		getCodeBtn.setEnabled(true);
		// Submit starts disabled; only the text-change receiver enables it, once all four fields
		// have text.
		submitBtn.setEnabled(false);
		getCodeBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		// Paired with the unregister call in onDestroy, so the receiver lives as long as the
		// activity.
		registerBroadcastReciver();
	}

	private void setErrorTips(String tips) {
		errorTipsTV.setText(tips);
	}

	@Override
	public void onClick(View v) {
		// Clicks are handled only when the base class's filter accepts them, and each handled
		// click first clears the old error tip.
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.getCodeBtn) {
				getVerifyCode();
			} else if (v.getId() == R.id.submitBtn) {
				resetPass();
			}
		}
	}

	/**
	 * Validates only the phone field before the request; the loading dialog opened here is closed
	 * by whichever listener answers.
	 */
	private void getVerifyCode() {
		String mobile = mobileEdt.getText().toString();
		if (TextUtils.isEmpty(mobile))
			setErrorTips("请输入手机号");
		else if (!RegExpValidatorUtils.IsMobile(mobile))
			setErrorTips("请输入正确的手机号码");
		else {
			showLoadingDialog();
			net.verify(mobile, "ZHJYPS", sGetVerifyCodeListener, errorListener);
		}
	}

	/**
	 * Checks run in order and only the first failure is shown. For example, an empty code with a
	 * 4-character password reports the length error. The request goes out only when all of them
	 * pass.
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
			// Sends confirmPass, which is identical to password at this point because the mismatch
			// check has passed.
			net.ResetBuyPassword(mobile, confirmPass, randcode, sResetpassListener, errorListener);
		}
	}

	/**
	 * A null "result" parses as -1 and so counts as failure, and a null "message" falls back to
	 * the generic error text. Only a non-negative result locks the button. Exceptions are only
	 * printed, since the dialog was closed first.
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
						// Queued on the handler; onDestroy removes the post if it has not run yet.
						handler.post(lockGetVifiryCodeBtn);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Same parsing as the verify listener. On success, any non-empty server message is toasted
	 * before the fixed success toast, then the activity finishes with no further navigation.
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
						finish();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Used by both requests: closes the dialog and toasts the text that HttpState's map holds for
	 * the error's message string.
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
			// A 120001 ms run with 1000 ms ticks: the first tick sees about 120001 ms left, which
			// integer division shows as 120, and the label drops by one each second. The timer is
			// kept in the field so onDestroy can cancel it.
			mCountdownTimer = new CountDownTimer(120001L, 1000L) {
				@Override
				public void onTick(long millisUntilFinished) {
					getCodeBtn.setText("(" + millisUntilFinished / 1000 + "s)后重新获取");
				}

				@Override
				public void onFinish() {
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText("获取验证码");
				}
			};
			mCountdownTimer.start();
		}
	};

	/**
	 * On each text-change broadcast, submit is enabled only when all four fields are non-empty.
	 * One blank field, such as the code, disables it again.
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
		// Any failure to unregister is ignored, so the rest of onDestroy still runs.
		try {
			unregisterReceiver(myBR);
		} catch (Exception e) {

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the first back press-down is consumed and closes the screen; key-up events and
		// held-key repeats go to the default dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& (event.getRepeatCount() == 0)) {
			finish();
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
		// Removes a still-pending post of the lock runnable, and stops a running countdown.
		handler.removeCallbacks(lockGetVifiryCodeBtn);
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
		super.onDestroy();
	}
}
