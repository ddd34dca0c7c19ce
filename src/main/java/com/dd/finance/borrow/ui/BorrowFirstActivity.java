/*
 * Runs the first step of borrowing: a loan trial calculation and the application screen. onCreate
 * builds the views and calls BorrowApply1, whose success listener fills the available balance, the
 * bank card list and the term limits, and sets both seekbar maxima; any failure there closes the
 * screen. The amount seekbar is read rounded down to whole hundreds, and the term seekbar is read
 * as progress + 1. The trial button sends those values to net.Trial and shows the repayment
 * figures. Submit validates them and calls BorrowApply2, whose success opens BorrowSecondActivity;
 * a broadcast receiver held from onCreate to onDestroy re-checks the submit button or closes the
 * screen.
 */
package com.dd.finance.borrow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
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
import com.mitatix.utils.tools.ContinuationClickUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.RegExpValidatorUtils;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 借款试算页面
 */
public class BorrowFirstActivity extends BaseActivity {
	private static final String TAG = BorrowFirstActivity.class.getSimpleName();
	Button backBtn;
	TextView titleTv;
	TextView loanMoneyTv; // 借款总额
	TextView availBalanceTv; // 可借款额度
	Button balanceReduceBtn; // 借款总额减按钮
	Button balanceAddBtn; // 借款总额加按钮
	SeekBar balanceSkb; // 借款总额进度条
	TextView tenorTv; // 分期 seekbar处文字
	Button termsReduceBtn; // 分期数减按钮
	Button termsAddBtn; // 分期数加按钮
	SeekBar termsSkb; // 分期数进度条
	Button trialBtn; // 试算按钮
	TextView termsTv; // 最多期数 下面文字
	TextView totalMoneyTv; // 应还总额
	TextView cycleDayTv; // 每月还款日
	TextView downMoneyTv; // 首期还款
	TextView perMonthMoneyTv; // 月还款额
	Button bindBankBtn; // 已绑定的银行卡按钮
	MyEditText buyPasswordEdt; // 交易密码
	TextView errorTipsTV; // 错误文字
	Button submitBtn; //提交

