/*
 * Shows a confirmation screen for a loan application and submits it. The figures arrive as Intent
 * extras from the previous step. onCreate reads the extras into fields, initView binds the views
 * and listeners, and fillView writes the bank card and amounts into them; initView must run first
 * because fillView uses the bound views. Submitting needs the agreement box to be checked and
 * sends the request with the device MAC. A non-negative result broadcasts, toasts and closes the
 * screen; negative results and network errors keep the user on it.
 */
package com.dd.finance.borrow.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.androidquery.AQuery;
import com.dd.finance.R;
import com.dd.finance.me.bean.MeBank;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class BorrowSecondActivity extends BaseActivity {
	private static final String TAG = BorrowSecondActivity.class.getSimpleName();

	AQuery aQuery;

	Button backBtn;
	TextView titleTv;
	
	MeBank bankBean;
	
	ImageView cardIconImg;
	TextView bankNameTV;
	TextView cardNumberTV;
	TextView loanMoneyTV;
	TextView totalMoneyTV;
	LinearLayout tenorLay;
	TextView tenorTV;
	TextView downMoneyTV;
	TextView downMoneyDateTV;
	TextView perMonthMoneyTV;
	TextView cycleDayTV;
	CheckBox checkBox;
	TextView protocolTV;
	TextView errorTipsTV;
	Button submitBtn;
	
	/**
	 * These values are filled from extras of the same names in onCreate, then shown or sent
	 * exactly as received, with no parsing here.
	 */
	String balanceType = "";
	String buy_password = "";		// 买点密码
	String loanMoney = "";			// 借款金额
	String downMoney = "";			// 首期金
	String perMonthMoney = "";		// 每月金额
	String tenor = "";				// 期限
	String totalMoney = "";			//返款总金额
	String cycleDay = "";           //每月还款日
	String downDate = "";			//自己计算的首期还款日
	String pdUUID = ""; //借款ID
	
	private String _bankCardId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.borrow_step2);
		super.onCreate(savedInstanceState);

		aQuery = new AQuery(this);
		pdUUID = getIntent().getStringExtra("pdUUID");
		balanceType= getIntent().getStringExtra("balanceType");
		buy_password= getIntent().getStringExtra("buy_password");
		loanMoney= getIntent().getStringExtra("loanMoney");
		downMoney= getIntent().getStringExtra("downMoney");
		perMonthMoney =getIntent().getStringExtra("perMonthMoney");
		tenor= getIntent().getStringExtra("tenor");
		totalMoney= getIntent().getStringExtra("totalMoney");
		cycleDay = getIntent().getStringExtra("cycleDay");
		downDate = getIntent().getStringExtra("downDate");
		
		// bankBean is read as a serialized MeBank; fillView takes its icon, bank name and card
		// text from it.
		bankBean = (MeBank) getIntent().getSerializableExtra("bankBean");
		initView();
		
		fillView();
	}
	
	private void initView() {
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		
		cardIconImg = (ImageView) findViewById(R.id.cardIconImg);
		bankNameTV = (TextView) findViewById(R.id.bankNameTV);
		cardNumberTV = (TextView) findViewById(R.id.cardNumberTV);
		loanMoneyTV = (TextView) findViewById(R.id.loanMoneyTV);
		totalMoneyTV = (TextView) findViewById(R.id.totalMoneyTV);
		tenorLay = (LinearLayout) findViewById(R.id.tenorLay);
		tenorTV = (TextView) findViewById(R.id.tenorTV);
		downMoneyTV = (TextView) findViewById(R.id.downMoneyTV);
		downMoneyDateTV = (TextView) findViewById(R.id.downMoneyDateTV);
		perMonthMoneyTV = (TextView) findViewById(R.id.perMonthMoneyTV);
		cycleDayTV= (TextView) findViewById(R.id.cycleDayTV);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		// setChecked runs before the listener is attached, so no callback fires while submitBtn is
		// still unbound; after that the button's enabled state follows the box.
		checkBox.setChecked(true);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					submitBtn.setEnabled(true);
				} else {
					submitBtn.setEnabled(false);
				}
			}
		});
		protocolTV = (TextView) findViewById(R.id.protocolTV);
		protocolTV.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		protocolTV.setOnClickListener(this);
		// Only "B002" and "B003" change the agreement label; any other type keeps the layout's own
		// text.
		if (balanceType.equals("B002")) {
			protocolTV.setText("我已阅读并同意《小额借款服务协议》");	
		} else if (balanceType.equals("B003")) {
			protocolTV.setText("我已阅读并同意《借款服务协议》");
		}
		
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);

		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}


	private void fillView() {
		// Only "B003" shows the tenor row and "B002" hides it; other types leave the layout's
		// visibility as it is.
		if (balanceType.equals("B002")) {
			tenorLay.setVisibility(View.GONE);
		} else if (balanceType.equals("B003")) {
			tenorLay.setVisibility(View.VISIBLE);
		}
		
		// The icon loads only when a source is present, with memory and file caching on,
		// AQuery.INVISIBLE as the fallback and a fade-in for network loads.
		if (!TextUtils.isEmpty(bankBean.getCardIcon())) {
			aQuery.id(cardIconImg).image(bankBean.getCardIcon(), true, true, 0, AQuery.INVISIBLE, null, AQuery.FADE_IN_NETWORK, 1.0F);
		}
		bankNameTV.setText(bankBean.getBankName());
		cardNumberTV.setText(bankBean.getCardMake());
		// Amounts show as the yuan sign, a tab and the raw string, e.g. loanMoney "5000" gives
		// "￥\t5000"; the loan and total amounts are drawn in red.
		loanMoneyTV.setText("￥\t" + loanMoney);
		loanMoneyTV.setTextColor(Color.RED);
		totalMoneyTV.setText("￥\t" + totalMoney);
		totalMoneyTV.setTextColor(Color.RED);
		// Unit text wraps the raw values, e.g. tenor "6" shows "6期" and cycleDay "15" shows
		// "每月15日".
		tenorTV.setText(tenor + "期");
		downMoneyTV.setText("￥\t" + downMoney);
		downMoneyDateTV.setText(downDate);
		perMonthMoneyTV.setText("￥\t" + perMonthMoney);
		cycleDayTV.setText("每月" + cycleDay +"日");
	}

	/**
	 * Logs the tip and shows it under the form; onClick passes "" to clear the previous tip on
	 * each accepted click.
	 */
	private void setErrorTips(String tips) {
		MyLog.e(TAG, "error=" + tips);
		errorTipsTV.setText(tips);
	}

	@Override
	public void onClick(View v) {
		// The actions run only when the base class's filterClick accepts the click.
		if (super.filterClick(v)) {
			setErrorTips("");
			
			if (v.getId() == R.id.backBtn) {
				finish();
			}  else if (v.getId() == R.id.protocolTV) { // 相关协议
				Intent itt = new Intent(this, ProtocolWebViewActivity.class);
				itt.putExtra("agreement", "loanConfirm");
				startActivity(itt);
			} else if (v.getId() == R.id.submitBtn) {
				BorrowApply3();
			}
		}
	}
	
	// 第三步：提交借款申请 
	private void BorrowApply3() {
		// The MAC address is read before validation and passed to the request as the mac argument.
		String mac = DeviceUtils.getLocalMacAddress(this);

		// 校验数据有效性
		if (!checkBox.isChecked()) {
			// This path is reached only if the box is unchecked, and then a tip is shown instead
			// of sending.
			setErrorTips("请先勾选相关协议");
		} else {
			showLoadingDialog();
			// Sends the type, the card id from bankBean, the amount, tenor, buy_password, pdUUID
			// and MAC; whichever listener runs closes the loading dialog opened above.
			net.BorrowApply3(balanceType, bankBean.getId(), loanMoney, tenor, buy_password,pdUUID,mac,
					sListener, eListener);
		}

	}
	
	
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
					return;
				}
				// A missing "result" counts as "-1", so it takes the error path; e.g.
				// {"result":"-3","message":""} shows "系统错误", while a non-empty message is shown as
				// it is.
				int result = Tools.convertStringToInt(response.isNull("result")?"-1":response.getString("result"));
				String message = response.isNull("message")?"":response.getString("message");
				
				if (result < 0) { // 有异常
					setErrorTips(message.equals("") ? "系统错误" : message);
					return;
				}

				if (!TextUtils.isEmpty(message)) {
				}
				// Any result of 0 or more counts as success, so the code sends the borrow
				// broadcast, confirms with a toast and closes the activity.
				MyBroadcast.sendBorrowBroadcast(BorrowSecondActivity.this); // 发送广播
				showToast("您的借款申请已经成功提交，结果请查询借款明细");
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This runs on every path through the try, including the early returns for a null
				// body or an error result.
				fillView();
			}
		}
	};

	Response.ErrorListener eListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The error's message is used as a key into the HttpState map, and the mapped text is
			// logged and toasted.
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:"+ errorMsg);
			showToast(errorMsg);
		}
	};

	/**
	 * These lifecycle overrides only log the callback name before delegating to the base class.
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
		super.onDestroy();
	}
}
