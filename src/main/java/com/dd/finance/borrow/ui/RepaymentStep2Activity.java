/*
 * Runs the second step of a loan repayment. On creation it sends the repayment parameters from the
 * Intent to the server, and sStep2Listener stores the returned card, balance, useMxb, useDjb and
 * repayment amounts before calling fillView. fillView decides whether the bank card must pay part
 * of the total, and if so it shows the card rows and the code field. The code button calls
 * VerifyRepay, whose reply stores orderNo and starts a two-minute countdown. Submit stays disabled
 * until fillView enables it; it then sends everything, including orderNo and the entered password,
 * through LycheeRepayment3, and on success broadcasts and closes.
 */
package com.dd.finance.borrow.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.androidquery.AQuery;
import com.dd.finance.R;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class RepaymentStep2Activity extends BaseActivity {
	private final static String TAG = RepaymentStep2Activity.class
			.getSimpleName();
	AQuery aQuery;
	Button backBtn;
	TextView titleTv;
	TextView totalAmountTv;
	TextView amountBalanceTv;
	TextView useMxbTv;
	TextView repaymentAmountTv;
	MyEditText buyPasswordEdt;
	Button submitBtn;
	String amountBalance;

	String contractId = "";
	String planId = "";
	String RepaymentType = "";
	String billMonth = "";
	String useMxb = "";
	String useDjb = "";

	TextView errorTipsTV;

	private RelativeLayout randcodeRl;
	private TextView cardIconImg;
	private LinearLayout bankCardLL;
	private LinearLayout bankMobileLL;
	private TextView bankNameTV;
	private TextView binkCardNum;
	private TextView binkCardMobile;
	private MyEditText randcodeEdt;
	private Button getCodeBtn;

	String bankName = "";
	String cardIcon = "";
	private String cardNumber = "";
	private String mobile = "";
	String totalAmount;
	String repaymentAmount;
	private double dAllCounts;
	private String orderNo = "";
	private String bankCardID = "";
	public Handler handler;

	/**
	 * Handles the reply to the code request. A missing result field is read as -1, and any result
	 * below zero shows the server message, or a default error text when it is empty. Otherwise
	 * orderNo is kept for the final submit and the countdown is posted to the main-thread handler.
	 * If orderNo is absent, getString throws, the exception is only printed, and no countdown
	 * starts.
	 */
	Response.Listener<JSONObject> sVerifyRepayListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				closeLoadingDialog();
				if (response == null) {
					showToast("服务器未返回数据!");
				} else {
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? ""
							: response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						orderNo = response.getString("orderNo");
						showToast("验证码已发送至您的手机");
						handler.post(lockGetVifiryCodeBtn);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * A transport failure on the code request maps Volley's message through HttpState's table to a
	 * toast text and closes the whole screen, unlike eStep3Listener, which keeps it open.
	 */
	Response.ErrorListener eVerifyRepayListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
			finish();
		}
	};
	/**
	 * Overwrites the Intent values of amountBalance, useMxb and useDjb with the server's values,
	 * formatted by Tools.formatMoney; an absent field becomes formatMoney of an empty string.
	 * totalAmount is not updated, so fillView compares against the Intent value. Any exception
	 * skips fillView, and submit then stays disabled.
	 */
	Response.Listener<JSONObject> sStep2Listener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? ""
							: response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}

						bankName = response.isNull("bankName") ? "" : response
								.getString("bankName");
						cardIcon = response.isNull("cardIcon") ? "" : response
								.getString("cardIcon");
						cardNumber = response.isNull("cardNumber") ? ""
								: response.getString("cardNumber");
						mobile = response.isNull("mobile") ? "" : response
								.getString("mobile");
						amountBalance = Tools.formatMoney(response
								.isNull("amountBalance") ? "" : response
								.getString("amountBalance"));
						useMxb = Tools.formatMoney(response.isNull("useMxb") ? ""
								: response.getString("useMxb"));
						useDjb = Tools.formatMoney(response.isNull("useDjb") ? ""
								: response.getString("useDjb"));
						repaymentAmount = Tools.formatMoney(response
								.isNull("repaymentAmount") ? "" : response
								.getString("repaymentAmount"));
						fillView();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On a non-negative result, the optional message is toasted and back() broadcasts and closes.
	 * A negative result leaves the screen open with the error shown, so the user can correct the
	 * input and submit again.
	 */
	Response.Listener<JSONObject> sStep3Listener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? ""
							: response.getString("message");
					if (result < 0) {
						setErrorTips(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}
						back();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Without the step-two data the screen cannot be filled, so a failure closes it.
	 */
	Response.ErrorListener eStep2Listener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
			finish();
		}
	};

	/**
	 * The failure text goes into errorTipsTV and the screen stays open, so the submit can be
	 * retried.
	 */
	Response.ErrorListener eStep3Listener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			setErrorTips(errorMsg);
		}
	};

	/**
	 * Kept as a field so onDestroy can cancel it; it stays null until the first successful code
	 * request.
	 */
	CountDownTimer mCountdownTimer = null;
	/**
	 * Disables the code button for the countdown, so a second request is only possible after
	 * onFinish re-enables it. Each run creates a new timer and replaces the field.
	 */
	Runnable lockGetVifiryCodeBtn = new Runnable() {
		@Override
		public void run() {
			getCodeBtn.setEnabled(false);
			// Runs for two minutes plus 1 ms and ticks every second; the label shows the remaining
			// whole seconds, truncated by integer division.
			mCountdownTimer = new CountDownTimer(1000 * 60 * 2 + 1, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					getCodeBtn.setText("(" + millisUntilFinished / 1000
							+ "s)后重新获取");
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every extra is null if the Intent lacks it. The handler is created here, before any
		// reply can post to it. initView must run before RepaymentStep2, because the listeners
		// write to the views it looks up.
		this.setContentView(R.layout.repayment_step2);
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(this);
		handler = new Handler();
		contractId = getIntent().getStringExtra("contractId");
		planId = getIntent().getStringExtra("planId");
		RepaymentType = getIntent().getStringExtra("RepaymentType");
		billMonth = getIntent().getStringExtra("billMonth");
		totalAmount = getIntent().getStringExtra("totalAmount");
		amountBalance = getIntent().getStringExtra("amountBalance");
		useMxb = getIntent().getStringExtra("useMxb");
		useDjb = getIntent().getStringExtra("useDjb");
		bankCardID = getIntent().getStringExtra("bankCardID");
		mobile = getIntent().getStringExtra("mobile");
		initView();
		RepaymentStep2();
	}

	/**
	 * The card, mobile and code rows start hidden and submit starts disabled, until fillView knows
	 * whether the card is needed.
	 */
	private void initView() {
		backBtn = (Button)this.findViewById(R.id.backBtn);
		titleTv = (TextView)this.findViewById(R.id.titleTv);

		cardIconImg   = (TextView)this.findViewById(R.id.cardIconImg);
		bankNameTV    = (TextView)this.findViewById(R.id.bankNameTV);
		bankCardLL    = (LinearLayout)this.findViewById(R.id.bankCardLL);
		bankMobileLL  = (LinearLayout)this.findViewById(R.id.bankMobileLL);
		binkCardNum   = (TextView)this.findViewById(R.id.binkCardNum);
		binkCardMobile= (TextView)this.findViewById(R.id.binkCardMobile);

		totalAmountTv = (TextView)this.findViewById(R.id.totalAmountTv);
		amountBalanceTv = (TextView)this.findViewById(R.id.amountBalanceTv);
		useMxbTv = (TextView)this.findViewById(R.id.useMxbTv);
		repaymentAmountTv = (TextView)this.findViewById(R.id.repaymentAmountTv);
		randcodeRl = (RelativeLayout)this.findViewById(R.id.randcodeRl);
		buyPasswordEdt  = (MyEditText)this.findViewById(R.id.buyPasswordEdt);
		randcodeEdt  = (MyEditText)this.findViewById(R.id.randcodeEdt);
		getCodeBtn = (Button)this.findViewById(R.id.getCodeBtn);
		getCodeBtn.setEnabled(true);

		errorTipsTV = (TextView)this.findViewById(R.id.errorTipsTV);
		submitBtn = (Button)this.findViewById(R.id.submitBtn);

		cardIconImg.setVisibility(View.GONE);
		bankNameTV.setVisibility(View.GONE);
		bankCardLL.setVisibility(View.GONE);
		bankMobileLL.setVisibility(View.GONE);
		randcodeRl.setVisibility(View.GONE);

		getCodeBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		submitBtn.setEnabled(false);
	}

	private void fillView() {
		// Adds balance and useMxb, formats the sum with up to nine fraction digits rounding up,
		// strips grouping commas and parses it again. For example, 1234.5 + 100.25 formats as
		// 1,334.75 and parses back to 1334.75. The result stays in dAllCounts for RepaymentStep3's
		// code check.
		double dAllCount = Tools.convertStringToDouble(Tools
				.formatMoney(amountBalance))
				+ Tools.convertStringToDouble(Tools.formatMoney(useMxb));
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(9);
		format.setRoundingMode(RoundingMode.UP);
		dAllCounts = Tools.convertStringToDouble(format.format(dAllCount)
				.replace(",", ""));

		// Balance and Mxb do not cover the total: the bank card pays the rest
		if (dAllCounts < Tools.convertStringToDouble(totalAmount)) {
			cardIconImg.setVisibility(View.VISIBLE);
			bankNameTV.setVisibility(View.VISIBLE);
			bankCardLL.setVisibility(View.VISIBLE);
			bankMobileLL.setVisibility(View.VISIBLE);
			randcodeRl.setVisibility(View.VISIBLE);

			bankNameTV.setText(bankName);
			binkCardNum.setText(cardNumber);
			binkCardMobile.setText(mobile);
		} else {
			cardIconImg.setVisibility(View.GONE);
			bankNameTV.setVisibility(View.GONE);
			bankCardLL.setVisibility(View.GONE);
			bankMobileLL.setVisibility(View.GONE);
			randcodeRl.setVisibility(View.GONE);
		}
		totalAmountTv.setText("￥ " + totalAmount);
		amountBalanceTv.setText("￥ " + amountBalance);
		useMxbTv.setText("￥ " + useMxb);
		repaymentAmountTv.setText("￥ " + repaymentAmount);
		// This is the only place submit is enabled, so a submit cannot happen before the step-two
		// reply is shown.
		submitBtn.setEnabled(true);
	}

	/**
	 * An empty string clears the message; onClick does this before every action, so old errors
	 * disappear.
	 */
	private void setErrorTips(String message) {
		MyLog.e(TAG, "error=" + message);
		errorTipsTV.setText(message);
	}

	@Override
	public void onClick(View v) {
		// BaseActivity's filterClick decides whether the click is handled at all; when it returns
		// false, nothing happens.
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.submitBtn) {
				RepaymentStep3();
			} else if (v.getId() == R.id.getCodeBtn) {
				showLoadingDialog();
				// Uses repaymentAmount from the step-two reply. The code button is only visible
				// after fillView has shown the card rows, so that reply has already arrived.
				net.VerifyRepay(bankCardID, mobile,
						repaymentAmount, sVerifyRepayListener,
						eVerifyRepayListener);
			}
		}
	}

	// 还款第二步
	private void RepaymentStep2() {
		showLoadingDialog();

		// Sends the Intent-supplied amounts; sStep2Listener then replaces them with the server's
		// values.
		net.RepaymentStep2(contractId, planId, billMonth, bankCardID, mobile,
				amountBalance, useMxb, useDjb, sStep2Listener,
				eStep2Listener);
	}

	private void RepaymentStep3() {
		String buy_password = buyPasswordEdt.getText().toString();
		String randcode = randcodeEdt.getText().toString();
		// The password is always required. The code is required only when balance plus useMxb is
		// below totalAmount, the same test that showed the code field. For example, with total
		// 500, balance 300 and useMxb 100, 400 < 500, so an empty code is rejected. When no code
		// was requested, orderNo is sent as an empty string.
		if (TextUtils.isEmpty(buy_password)) {
			setErrorTips("请输入交易密码!");
		} else if (dAllCounts < Tools.convertStringToDouble(totalAmount)
				&& TextUtils.isEmpty(randcode)) {
			setErrorTips("验证码不能为空!");
		} else {
			showLoadingDialog();
			net.LycheeRepayment3(RepaymentType, contractId, planId,
					billMonth, bankCardID, mobile, amountBalance, useMxb, useDjb,
					randcode, orderNo, buy_password, sStep3Listener, eStep3Listener);
		}
	}

	/**
	 * Sends the repayment broadcast and then closes; it is called only after a successful step
	 * three.
	 */
	private void back() {
		MyBroadcast.sendRepaymentBroadcast(this);
		finish();
	}

	/**
	 * These lifecycle overrides only log before delegating to the superclass.
	 */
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
		// Drops a post that has not run yet and stops a countdown already started.
		this.handler.removeCallbacks(lockGetVifiryCodeBtn);
		if (mCountdownTimer != null) mCountdownTimer.cancel();
		super.onDestroy();
	}
}
