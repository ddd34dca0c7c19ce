/*
 * Login dialog for a phone number and password. Text-change broadcasts, received only between show
 * and dismiss, enable the login button once both fields have text. Tapping it validates the input,
 * shows a loading dialog and calls net.login with the device MAC address. sLoginListener either
 * stores the returned user and the typed password in prefs, dismisses and broadcasts login
 * success, or shows the server's message; errorListener turns a Volley error into a toast through
 * HttpState's map. prefs and net are inherited from BaseDialog.
 */
package com.mitatix.utils.diy.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import cn.fraudmetrix.android.FMAgent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.account.bean.User;
import com.mitatix.utils.base.BaseDialog;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.LoadingDialog;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.diy.MyToastHelper;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.net.JSONAnalysis;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;

import org.json.JSONObject;

/**
 * 登录框
 * 
 */
@SuppressWarnings("unused")
public class LoginDialog extends BaseDialog {

	private final static String TAG = LoginDialog.class.getSimpleName();

	/**
	 * 手机号输入框
	 */
	MyEditText mobileEdt;
	/**
	 * 密码编辑框
	 */
	MyEditText passEdt;
	/**
	 * 错误提示
	 */
	TextView errorTipsTV;
	/**
	 * 登录
	 */
	Button loginBtn;
	/**
	 * 忘记密码
	 */
	TextView forgetPassBtn;
	/**
	 * 注册
	 */
	TextView registerBtn;

	String question = "";
	String questionNum = "";
	String mobile = "";

	Response.Listener<JSONObject> sLoginListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			// Closed first, so every branch below, including the exception path, ends the spinner.
			closeLoadingDialog();