	/**
	 * Sent with the step-one, trial and apply requests, and passed on to the next screen.
	 */
	String balanceType = "B003";
	/**
	 * Starts from the intent extra and is overwritten by the step-one response; it becomes the
	 * amount seekbar's max and the upper bound checked in BorrowApply2.
	 */
	double availBalance = 0.00; // 可用额度
	/**
	 * Read from the intent and only stored here.
	 */
	double creditLine = 0.00; //总额度
	/**
	 * Filled by sStep1Listener and handed to the bank popup when the popup is first built.
	 */
	ArrayList<MeBank> _bankCardInfoList;
	MyBankSpinerPopWindow bankPop;
	/**
	 * Stays null until the user picks a card in the popup, and BorrowApply2 treats null as no card
	 * chosen.
	 */
	MeBank currMeBank; // 当前选中的银行信息

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.borrow_step1);
		super.onCreate(savedInstanceState);
		availBalance = getIntent().getDoubleExtra("availBalance", 0.00);
		creditLine = getIntent().getDoubleExtra("creditLine", 0.00);

		// Created before the step-one request, because its listener appends cards to this list.
		_bankCardInfoList = new ArrayList<MeBank>(); // 银行卡列表
		// Views must exist before BorrowApply1, since its response listener writes to them.
		initView();
		
		BorrowApply1();
		
		registerBroadcastReciver();
	}

	/**
	 * Binds the views, attaches label updates to both seekbars and sends every button click to
	 * onClick.
	 */
	private void initView() {
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		loanMoneyTv = (TextView) findViewById(R.id.loanMoneyTv);
		availBalanceTv = (TextView) findViewById(R.id.availBalanceTv);
		// 借款金额
		balanceReduceBtn = (Button) findViewById(R.id.balanceReduceBtn);
		balanceAddBtn = (Button) findViewById(R.id.balanceAddBtn);
		balanceSkb = (SeekBar) findViewById(R.id.balanceSkb);
		// Progress 0 means no amount; the real max is set later from availBalance.
		balanceSkb.setProgress(0);
		balanceSkb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Integer division drops the tens and units, so progress 1250 shows "1200元".
				loanMoneyTv.setText((progress / 100 * 100) + "元");
			}
		});

		// 分期数
		tenorTv = (TextView) findViewById(R.id.tenorTv);
		termsReduceBtn = (Button) findViewById(R.id.termsReduceBtn);
		termsAddBtn = (Button) findViewById(R.id.termsAddBtn);
		termsSkb = (SeekBar) findViewById(R.id.termsSkb);
		// Term progress is zero-based, so progress 0 stands for 1 term.
		termsSkb.setProgress(0);
		termsSkb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 5 shows "6期".
				tenorTv.setText((progress + 1) + "期");
			}
		});
		// 试算
		trialBtn = (Button) findViewById(R.id.trialBtn);
		termsTv = (TextView) findViewById(R.id.termsTv);
		totalMoneyTv = (TextView) findViewById(R.id.totalMoneyTv);
		cycleDayTv = (TextView) findViewById(R.id.cycleDayTv);
		downMoneyTv = (TextView) findViewById(R.id.downMoneyTv);
		perMonthMoneyTv = (TextView) findViewById(R.id.perMonthMoneyTv);
		bindBankBtn = (Button) findViewById(R.id.bindBankBtn);

		buyPasswordEdt = (MyEditText) findViewById(R.id.buyPasswordEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) findViewById(R.id.submitBtn);

		backBtn.setOnClickListener(this);
		balanceReduceBtn.setOnClickListener(this);
		balanceAddBtn.setOnClickListener(this);
		termsReduceBtn.setOnClickListener(this);
		termsAddBtn.setOnClickListener(this);
		bindBankBtn.setOnClickListener(this);
		trialBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);

		// A first value from the intent, replaced once step one answers.
		availBalanceTv.setText("可借款额度 " + availBalance);
	}

	/**
	 * Logs the text and shows it in the tip view; passing "" clears it.
	 */
	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	/**
	 * Handles the buttons. The amount buttons step progress by 100 within [0, max], so 50 minus
	 * 100 gives 0 and, with max 1000, 950 plus 100 gives 1000. The term buttons step by 1 within
	 * [0, max].
	 */
	@Override
	public void onClick(View v) {
		// Only clicks that pass the base class's filterClick are handled.
		if(super.filterClick(v)){
			// Clears the previous error so that each action shows only its own result.
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.bindBankBtn) { // 银行卡按钮
				showBankPopWindows();
			} else if (v.getId() == R.id.trialBtn) { // 试算按钮
				Trial();
			} else if (v.getId() == R.id.submitBtn) { // 提交
				// Submit goes ahead only when isFastDoubleClick returns true.
				if (!ContinuationClickUtils.isFastDoubleClick()) return;
				BorrowApply2();
			} else if (v.getId() == R.id.balanceReduceBtn) {
				//借款总额减
				balanceSkb.setProgress(balanceSkb.getProgress()-100 >= 0 ? balanceSkb.getProgress()-100 : 0);
			} else if (v.getId() == R.id.balanceAddBtn) {
				//借款总额加
				balanceSkb.setProgress(balanceSkb.getProgress()+100 > balanceSkb.getMax() ? balanceSkb.getMax() : balanceSkb.getProgress()+100);
			} else if (v.getId() == R.id.termsReduceBtn) {
				//分期数目减
				termsSkb.setProgress(termsSkb.getProgress()-1 >0 ? termsSkb.getProgress()-1 : 0);
			} else if (v.getId() == R.id.termsAddBtn) {
				//分期数目加
				termsSkb.setProgress(termsSkb.getProgress()+1 > termsSkb.getMax() ? termsSkb.getMax() : termsSkb.getProgress()+1);
			}
			
		}
	}
	
	/** 第一步接口  */
	private void BorrowApply1(){
		// The loading dialog opened here is closed by whichever step-one listener runs.
		showLoadingDialog();
		net.BorrowApply1(balanceType, sStep1Listener, eStep1Listener);
	}

	/** 试算接口  */
	private void Trial() {
		// The amount is the progress rounded down to hundreds, so progress 80 gives 0 and is
		// stopped here, while progress 180 gives 100 and is sent as "100".
		if (balanceSkb.getProgress()/100*100 < 50) {
			setErrorTips("请先选择借款金额再进行试算,且最低借款金额为100元");
			return;
		}
		
		String amount = (balanceSkb.getProgress()/100*100) +"";
		// Converts the zero-based progress to a term count string.
		String currTerms = (termsSkb.getProgress() + 1) + "";
		if(termsSkb.getProgress() + 1 <= 0){
			setErrorTips("请先选择分期再进行试算,且分期最低为1期");
			return;
		}
		showLoadingDialog();
		net.Trial(amount, currTerms, balanceType, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				closeLoadingDialog();
				try {
					if (response == null)
						showToast("服务器未返回数据.");
					else {
						// A missing result defaults to "-1", so a reply without it counts as a
						// failure.
						String _result_str = response.isNull("result") ? "-1" : response.getString("result");
						int _result = Tools.convertStringToInt(_result_str);
						String _message = response.isNull("message") ? "" : response.getString("message");// 服务器返回的消息
						if (_result < 0) {
							// Failures go to the tip view, with "系统错误" when the server gave no
							// message.
							setErrorTips(_message.equals("") ? "系统错误" : _message);
						} else {
							if (!TextUtils.isEmpty(_message)) {
								showToast(_message);
							}
							String _loanMoney = Tools.formatMoney(response.isNull("loanMoney") ? "" : response.getString("loanMoney"));
							String _tenor = response.isNull("tenor") ? "" : response.getString("tenor");
							String _totalMoney = Tools.formatMoney(response.isNull("totalMoney") ? "" : response.getString("totalMoney"));
							String _downMoney = Tools.formatMoney(response.isNull("downMoney") ? "" : response.getString("downMoney"));
							String _downDate = response.isNull("downDate") ? "" : response.getString("downDate");
							String _perMonthMoney = response.isNull("perMonthMoney") ? "" : response.getString("perMonthMoney");
							String _cycleDay = response.isNull("cycleDay") ? "" : response.getString("cycleDay");

							// Only these four figures reach the screen.
							totalMoneyTv.setText(Tools.formatMoney(_totalMoney));
							cycleDayTv.setText(_cycleDay);
							downMoneyTv.setText(Tools.formatMoney(_downMoney));
							perMonthMoneyTv.setText(Tools.formatMoney(_perMonthMoney));
						}
					}
				} catch (Exception e) {
					// A malformed reply is only printed, and the labels keep their earlier values.
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				closeLoadingDialog();
				// The Volley error is turned into a state key, and HttpState's map turns that key
				// into the toast text.
				String state = VolleyErrorHelper.getMessage(error);
				String errorMsg = HttpState.getHttpStateMap().get(state);
				MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
				showToast(errorMsg);
			}
		});
	}

	/** BorrowApply2借款 */
	private void BorrowApply2() {
		// Checks run in order: terms, then amount format, minimum and availBalance, then card,
		// then password; the first failure shows its tip and stops.
		String currTerms = (termsSkb.getProgress() + 1) + "";
		if (termsSkb.getProgress() + 1 <= 0) {
			setErrorTips("请选择分期");
			return;
		}
				
		if(termsSkb.getProgress() + 1 <= 0){
			setErrorTips("最低分期数为1期");
			return;
		}
		// Rounded down to whole hundreds like the label and the trial, so progress 299 submits
		// "200". The amount is then checked against the minimum and against availBalance.
		String loanMoney = (balanceSkb.getProgress()/100*100) + "";  //借款金额
		if(TextUtils.isEmpty(loanMoney)){
			setErrorTips("请填写借款金额.");
			return ;
		}
		if(!RegExpValidatorUtils.IsPrice(loanMoney)){
			setErrorTips("请填写正确的借款金额(格式参考0.00).");
			return ;
		}
		if(Tools.convertStringToDouble(loanMoney) < 50.00){
			setErrorTips("最低借款金额为50元");
			return ;
		}else if (Tools.convertStringToDouble(loanMoney) > availBalance) {
			setErrorTips("借款金额超过可借款额度");
			return;
		}

		// Stays empty when no card was picked or when the picked card has an empty id.
		String bankcard_id = ""; // 银行卡ID
		if (currMeBank != null) {
			bankcard_id = currMeBank.getId();
		}
		if (TextUtils.isEmpty(bankcard_id)) {
			setErrorTips("请选择银行卡号.");
			return;
		}
		String buy_password = buyPasswordEdt.getText().toString();
		if (TextUtils.isEmpty(buy_password)) {
			setErrorTips("请输入交易密码.");
			return;
		}
		showLoadingDialog();
		// The two step-two listeners close the loading dialog.
		net.BorrowApply2(balanceType, bankcard_id, loanMoney, currTerms, buy_password, sStep2Listener, eStep2Listener);
	}
		
	/**
	 * Without the limits from step one the screen cannot be used, so a null or failed reply shows
	 * a toast and finishes.
	 */
	Response.Listener<JSONObject> sStep1Listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null){
					showToast("服务器未返回数据.");
					finish();
					return;
				}
				else {
					String _result_str = response.isNull("result") ? "-1" : response.getString("result");
					int _result = Tools.convertStringToInt(_result_str);
					String _message = response.isNull("message") ? "" : response.getString("message");// 服务器返回的消息
					if (_result < 0) {
						showToast(_message.equals("") ? "系统错误" : _message);
						finish();
					} else {
						if (!TextUtils.isEmpty(_message)) {
							showToast(_message);
						}
						availBalance = Tools.convertStringToDouble(Tools.formatMoney(response.isNull("availBalance") ? "" : response.getString("availBalance")));
						JSONArray jBankCardInfoListArr = response.isNull("BankCardInfoList") ? null: response.getJSONArray("BankCardInfoList");
						// Each card in the reply is appended as a MeBank; a missing field becomes
						// "".
						if (jBankCardInfoListArr != null && jBankCardInfoListArr.length() > 0) {
							for (int i = 0; i < jBankCardInfoListArr.length(); i++) {
								JSONObject jo = jBankCardInfoListArr.getJSONObject(i);
								MeBank bean = new MeBank();
								bean.setId(jo.isNull("id") ? "" : jo.getString("id"));
								bean.setBankName(jo.isNull("bankName") ? "" : jo.getString("bankName"));
								bean.setCardMake(jo.isNull("cardMake") ? "" : jo.getString("cardMake"));
								bean.setCardIcon(jo.isNull("cardIcon") ? "" : jo.getString("cardIcon"));
								_bankCardInfoList.add(bean); // 添加到银行列表
							}
						}
						// getInt throws when the key is missing, and the catch then skips every
						// line below, so the labels and seekbar maxima stay unchanged.
						int minPeriod = response.getInt("minPeriod");
						int bigPeriod = response.getInt("bigPeriod");
						availBalanceTv.setText("可借款额度 " + availBalance);
						// One progress unit is one yuan, so an availBalance of 3000.00 gives max
						// 3000.
						balanceSkb.setMax(Tools.convertDoubleToInt(availBalance));
						tenorTv.setText(minPeriod + "期");
						termsTv.setText("最多期数"+bigPeriod);
						// Max bigPeriod - 1 puts the top progress at bigPeriod terms, so bigPeriod
						// 12 gives max 11, shown as "12期".
						termsSkb.setMax(bigPeriod-1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * A network failure in step one also closes the screen.
	 */
	Response.ErrorListener eStep1Listener = new Response.ErrorListener() {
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
	 * On success the card id is saved with prefs.setCardID, and the reply's figures go to
	 * BorrowSecondActivity together with balanceType, the entered password and the chosen MeBank.
	 * This screen stays open until a borrow broadcast arrives.
	 */
	Response.Listener<JSONObject> sStep2Listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null)
					showToast("服务器未返回数据.");
				else {
					String _result_str = response.isNull("result") ? "-1" : response.getString("result");
					int _result = Tools.convertStringToInt(_result_str);
					String _message = response.isNull("message") ? "" : response.getString("message");// 服务器返回的消息
					if (_result < 0) {
						setErrorTips(_message.equals("") ? "系统错误" : _message);
					} else {
						if (!TextUtils.isEmpty(_message)) {
							showToast(_message);
						}
						String _loanMoney = Tools.formatMoney(response.isNull("loanMoney") ? "" : response.getString("loanMoney"));
						String _downMoney = Tools.formatMoney(response.isNull("downMoney") ? "" : response.getString("downMoney"));
						String _perMonthMoney = Tools.formatMoney(response.isNull("perMonthMoney") ? "" : response.getString("perMonthMoney"));
						String _tenor = response.isNull("tenor") ? "" : response.getString("tenor");
						String _totalMoney = Tools.formatMoney(response.isNull("totalMoney") ? "" : response.getString("totalMoney"));
						String _cycleDay = response.isNull("cycleDay") ? "" : response.getString("cycleDay");
						String _downDate = response.isNull("downDate") ? "" : response.getString("downDate");
						String _cardNumber = response.isNull("cardNumber") ? "" : response.getString("cardNumber"); //银行卡号
						String _bankName = response.isNull("bankName") ? "" : response.getString("bankName"); //银行名称
						String _cardMake = response.isNull("cardMake") ? "" : response.getString("cardMake"); //银行缩写
						String _bankCardId = response.isNull("bankCardId") ? "" : response.getString("bankCardId"); //银行卡ID
						prefs.setCardID(_bankCardId);
						String _pdUUID = response.isNull("pdUUID") ? "" : response.getString("pdUUID");
						
						Bundle b = new Bundle();
						b.putString("loanMoney", _loanMoney);
						b.putString("downMoney", _downMoney);
						b.putString("perMonthMoney", _perMonthMoney);
						b.putString("tenor", _tenor);
						b.putString("totalMoney", _totalMoney);
						b.putString("cycleDay", _cycleDay);
						b.putString("downDate", _downDate);
						b.putString("pdUUID", _pdUUID);
						b.putString("balanceType", balanceType);
						b.putString("buy_password",buyPasswordEdt.getText().toString());
						b.putSerializable("bankBean", currMeBank);
						Intent itt = new Intent(BorrowFirstActivity.this,BorrowSecondActivity.class);
						itt.putExtras(b);
						startActivity(itt);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Unlike step one, this leaves the screen open so the user can submit again.
	 */
	Response.ErrorListener eStep2Listener = new Response.ErrorListener() {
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
	 * The popup is built on the first click and reused afterwards; its width comes from the button
	 * at that moment and its height from the inherited width value halved plus 25.
	 */
	private void showBankPopWindows() {
		if (bankPop == null) {
			bankPop = new MyBankSpinerPopWindow(this, _bankCardInfoList,
					new MyBankSpinerPopWindow.OnListViewItemClickListener() {
						@Override
						public void onItemClick(MeBank bean) {
							// The picked card becomes the one BorrowApply2 sends, and textChange
							// then re-checks the submit button.
							currMeBank = bean;
							// Shows the last four characters of cardMake, or all of a shorter one.
							bindBankBtn.setText(currMeBank.getBankName() + "(" + currMeBank.getCardMake().substring(Math.max(0, currMeBank.getCardMake().length() - 4)) + ")");
							textChange();
						}
					});
			bankPop.setWidth(bindBankBtn.getWidth());
			bankPop.setHeight((width) / 2 + 25);
		}
		// Drops the list below the card button, raised 5 pixels.
		bankPop.showAsDropDown(bindBankBtn, 0, -5);
	}

	/**
	 * Enables submit only when a card is chosen and the password is not empty; it runs after a
	 * card pick and on each textChange broadcast.
	 */
	private void textChange() {
		boolean cardChosen = (currMeBank != null);
		boolean passwordEntered = !TextUtils.isEmpty(buyPasswordEdt.getText().toString());
		if (cardChosen && passwordEntered) {
			submitBtn.setEnabled(true);
		} else {
			submitBtn.setEnabled(false);
		}
	}

	/**
	 * Registered in onCreate and removed in onDestroy, so the receiver lives as long as the
	 * activity.
	 */
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.textChange);
		intentFilter.addAction(MyBroadcast.borrow);
		this.registerReceiver(myBR, intentFilter);
	}

	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Any exception from unregistering is swallowed, so teardown goes on.
		try {
			this.unregisterReceiver(myBR);
		} catch (Exception e) {
		}
	}
	
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// textChange re-checks the submit button, and borrow closes this screen.
			if (action.equals(MyBroadcast.textChange)) {
				textChange();
			}else if (action.equals(MyBroadcast.borrow)) {
				finish();
			}
		}
	};

	/**
	 * The lifecycle methods below log each stage before calling super.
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
		// The receiver is removed before super.onDestroy so it cannot outlive the activity.
		unRegisterBroadcastReciver();
		super.onDestroy();
	}
}
