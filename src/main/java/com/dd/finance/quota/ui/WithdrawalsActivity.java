/*
 * Runs the withdrawal screen. On creation it fetches the withdrawable balance, fee, description
 * and the user's bank cards, then waits for the user to pick a card from a dropdown and enter an
 * amount, SMS code and payment password. The code request and the final submit both first run the
 * same checks against the chosen card and the fetched balance. The submit button is enabled only
 * while a card is chosen and all four inputs are non-empty. That rule is re-evaluated on every
 * textChange broadcast and on each card pick. Every request shows the loading dialog, which its
 * success listener or the shared eListener closes. A successful withdrawal broadcasts the change
 * and finishes the screen.
 */
package com.dd.finance.quota.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.me.bean.MeBank;
import com.dd.finance.me.ui.MyBankSpinerPopWindow;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawalsActivity extends BaseActivity {
	private static final String TAG = WithdrawalsActivity.class.getSimpleName();
	TextView titleTv, canBalanceTV, feesTV, errorTipsTV, descTV;
	Button backBtn, bindBankBtn, getCodeBtn, submitBtn;
	MyEditText amountEdt, randcodeEdt,mobileEdt,buyPasswordEdt;
	/**
	 * initCanBalance and initFee stay null until the init response succeeds; initCanBalance is the
	 * ceiling the amount checks compare against.
	 */
	String initCanBalance, initFee, initDesc = "";
	MyBankSpinerPopWindow bankPop;
	/**
	 * Filled only by the init response; the popup is given this same list object.
	 */
	ArrayList<MeBank> bankList;
	/**
	 * Set only by a popup item click; while null, both the code request and the submit stop at the
	 * first check.
	 */
	MeBank currMeBank;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.quota_withdrawals);
		super.onCreate(savedInstanceState);
		bankList = new ArrayList<MeBank>();
		initView();
		WithdrawalsInit();
		registerBroadcastReciver();
	}

	private void initView() {
		backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);

		descTV = (TextView) findViewById(R.id.descTV);

		canBalanceTV = (TextView) findViewById(R.id.canBalanceTV);
		feesTV = (TextView) findViewById(R.id.feesTV);

		bindBankBtn = (Button) findViewById(R.id.bindBankBtn);
		bindBankBtn.setOnClickListener(this);

		amountEdt = (MyEditText) findViewById(R.id.amountEdt);
		mobileEdt = (MyEditText) findViewById(R.id.mobileEdt);
		mobileEdt.setText(prefs.getMobile());

		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		getCodeBtn.setOnClickListener(this);
		randcodeEdt = (MyEditText) findViewById(R.id.randcodeEdt);
		buyPasswordEdt = (MyEditText) findViewById(R.id.buyPasswordEdt);

		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);

		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Every accepted click first clears the previous error text.
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.getCodeBtn) {
				getVerifyCode();
			} else if (v.getId() == R.id.bindBankBtn) {
				showBankPopWindows();
			} else if (v.getId() == R.id.submitBtn) {
				Withdrawals();
			}
		}

	}

	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	private void WithdrawalsInit() {
		showLoadingDialog();
		net.WithdrawalsInit(sInitListener, eListener);
	}

	Response.Listener<JSONObject> sInitListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject json) {
			closeLoadingDialog();
			try {
				if (json == null) {
					showToast("服务器未返回数据.");
					return;
				}
				// A missing result becomes "-1" and counts as failure. A negative result shows the
				// server message, or a generic error if it is empty, in errorTipsTV. On success a
				// non-empty message is shown as a toast instead.
				int result = Tools.convertStringToInt(json.isNull("result") ? "-1"
						: json.getString("result"));
				String message = json.isNull("message") ? "" : json
						.getString("message");
				if (result < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
					return;
				}

				if (!TextUtils.isEmpty(message)) {
					showToast(message);
				}

				initCanBalance = Tools.formatMoney(json.isNull("canBalance") ? ""
						: json.getString("canBalance"));
				initFee = Tools.formatMoney(json.isNull("fee") ? "" : json
						.getString("fee"));
				initDesc = json.isNull("desc") ? "" : json.getString("desc");

				descTV.setText(initDesc);
				canBalanceTV.setText("可提现金额:"+initCanBalance+"元");
				feesTV.setText("手续费:"+initFee+"元");
				JSONArray BankCardInfoList = json.isNull("BankCardInfoList") ? null
						: json.getJSONArray("BankCardInfoList");

				// Each card is appended to bankList with missing fields stored as empty strings;
				// init runs only from onCreate, so the list is filled once.
				if (BankCardInfoList != null && BankCardInfoList.length() > 0) {

					for (int i = 0; i < BankCardInfoList.length(); i++) {
						JSONObject jo = BankCardInfoList.getJSONObject(i);
						MeBank bean = new MeBank();
						bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
						bean.setBankName(jo.isNull("bankName") ? "" : jo
								.getString("bankName"));
						bean.setCardMake(jo.isNull("cardMake") ? "" : jo
								.getString("cardMake"));
						bean.setCardIcon(jo.isNull("cardIcon") ? "" : jo
								.getString("cardIcon"));

						bankList.add(bean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};
	/**
	 * 获取验证码
	 */
	private void getVerifyCode() {
		// Checks run in order: card chosen, amount non-empty, amount passes IsDecimal2, amount not
		// above the balance. For example, with a balance of 100.00 an amount of 150 is rejected
		// and no code is requested.
		String amount = amountEdt.getText().toString();
		if(currMeBank==null){
			setErrorTips("请选择您的银行卡");
			return;
		}else if(TextUtils.isEmpty(amount)){
			setErrorTips("请输入金额");
			return;
		}else if(!RegExpValidatorUtils.IsDecimal2(amount)){
			setErrorTips("请输入正确的金额(格式0.00)");
			return;
		}else if(Tools.convertStringToDouble(amount)>Tools.convertStringToDouble(initCanBalance)){
			setErrorTips("您申请的提现金额已经超过可提现金额");
			return;
		}
		showLoadingDialog();
		// The code goes to the mobile number stored in prefs, not to the text in mobileEdt.
		net.verify(prefs.getMobile(), "WITHDRAWALS",
				sVerifyListener, eListener);
	}
	Response.Listener<JSONObject> sVerifyListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject json) {
			closeLoadingDialog();
			try {
				if (json == null) {
					showToast("服务器未返回数据.");
					return;
				}
				int result = Tools.convertStringToInt(json.isNull("result") ? "-1"
						: json.getString("result"));
				String message = json.isNull("message") ? "" : json
						.getString("message");
				if (result < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
					return;
				}
				showToast("验证码已发送至您的手机");
				// The button lock is posted only after the server confirms the code was sent, so a
				// failed request leaves the button usable.
				handler.post(lockGetVifiryCodeBtn);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * 提交提现申请
	 */
	private void Withdrawals() {
		// Randcode and password are sent as typed; their non-emptiness is enforced only through
		// the submit button's enabled state.
		String amount = amountEdt.getText().toString();
		String randcode = randcodeEdt.getText().toString();
		String buy_password = buyPasswordEdt.getText().toString();
		
		if(currMeBank==null){
			setErrorTips("请选择您的银行卡");
			return;
		}else if(TextUtils.isEmpty(amount)){
			setErrorTips("请输入金额");
			return;
		}else if(!RegExpValidatorUtils.IsDecimal2(amount)){
			setErrorTips("请输入正确的金额(格式0.00)");
			return;
		}else if(Tools.convertStringToDouble(amount)>Tools.convertStringToDouble(initCanBalance)){
			setErrorTips("您申请的提现金额已经超过可提现金额");
			return;
		}
		showLoadingDialog();
		// As with the code request, the mobile sent is the one from prefs.
		net.Withdrawals(currMeBank.getId(), amount, prefs.getMobile(), randcode, buy_password,
				sWithdrawalsListener, eListener);
	}

	Response.Listener<JSONObject> sWithdrawalsListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject json) {
			closeLoadingDialog();
			try {
				if (json == null) {
					showToast("服务器未返回数据.");
					return;
				}
				int result = Tools.convertStringToInt(json.isNull("result") ? "-1"
						: json.getString("result"));
				String message = json.isNull("message") ? "" : json
						.getString("message");
				if (result < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
					return;
				}
				if (!TextUtils.isEmpty(message)) {
					showToast(message);
				}
				// Broadcast before finishing so listening screens can refresh their balances.
				MyBroadcast.sendWithdrawalsBroadcast(WithdrawalsActivity.this);
				finish();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Shared by all three requests. It turns the Volley error into a state key and shows the text
	 * mapped to that key in HttpState.
	 */
	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, ("state:" + state + "===errorMsg:" + errorMsg));
			showToast(errorMsg);
		}
	};
	/**
	 * Kept as a field so onDestroy can cancel a running countdown.
	 */
	CountDownTimer mCountdownTimer = null;
	Runnable lockGetVifiryCodeBtn = new Runnable() {

		@Override
		public void run() {
			getCodeBtn.setEnabled(false);
			// 2 * 60 * 1000 + 1 is 120001 ms with 1000 ms ticks. Integer division by 1000 makes
			// the label count down from about 120 seconds, and onFinish re-enables the button.
			mCountdownTimer = new CountDownTimer(2 * 60 * 1000 + 1, 1000) {
				public void onTick(long millisUntilFinished) {
					getCodeBtn.setText("(" + millisUntilFinished / 1000
							+ "s)后重新获取");
				}

				public void onFinish() {
					getCodeBtn.setEnabled(true);
					getCodeBtn.setText("获取验证码");
				}
			};
			mCountdownTimer.start();

		}
	};

	/**
	 * 选择银行卡
	 */
	private void showBankPopWindows() {
		// The popup is built once, on first use, with its width copied from bindBankBtn at that
		// moment; later calls only show it again.
		if (bankPop == null) {
			bankPop = new MyBankSpinerPopWindow(
					WithdrawalsActivity.this,
					bankList,
					new MyBankSpinerPopWindow.OnListViewItemClickListener() {
						@Override
						public void onItemClick(MeBank bean) {
							WithdrawalsActivity.this.currMeBank = bean;
							// The label is the bank name plus the last four characters of
							// cardMake. Math.max keeps substring in range for shorter values, so
							// "123" shows whole.
							bindBankBtn.setText(currMeBank.getBankName()+"("+currMeBank.getCardMake().substring(Math.max(0, currMeBank.getCardMake().length()-4))+")");
							// 设置值
							if (currMeBank != null
									&& !TextUtils.isEmpty(amountEdt
											.getText().toString())
									&& !TextUtils
											.isEmpty(mobileEdt
													.getText()
													.toString())
									&& !TextUtils.isEmpty(randcodeEdt
											.getText().toString())
										&& !TextUtils.isEmpty(buyPasswordEdt
												.getText().toString())) {
								submitBtn.setEnabled(true);
							} else {
								submitBtn.setEnabled(false);
							}

						}
					});

			bankPop.setWidth(bindBankBtn.getWidth());
		}
		// Drops down under the card button, shifted 5 pixels up.
		bankPop.showAsDropDown(bindBankBtn, 0, -5);
	}

	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Re-checks on every textChange broadcast whether a card and all four inputs are
			// present.
			if (action.equals(MyBroadcast.textChange)) {
				if (currMeBank != null
						&& !TextUtils.isEmpty(amountEdt.getText()
								.toString())
						&& !TextUtils
								.isEmpty(mobileEdt.getText()
										.toString())
						&& !TextUtils.isEmpty(randcodeEdt.getText()
								.toString())
							&& !TextUtils.isEmpty(buyPasswordEdt.getText().toString())){
					submitBtn.setEnabled(true);
				} 
				else {
					submitBtn.setEnabled(false);
				}

			}
		}
	};

	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		
		// Registered in onCreate and unregistered in onDestroy.
		registerReceiver(myBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		try {
			// Any exception from unregistering is swallowed, so onDestroy always goes on to its
			// remaining cleanup.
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
		unRegisterBroadcastReciver();	
		// Removes a pending lock runnable and cancels the timer, so no callback touches getCodeBtn
		// after the screen is destroyed.
		handler.removeCallbacks(lockGetVifiryCodeBtn);
		if (mCountdownTimer != null) mCountdownTimer.cancel();
		super.onDestroy();
	}
}