			try {
				if (response == null) {
					setErrorTips("服务器未返回数据.");
				} else if (!TextUtils.isEmpty(response.getString("result"))
						&& (response.getString("result").equals("0"))) {

					// The optional flags default to "0", or to an empty reason, when they are
					// absent or JSON null.
					String CreditLineAuth = "0";
					if (!response.isNull("CreditLineAuth")) {
						CreditLineAuth = response.getString("CreditLineAuth");
					}

					String RefusalReason = "";
					if (!response.isNull("RefusalReason")) {
						RefusalReason = response.getString("RefusalReason");
					}

					String AuthIdentity = "0";
					if (!response.isNull("AuthIdentity")) {
						AuthIdentity = response.getString("AuthIdentity");
					}

					String BindCard = "0";
					if (!response.isNull("BindCard")) {
						BindCard = response.getString("BindCard");
					}

					// A missing or null "User" passes null to analysisUser.
					User bean = JSONAnalysis.analysisUser(response.isNull("User") ? null
							: response.getJSONObject("User"));

					// The password comes from the field, not the response, so it is what the user
					// typed.
					String password = passEdt.getText().toString();

					prefs.setUserID(bean.getId());
					prefs.setUsername(bean.getUsername());
					prefs.setPassword(password);
					prefs.setMobile(bean.getMobilePhoneNumber());
					prefs.setCreditLineAuth(CreditLineAuth);

					// Called after prefs are written, so listeners of the login broadcast see the
					// new user.
					loginSuccess();
				} else {
					// Falls back to the generic text when "message" is empty.
					String errorMsg = "系统错误";
					if (!TextUtils.isEmpty(response.getString("message"))) {
						errorMsg = response.getString("message");
					}
					setErrorTips(errorMsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				setErrorTips("系统错误");
			}
		}
	};
	/**
	 * 失败回调
	 */
	Response.ErrorListener errorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			closeLoadingDialog();
			String state = VolleyErrorHelper
					.getMessage(volleyError);
			// Looks the text up by the helper's message string; a state with no entry yields null
			// from the map, which is passed to the toast as it is.
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};
	/**
	 * 广播接收器
	 */
	BroadcastReceiver loginBR = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Login stays disabled until both the phone and password fields have text.
			if (action.equals(MyBroadcast.textChange)) {
				if (TextUtils.isEmpty(mobileEdt.getText().toString()) || TextUtils.isEmpty(passEdt.getText()
						.toString())) {
					loginBtn.setEnabled(false);
				} else {
					loginBtn.setEnabled(true);
				}
			}
		}
	};

	LoadingDialog loadDialog = null;
	Intent intent;

	public LoginDialog(Context context, int theme, int animation, int gravity,
			boolean cancleable, Intent itt) {
		super(context, theme, animation, gravity, cancleable);
		this.intent = itt;
	}

	@Override
	protected View initView() {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_login,
				null);
		mobileEdt = (MyEditText) view.findViewById(R.id.mobileEdt);
		mobileEdt.setInputType(InputType.TYPE_CLASS_NUMBER);
		passEdt = (MyEditText) view.findViewById(R.id.passEdt);
		errorTipsTV = (TextView) view.findViewById(R.id.errorTipsTV);
		loginBtn = (Button) view.findViewById(R.id.loginBtn);
		// Starts disabled; only loginBR turns it on.
		loginBtn.setEnabled(false);
		forgetPassBtn = (TextView) view.findViewById(R.id.forgetPassBtn);
		registerBtn = (TextView) view.findViewById(R.id.registerBtn);

		forgetPassBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetPassBtn.getPaint().setAntiAlias(true);

		loginBtn.setOnClickListener(this);
		forgetPassBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		AndroidTools.keyBoxGone(context, v);
		// Clears old tips even when the tap is then ignored as a double click.
		setErrorTips("");
		if (!ContinuationClickUtils.isFastDoubleClick()) {
			// The network is checked for every button, so register and forgot-password also need a
			// connection.
			if (!AndroidTools.isNetworkConnected(context)) {
				showToast("网络好像不给力");
				return;
			}
			setErrorTips("");
			if (v.getId() == R.id.loginBtn) {// 登录
				toLogin();
			} else if (v.getId() == R.id.registerBtn) {// 注册
				// Register only closes the dialog here.
				dismiss();
			} else if (v.getId() == R.id.forgetPassBtn) {// 忘记密码
				String mobile = mobileEdt.getText().toString();
				// Forgot-password only checks the phone field; a filled field leads to nothing
				// further.
				if (TextUtils.isEmpty(mobile)) {
					setErrorTips("请输入手机号.");
				}
			}
		}
	}

	/**
	 * 设置提示内容
	 * 
	 * @param tips
	 */
	private void setErrorTips(String tips) {
		errorTipsTV.setText(tips);
		// Uses GONE rather than INVISIBLE, so an empty tip takes no space.
		if (TextUtils.isEmpty(tips)) {
			errorTipsTV.setVisibility(View.GONE);
		} else {
			errorTipsTV.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 登录
	 */
	private void toLogin() {
		String mobile = mobileEdt.getText().toString();
		String pass = passEdt.getText().toString();
		// The event call and the MAC lookup run before validation, on every login attempt.
		FMAgent.onEvent();
		String mac = DeviceUtils.getLocalMacAddress(context);
		if (TextUtils.isEmpty(mobile)) {
			setErrorTips("请输入手机号码");
			return;
		} else if (!RegExpValidatorUtils.IsMobile(mobile.replace(" ", ""))) {
			setErrorTips("请输入正确的手机号");
			return;
		} else if (TextUtils.isEmpty(pass)) {
			setErrorTips("请输入密码");
			return;
		} else if (!AndroidTools.isNetworkConnected(context)) {
			showToast("网络好像不给力");
			return;
		} else {
			showLoadingDialog();
			// Results arrive in sLoginListener or errorListener, and both close the loading
			// dialog.
			net.login(mobile, pass, mac, sLoginListener, errorListener);
		}
	}

	/**
	 * 登录成功
	 */
	private void loginSuccess() {
		// Dismisses first, so the receiver is unregistered and the keyboard hidden before the
		// broadcast goes out.
		dismiss();
		MyBroadcast.sendLoginSuccessBroadcast(context);

		showToast("登录成功");
	}

	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		getContext().registerReceiver(loginBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// unregisterReceiver throws if the receiver is not registered, for example on a dismiss
		// with no earlier show; that error is ignored.
		try {
			getContext().unregisterReceiver(loginBR);
		} catch (Exception e) {
		}
	}

	/**
	 * 开启加载中动画
	 */
	private void showLoadingDialog() {
		// Created once and reused for later attempts.
		if (loadDialog == null)
			loadDialog = new LoadingDialog(context);
		loadDialog.show();
	}

	/**
	 * 关闭加载中动画
	 */
	private void closeLoadingDialog() {
		if (loadDialog != null)
			loadDialog.dismiss();
	}

	/**
	 * 显示Toast
	 * 
	 * @param str
	 */
	private void showToast(String str) {
		MyToastHelper.makeText(context, str, 4000)
				.setAnimation(R.style.toast_anim).show();
	}

	@Override
	public void show() {
		MyLog.e(TAG, "show");
		super.show();
		// Registered after the dialog is shown and undone in dismiss, so each show must be paired
		// with a dismiss.
		registerBroadcastReciver();
	}

	@Override
	public void dismiss() {
		MyLog.e(TAG, "dismissSelf");
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					0);
		}
		unRegisterBroadcastReciver();
		super.dismiss();
	}

}
