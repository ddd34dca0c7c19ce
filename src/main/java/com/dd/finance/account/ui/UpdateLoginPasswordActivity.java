/*
 * Lets the user change the login password. The submit tap runs updateLoginPass, which validates
 * the old, new and confirmation fields in order and then calls net.ChangePassword. The submit
 * button starts disabled, and myBR enables it only once all three fields hold text, driven by
 * MyBroadcast.textChange broadcasts. On a non-negative result, sListener stores the new password
 * in prefs and finishes; eListener reports transport failures. The back key is intercepted to
 * finish directly, and the receiver registered in onCreate is released in onDestroy.
 */
package com.dd.finance.account.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class UpdateLoginPasswordActivity extends BaseActivity {
	private final static String TAG = UpdateLoginPasswordActivity.class.getSimpleName();

	Button backBtn;

	MyEditText oldPasswordEdt;
	MyEditText newPasswordEdt;
	MyEditText confirmPassEdt;


	TextView errorTipsTV;
	Button submitBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.account_loginpass_update);
		super.onCreate(savedInstanceState);

		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		oldPasswordEdt = (MyEditText) findViewById(R.id.oldPasswordEdt);
		newPasswordEdt = (MyEditText) findViewById(R.id.newPasswordEdt);
		confirmPassEdt = (MyEditText) findViewById(R.id.confirmPassEdt);

		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		// Disabled until myBR sees text in the old, new and confirmation fields.
		submitBtn.setEnabled(false);
		submitBtn.setOnClickListener(this);

		registerBroadcastReciver();
	}

	private void setErrorTips(String msg) {
		errorTipsTV.setText(msg);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			// Clears the previous tip so that only this click's outcome is shown.
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.submitBtn) {
				updateLoginPass();
			}
		}
	}
	
	private void updateLoginPass() {
		String oldpassword = oldPasswordEdt.getText().toString();
		String newpassword = newPasswordEdt.getText().toString();
		String confirmPass = confirmPassEdt.getText().toString();

		// The first failing check wins. For example, old "abc123" with new "abc12" stops at the
		// new-password length check, and the confirmation is never compared.
		if (TextUtils.isEmpty(oldpassword)) {
			setErrorTips("请输入原密码");
		} else if (oldpassword.length() < 6) {
			setErrorTips("原密码至少输入6位");
		} else if (TextUtils.isEmpty(newpassword)) {
			setErrorTips("请输入新密码");
		} else if (newpassword.length() < 6) {
			setErrorTips("新密码至少输入6位");
		} else {
			if (!newpassword.equals(confirmPass)) {
				setErrorTips("两次输入新密码不一致");
			} else {
				showLoadingDialog();
				net.ChangePassword(oldpassword, newpassword, sListener, eListener);
			}
		}
	}

	/**
	 * Closes the dialog first. A missing result counts as -1, so it lands in the error branch,
	 * where the server message or a fallback is shown inline. JSON errors are only printed.
	 */
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools.convertStringToInt(
							response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? "" : response
							.getString("message");

					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}
						// Reads the confirmation field as it is now. updateLoginPass only sent the
						// request after this field equalled the new password.
						String confirmPass = confirmPassEdt.getText().toString();
						prefs.setPassword(confirmPass);
						showToast("密码修改成功");
						finish();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Maps Volley's error message through HttpState's table and toasts the matching text.
	 */
	Response.ErrorListener eListener = new Response.ErrorListener() {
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
	 * Enables submit only when none of the three fields is empty. Length and equality checks stay
	 * in updateLoginPass.
	 */
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				if (TextUtils.isEmpty(oldPasswordEdt.getText().toString())
						|| TextUtils.isEmpty(newPasswordEdt.getText().toString())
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
		try {
			// Swallowed so that an unregister failure never aborts onDestroy.
			unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first ACTION_DOWN of the back key (repeat count 0) finishes the screen and is
	 * consumed. Repeats, the matching ACTION_UP and all other keys go to the superclass.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public void onStart() {
		// The lifecycle overrides below only log and defer to BaseActivity.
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

		// Released before super.onDestroy so that myBR stops touching this activity's views.
		unRegisterBroadcastReciver();

		super.onDestroy();

	}
}
