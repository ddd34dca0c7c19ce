/*
 * Lets a logged-in user enter a top-up amount and hands them off to a web page to pay. Submitting
 * checks login, a non-empty amount and its two-decimal format in that order, stopping at the first
 * failure with a tip in errorTipsTV, then calls net.ReCharge. When the reply has checkAmount 1,
 * the returned toUrl opens in RechargeWebViewActivity and this screen finishes; checkAmount 0 only
 * shows the message. A receiver, registered in onCreate and unregistered in onDestroy, enables or
 * disables the submit button on textChange broadcasts.
 */
package com.dd.finance.quota.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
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

public class RechargeActivity extends BaseActivity {

	private static final String TAG = RechargeActivity.class.getSimpleName();
	Button backBtn, submitBtn;
	TextView titleTv, errorTipsTV;
	MyEditText amountEdt;
	/**
	 * sListener sets toUrl from the server reply before toCharge reads it.
	 */
	String orderNo = "", toUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.quota_recharge);
		super.onCreate(savedInstanceState);
		initView();
		registerBroadcastReciver();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		amountEdt = (MyEditText) findViewById(R.id.amountEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if (super.filterClick(v)) {// 重复点击过滤
			// Any earlier error tip is cleared on each accepted click, before the click is
			// handled.
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.submitBtn) {
				recharge();
			}
		}
	}

	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	private void recharge() {
		String userid = prefs.getUserID();
		if (TextUtils.isEmpty(userid)) {
			setErrorTips("您暂未登录,不能进行充值操作");
			return;
		}

		String amount = amountEdt.getText().toString();
		if (TextUtils.isEmpty(amount)) {
			setErrorTips("请输入金额");
			return;
		}
		// Amounts that fail RegExpValidatorUtils.IsDecimal2 get the 0.00-format tip and are not
		// sent.
		if (!RegExpValidatorUtils.IsDecimal2(amount)) {
			setErrorTips("请输入正确的金额(格式0.00)");
			return;
		}
		net.ReCharge(amount, sListener, eListener);
	}

	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {// 解析成功
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						String checkAmount = response.isNull("checkAmount") ? "" : response.getString("checkAmount");
						// A missing checkAmount parses as -1; only 1 continues to payment and 0
						// shows the message, so other values, -1 among them, only log.
						int int_checkAmount = Tools.convertStringToInt(response.isNull("checkAmount") ? "-1" : response.getString("checkAmount"));
						toUrl = response.isNull("toUrl") ? "" : response.getString("toUrl");// 提交充值链接地址
						MyLog.e(TAG, "服务器返回的参数为" + checkAmount);
						if (int_checkAmount == 1) {
							toCharge();
						} else if (int_checkAmount == 0) {
							showToast(message);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * The activity finishes after starting the web view, so going back from the payment page does
	 * not return to this form.
	 */
	public void toCharge() {
		Intent itt = new Intent(this, RechargeWebViewActivity.class);
		itt.putExtra("url", toUrl);
		startActivity(itt);
		finish();
	}

	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			// Network errors go to the inline tip, not a toast, using the text mapped from
			// HttpState.
			setErrorTips(errorMsg);
		}
	};

	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				// The submit button is enabled only while the amount field has text, and is
				// re-checked on every textChange broadcast.
				if (!TextUtils.isEmpty(amountEdt.getText().toString())) {
					submitBtn.setEnabled(true);
				} else {
					submitBtn.setEnabled(false);
				}
			}
		}
	};

	// 注册广播
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		registerReceiver(myBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try {
			// The swallowed exception covers the case where the receiver is not registered, so
			// onDestroy does not crash.
			unregisterReceiver(myBR);
		} catch (Exception e) {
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
		// Unregisters the receiver that onCreate registered, keeping the two calls paired over the
		// activity's life.
		unRegisterBroadcastReciver();
		super.onDestroy();
	}

}
