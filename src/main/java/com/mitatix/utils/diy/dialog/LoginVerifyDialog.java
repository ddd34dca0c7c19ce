/*
 * Asks the user to re-enter their password and compares it with prefs.getPassword(). The stored
 * mobile number is shown with its middle group masked. Text-change broadcasts, received between
 * show and dismiss, enable the confirm button. A match sends the pass-verify-success broadcast and
 * closes the dialog, and every dismiss, whether by cancel, by success or otherwise, sends the
 * pass-verify-close broadcast.
 */
package com.mitatix.utils.diy.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dd.finance.R;
import com.mitatix.utils.base.BaseDialog;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;
import com.mitatix.utils.tools.RegExpValidatorUtils;

@SuppressWarnings("unused")
public class LoginVerifyDialog extends BaseDialog {

	private final static String TAG = LoginVerifyDialog.class.getSimpleName();

	/**
	 * 手机号
	 */
	TextView mobileTV;
	/**
	 * 密码编辑框
	 */
	MyEditText passEdt;
	/**
	 * 错误提示
	 */
	TextView errorTipsTV;
	/**
	 * 取消
	 */
	Button cancelBtn;
	/**
	 * 确定
	 */
	Button confirmBtn;
	/**
	 * 广播接收器
	 */
	BroadcastReceiver loginBR = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(MyBroadcast.textChange)) {
				// Only the password matters here, since the mobile is shown as text and cannot be
				// edited.
				if (!TextUtils.isEmpty(passEdt.getText().toString())) {
					confirmBtn.setEnabled(true);
				} else {
					confirmBtn.setEnabled(false);
				}
			}
		}
	};

	MySharedPreferences prefs;

	public LoginVerifyDialog(Context context, int theme, int animation,
			int gravity, boolean cancleable) {
		super(context, theme, animation, gravity, cancleable);
		prefs = new MySharedPreferences(context);
	}

	@Override
	protected View initView() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.dialog_login_verify, null);
		mobileTV = (TextView) view.findViewById(R.id.mobileTV);
		passEdt = (MyEditText) view.findViewById(R.id.passEdt);
		errorTipsTV = (TextView) view.findViewById(R.id.errorTipsTV);
		cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
		confirmBtn = (Button) view.findViewById(R.id.confirmBtn);

		cancelBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);

		// Stays disabled until loginBR sees a non-empty password.
		confirmBtn.setEnabled(false);
		
		// Needs at least three space-separated groups from getRuleText, or ruleStr[2] throws; e.g.
		// "138 1234 5678" is shown as "138 **** 5678".
		String[] ruleStr = RegExpValidatorUtils.getRuleText(prefs.getMobile()).split(" ");
		mobileTV.setText(new StringBuilder(ruleStr[0]).append(" **** ")
				.append(ruleStr[2]).toString());

		return view;
	}

	@Override
	public void onClick(View v) {
		AndroidTools.keyBoxGone(context, v);
		// Clears the previous error on every tap, even on taps that are then ignored.
		setErrorTips("");
		if (!ContinuationClickUtils.isFastDoubleClick()) {
			if (v.getId() == R.id.cancelBtn) {// 取消
				dismiss();
			} else if (v.getId() == R.id.confirmBtn) {// 确定
				toLoginVerify();
			}
		}
	}

	/**
	 * 设置提示内容
	 * 
	 * @param tips
	 */
	private void setErrorTips(String tips) {
		// Unlike LoginDialog, this does not change visibility; an empty text just leaves the view
		// blank.
		errorTipsTV.setText(tips);
	}

	/**
	 * 校验登录密码
	 */
	private void toLoginVerify() {
		String password = passEdt.getText().toString();
		// Exact string match against the stored value; a wrong entry keeps the dialog open with an
		// error.
		if (password.equals(prefs.getPassword())) {
			// Sent before dismiss, so listeners get the success broadcast ahead of the close
			// broadcast.
			MyBroadcast.sendPassVerifySuccessBroadcast(context);
			dismiss();
		} else {
			setErrorTips("您输入的密码错误.");
		}
	}
	
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		getContext().registerReceiver(loginBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Ignores the error unregisterReceiver raises when the receiver was never registered.
		try {
			getContext().unregisterReceiver(loginBR);
		} catch (Exception e) {
		}
	}

	@Override
	public void show() {
		MyLog.e(TAG, "show");
		super.show();
		// Registering after show ties the receiver to the time the dialog is visible; dismiss
		// unregisters it.
		registerBroadcastReciver();
	}

	@Override
	public void dismiss() {
		MyLog.e(TAG, "dismissSelf");
		// Sent on every dismiss, so a successful check is also followed by a close broadcast.
		MyBroadcast.sendPassVerifyCloseBroadcast(context);
		unRegisterBroadcastReciver();
		super.dismiss();
	}

}
