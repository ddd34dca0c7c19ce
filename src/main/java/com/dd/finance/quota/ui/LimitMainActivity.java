/*
 * Shows the user's credit quota and whether Alipay and QQ are bound, and starts binding or
 * activation from that screen. Each onResume calls initUpLimit, whose sListener fills the balance,
 * credit line, progress ring and both binding badges, and stores the binding flags and UUIDs in
 * fields that onClick reads later. Tapping an unbound row opens the activation prompt when the
 * stored credit-line auth is "-1"; otherwise it starts the bind screen for a result, passing the
 * stored UUID. Confirming the activation prompt requests the current step, and sStepListener opens
 * the matching activation activity.
 */
package com.dd.finance.quota.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.activation.ui.ActivationStep3Activity;
import com.dd.finance.activation.ui.ActivationStep5Activity;
import com.dd.finance.activation.ui.ActivationStep6Activity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.RoundProgressBar;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class LimitMainActivity extends BaseActivity {

	private static final String TAG = LimitMainActivity.class.getSimpleName();
	Button backBtn;
	LinearLayout limitLay, bindAlipayLay, bindQQLay;
	RoundProgressBar roundBar;
	int width = 0;
	TextView QQIcon, availBalanceTv, creditLineTv, alipayIcon, QQTv, alipayTv;
	/**
	 * Both flags start as "0" (unbound) and keep that value until the first UpLimit response
	 * replaces them, so taps made before the data arrives act as if nothing is bound.
	 */
	String isBindQQ = "0", isBindAlipay = "0";
	/**
	 * Stay empty until sListener fills them; onClick passes them unchanged as extras to the bind
	 * screens.
	 */
	String alipayUUID = "", qqUUID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.quota_uplimit_main);
		super.onCreate(savedInstanceState);
		width = getWindowManager().getDefaultDisplay().getWidth();
		backBtn = (Button) findViewById(R.id.backBtn);
		limitLay = (LinearLayout) findViewById(R.id.limitLay);
		roundBar = (RoundProgressBar) findViewById(R.id.roundBar);
		availBalanceTv = (TextView) findViewById(R.id.availBalanceTv);
		creditLineTv = (TextView) findViewById(R.id.creditLineTv);
		bindAlipayLay = (LinearLayout) findViewById(R.id.bindAlipayLay);
		alipayIcon = (TextView) findViewById(R.id.alipayIcon);
		alipayTv = (TextView) findViewById(R.id.alipayTv);
		bindQQLay = (LinearLayout) findViewById(R.id.bindQQLay);
		QQIcon = (TextView) findViewById(R.id.QQIcon);
		QQTv = (TextView) findViewById(R.id.QQTv);

		backBtn.setOnClickListener(this);
		bindQQLay.setOnClickListener(this);
		bindAlipayLay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {// 重复点击过滤
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.bindAlipayLay) {
				// A bound row ignores taps; only the "0" state leads anywhere.
				if (isBindAlipay.equals("0")) {
					// A credit-line auth of "-1" sends the user to the activation prompt instead
					// of the bind screen.
					if (prefs.getCreditLineAuth().equals("-1")) {
						showActivationDialog();
					} else {
						if (isBindAlipay.equals("0")) {
							Intent i = new Intent(this, LimitBindAlipayActivity.class);
							i.putExtra("alipayUUID", alipayUUID);
							// Request code 100 is matched in onActivityResult for the Alipay
							// screen; 101 below is for QQ.
							startActivityForResult(i, 100);
						}
					}
				}
			} else if (v.getId() == R.id.bindQQLay) {
				if (isBindQQ.equals("0")) {
					if (prefs.getCreditLineAuth().equals("-1")) {
						showActivationDialog();
					} else {
						Intent i = new Intent(this, LimitBindQQActivity.class);
						i.putExtra("qqUUID", qqUUID);
						startActivityForResult(i, 101);
					}
				}
			}
		}
	}

	/**
	 * On confirm, this asks the server for the current activation step, and sStepListener opens
	 * the matching step screen.
	 */
	public void showActivationDialog() {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setTitle("激活额度提示");
		alertBuilder.setMessage("您尚未激活额度，快去激活吧");
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The reply goes to sStepListener, and network failures go to eStepListener.
				net.ActivationStepView(sStepListener, eStepListener);
			}
		});
		alertBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	Response.Listener<JSONObject> sStepListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				} else {// 解析成功
					// A missing "result" becomes "-1" and so takes the error branch; for example,
					// {"message":""} shows the generic system-error toast.
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						showToast(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}
						String state = response.isNull("state") ? "" : response.getString("state");// 当前步骤
						// Step mapping is "0" to Step1, "1" to Step3, "2" to Step5 and "3" to
						// Step6; any other value, including a missing state read as "", falls back
						// to Step1.
						if (state.equals("0")) {
							startActivity(new Intent(LimitMainActivity.this, ActivationStep1Activity.class));
						} else if (state.equals("1")) {
							startActivity(new Intent(LimitMainActivity.this, ActivationStep3Activity.class));
						} else if (state.equals("2")) {
							startActivity(new Intent(LimitMainActivity.this, ActivationStep5Activity.class));
						} else if (state.equals("3")) {
							startActivity(new Intent(LimitMainActivity.this, ActivationStep6Activity.class));
						} else {
							startActivity(new Intent(LimitMainActivity.this, ActivationStep1Activity.class));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Response.ErrorListener eStepListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The Volley error is turned into a key, and the user-facing text for it is looked up
			// in HttpState's map.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);// 网络异常
		}
	};

	/**
	 * Shows the loading dialog; each of sListener and eListener closes it, whichever one the
	 * request triggers.
	 */
	private void initUpLimit() {
		MyLog.e(TAG, "initBorrow==============");
		showLoadingDialog();
		net.UpLimit(sListener, eListener);
	}

	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);// 网络异常
		}
	};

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
						showToast(message.equals("") ? "系统错误" : message);
					} else {
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}
						// The formatted strings are used both as display text and as the inputs to
						// the percentage below.
						String availBalance = Tools.formatMoney(response.isNull("availBalance") ? "" : response.getString("availBalance"));
						String creditLine = Tools.formatMoney(response.isNull("creditLine") ? "" : response.getString("creditLine"));
						String step = response.isNull("step") ? "" : response.getString("step");// 当前步骤
						// A missing flag counts as unbound, and the value is kept for onClick's
						// checks.
						isBindQQ = response.isNull("isBindQQ") ? "0" : response.getString("isBindQQ");// 是否绑定QQ(0:否，1:是)
						isBindAlipay = response.isNull("isBindAlipay") ? "0" : response.getString("isBindAlipay");// 是否绑定支付宝(0:否，1:是)
						String CreditRating = response.isNull("CreditRating") ? "" : response.getString("CreditRating");
						String rankingDesc = response.isNull("rankingDesc") ? "" : response.getString("rankingDesc");

						alipayUUID = response.isNull("alipayUUID") ? "" : response.getString("alipayUUID");
						qqUUID = response.isNull("qqUUID") ? "" : response.getString("qqUUID");

						availBalanceTv.setText(availBalance);
						creditLineTv.setText(creditLine);
						// Percentage of the limit still available: if the strings parse as 1500
						// and 5000, 1500 * 100 / 5000 = 30.0, so the ring is set to 30.
						Double _percent = Tools.convertStringToDouble(availBalance) * 100 / Tools.convertStringToDouble(creditLine);
						roundBar.setProgress(_percent.intValue());
						// limitLay is made visible only when both values are above zero; nothing
						// here hides it again, so once shown it stays visible on later refreshes.
						if (!(Tools.convertStringToDouble(creditLine) <= 0) && !(Tools.convertStringToDouble(availBalance) <= 0)) {
							limitLay.setVisibility(View.VISIBLE);
						}
						// Only "1" counts as bound; any other value gets the unbound icon and
						// text.
						if (isBindAlipay.equals("1")) {
							alipayIcon.setBackgroundResource(R.drawable.quota_icon_bind_alipay_on);
							alipayTv.setText("已认证");
							alipayTv.setBackgroundResource(R.color.blue);
						} else {
							alipayIcon.setBackgroundResource(R.drawable.quota_icon_bind_alipay_un);
							alipayTv.setText("未认证");
						}
						if (isBindQQ.equals("1")) {
							QQIcon.setBackgroundResource(R.drawable.quota_icon_bind_qq_on);
							QQTv.setText("已认证");
							QQTv.setBackgroundResource(R.color.orange);
						} else {
							QQIcon.setBackgroundResource(R.drawable.quota_icon_bind_qq_un);
							QQTv.setText("未认证");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK returns are handled; a cancelled bind screen shows nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				// A missing "flag" extra reads as false, so no tip is shown.
				final boolean flag = data.getBooleanExtra("flag", false);
				if (flag) {
					showTipsDialog("您已提交/修改运营商认证，系统将在十分钟之后刷新您的额度，请耐心等待");
				}
			} else if (requestCode == 101) {
				final boolean flag = data.getBooleanExtra("flag", false);
				if (flag) {
					showTipsDialog("您已提交/修改运营商认证，系统将在十分钟之后刷新您的额度，请耐心等待");
				}
			}
		}
	}

	/**
	 * An informational dialog with a single confirm button that only dismisses it.
	 */
	public void showTipsDialog(String tips) {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setTitle("提示");
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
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
		// The quota is re-fetched on every resume, including the first one after onCreate and each
		// return from a bind screen, so the badges reflect any new binding.
		initUpLimit();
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
		super.onDestroy();
	}

}
