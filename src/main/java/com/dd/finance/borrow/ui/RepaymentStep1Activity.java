/*
 * Shows the first repayment step for one contract plan. onCreate reads the contract, plan, type
 * and bill month from the launching intent, builds the views and requests the repayment figures.
 * The success listener stores the amounts and bank cards in fields, and fillView then pre-fills
 * how much to take from the account balance and from the mxb amount. On submit, toRepaymentStep2
 * checks the entries against the stored limits and starts RepaymentStep2Activity with everything
 * in a Bundle. A failed request, or a broadcast of the repayment action, closes the screen.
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepaymentStep1Activity extends BaseActivity{
	private static final String TAG = RepaymentStep1Activity.class.getSimpleName();
	Button backBtn;//返回
	TextView titleTv;//title
	Button submitBtn;
	String contractId,planId,billMonth,RepaymentType;
	TextView repaymentAmountTv,descTv;
	/**
	 * Server figures kept as strings. They stay null until the step-1 response arrives, and every
	 * later use parses them with Tools.convertStringToDouble.
	 */
	String _repaymentAmount,_canBalance,_mxbBalance,_djbBalance,_desc,_interest,_fee,_principal;
	MyEditText canBalanceEdt,mxbBalanceEdt,djbBalanceEdt;
	private MyEditText mobileEdt;
	TextView errorTipsTV;
	private Button bindBankBtn;
	private TextView feeRatesTv,mxTv;
	/**
	 * Filled by the step-1 listener and handed to the bank popup as the same list object.
	 */
	ArrayList<MeBank> _bankCardInfoList;
	MyBankSpinerPopWindow bankPop;
	/**
	 * Card picked in the popup. It stays null until a pick, and toRepaymentStep2 then has no card
	 * id to send.
	 */
	MeBank currMeBank;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.repayment_step1);
		super.onCreate(savedInstanceState);
		
		contractId = this.getIntent().getStringExtra("contractId");
		planId = this.getIntent().getStringExtra("planId");
		RepaymentType = this.getIntent().getStringExtra("RepaymentType");
		billMonth = this.getIntent().getStringExtra("billMonth");
		// Created before the request goes out, because the response listener appends the cards to
		// it.
		_bankCardInfoList=new ArrayList<MeBank>();
		initView();
		RepaymentStep1();
		
		registerBroadcastReciver();
	}
	private void initView() {
		feeRatesTv = (TextView) findViewById(R.id.feeRatesTv);
		mxTv = (TextView) findViewById(R.id.mxTv);
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		repaymentAmountTv = (TextView) this.findViewById(R.id.repaymentAmountTv);
		canBalanceEdt = (MyEditText) this.findViewById(R.id.canBalanceEdt);
		mxbBalanceEdt = (MyEditText) this.findViewById(R.id.mxbBalanceEdt);
		descTv = (TextView) this.findViewById(R.id.descTv);
		bindBankBtn = (Button) this.findViewById(R.id.bindBankBtn);
		mobileEdt = (MyEditText) this.findViewById(R.id.mobileEdt);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		submitBtn = (Button) this.findViewById(R.id.submitBtn);
		
		bindBankBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		
		// Submit stays disabled until fillView runs after a successful response, so
		// toRepaymentStep2 never reads the still-null amount fields.
		submitBtn.setEnabled(false);
	}
	
	//服务器返回数据，填充界面
	private void fillView(){
		// Total fees are interest plus fee, each passed through formatMoney and parsed back to a
		// double.
		double feeRates = Tools.convertStringToDouble(Tools.formatMoney(_interest))+Tools.convertStringToDouble(Tools.formatMoney(_fee));
		DecimalFormat df=new DecimalFormat();//保留10位小数
		df.setMaximumFractionDigits(10);
		// Rounded half up, so float noise (1.6500000000000001) stays 1.65.
		df.setRoundingMode(RoundingMode.HALF_UP);
		String sFeeRates=df.format(feeRates);
		
		//可用免息卷
		String sMxb=df.format(Tools.convertStringToDouble(_mxbBalance));
		
		// The rounded fee and mxb values parsed here are the ones used in every comparison below.
		double dFeeRates=Tools.convertStringToDouble(sFeeRates);
		// Commas are stripped because DecimalFormat groups thousands, for example 1234.5 formatted
		// as "1,234.5", which would not parse back as a number.
		double dMxb=Tools.convertStringToDouble(sMxb.replace(",", ""));
		
		repaymentAmountTv.setText("￥ "+_repaymentAmount);
		feeRatesTv.setText(dFeeRates+"");
		
		if(Tools.convertStringToDouble(_canBalance)==0){
			canBalanceEdt.setHint("可用"+"0.0");
		}

		// Two candidates for what remains for the account balance: the total minus the whole mxb
		// amount, or the total minus the fees.
		double dueAfterMxb=Tools.convertStringToDouble(_repaymentAmount)-dMxb;
		double dueAfterFees=Tools.convertStringToDouble(_repaymentAmount)-dFeeRates;
		
		DecimalFormat twoDecimals=new DecimalFormat();//保留小数点后两位
		twoDecimals.setMaximumFractionDigits(2);
		twoDecimals.setRoundingMode(RoundingMode.HALF_UP);
		
		// Rounded half up to two decimals, so float noise (58.370000000000005) stays 58.37.
		String sDueAfterMxb=twoDecimals.format(dueAfterMxb);
		String sDueAfterFees=twoDecimals.format(dueAfterFees);
		
		mxbBalanceEdt.setHint("可用"+_mxbBalance);
		canBalanceEdt.setHint("可用"+_canBalance);
		// The mxb applied is the smaller of the mxb amount and the fees. For example, with fees
		// 1.65, mxb 5 and a total of 60.02, the mxb field gets 1.65 and the remainder is 58.37.
		if (dMxb-dFeeRates<=0) {
			mxbBalanceEdt.setText(dMxb+"");
			// The balance field gets the whole available balance when it does not exceed the
			// remainder. Otherwise it gets the remainder, so a balance of 100 against 58.37 shows
			// "58.37", while 20 shows "20".
			if(Tools.convertStringToDouble(_canBalance)<=dueAfterMxb){
				canBalanceEdt.setText(_canBalance);
			}else if (Tools.convertStringToDouble(_canBalance)>dueAfterMxb) {
				canBalanceEdt.setText(sDueAfterMxb);
			}
		}else if (dMxb-dFeeRates>0) {
				mxbBalanceEdt.setText(dFeeRates+"");
			if(Tools.convertStringToDouble(_canBalance)<=dueAfterFees){
				canBalanceEdt.setText(_canBalance);
			}else if (Tools.convertStringToDouble(_canBalance)>dueAfterFees) {
				canBalanceEdt.setText(sDueAfterFees);
			}
		}else if (dMxb==0) {
			mxbBalanceEdt.setText("0.0");
			if(Tools.convertStringToDouble(_canBalance)<=Tools.convertStringToDouble(_repaymentAmount)){
				canBalanceEdt.setText(_canBalance);
			}else if (Tools.convertStringToDouble(_canBalance)>Tools.convertStringToDouble(_repaymentAmount)) {
				canBalanceEdt.setText(_repaymentAmount);
			}
		}
		mxTv.setText(""+_mxbBalance);
		descTv.setText(_desc);
		// Submit is enabled only here, once the fields hold server values.
		submitBtn.setEnabled(true);
		
	}
	/**
	 * Logs the message and shows it under the form. An empty string clears the tip.
	 */
	private void setErrorTips(String str){
		MyLog.e(TAG, "error="+str);
		errorTipsTV.setText(str);
	}
	
	@Override
	public void onClick(View v) {
		// Clicks are handled only when filterClick lets them through, and any old error tip is
		// cleared first.
		if(filterClick(v)){
			setErrorTips("");
			 if(v.getId()==R.id.backBtn){
				this.finish();
			 }else if(v.getId()==R.id.submitBtn){
				 toRepaymentStep2();
			}else if(v.getId()==R.id.bindBankBtn){
				showBankPopWindows();//显示银行选择列表
			}
		}
	}
	
	
	/*************************************************** 网络返回处理  *****************************************************/
	
	//点击还款1
	private void RepaymentStep1(){
		this.showLoadingDialog();
		// Sends the intent values. Both listeners below close the loading dialog when the reply or
		// the error arrives.
		net.RepaymentStep1(contractId,planId,billMonth, sStep1Listener, eStep1Listener);
	}
	Response.Listener<JSONObject> sStep1Listener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject jo) {
			closeLoadingDialog();
			try {
				if (jo == null) {
					showToast("服务器未返回数据.");
				} else {
					// A missing result counts as -1. Any negative result shows the message, or
					// "系统错误" when it is empty, and leaves submit disabled.
					String strResult = jo.isNull("result") ? "-1" : jo.getString("result");
					int result = Tools.convertStringToInt(strResult);
					String message=jo.isNull("message")?"":jo.getString("message");
					if(result<0){
						setErrorTips(message.equals("")?"系统错误":message);
					}else{
						if (!TextUtils.isEmpty(message)) {
							showToast(message);
						}
						_repaymentAmount=Tools.formatMoney(jo.isNull("repaymentAmount")?"":jo.getString("repaymentAmount"));
						_canBalance=Tools.formatMoney(jo.isNull("canBalance")?"":jo.getString("canBalance"));//可用金额
						_mxbBalance=Tools.formatMoney(jo.isNull("mxbBalance")?"":jo.getString("mxbBalance"));
						_djbBalance=Tools.formatMoney(jo.isNull("djbBalance")?"":jo.getString("djbBalance"));
						_desc=jo.isNull("desc")?"":jo.getString("desc");
						_principal=jo.isNull("principal")?"":jo.getString("principal");
						_interest=jo.isNull("interest")?"":jo.getString("interest");
						_fee=jo.isNull("fee")?"":jo.getString("fee");
						
						// Each card entry becomes a MeBank, with any missing field set to an empty
						// string.
						JSONArray jBankCardInfoListArr=jo.isNull("BankCardInfoList")?null:jo.getJSONArray("BankCardInfoList");
						if(jBankCardInfoListArr!=null){
							if(jBankCardInfoListArr.length()>0){
								for (int i = 0; i < jBankCardInfoListArr.length(); i++) {
									JSONObject joo=jBankCardInfoListArr.getJSONObject(i);
									MeBank bean=new MeBank();
									
									bean.setId(joo.isNull("id")?"":joo.getString("id"));
									bean.setBankName(joo.isNull("bankName")?"":joo.getString("bankName"));
									bean.setCardMake(joo.isNull("cardMake")?"":joo.getString("cardMake"));
									bean.setCardIcon(joo.isNull("cardIcon")?"":joo.getString("cardIcon"));
									
									_bankCardInfoList.add(bean);
								}
							}
						}
						fillView();
					}
				}
			} catch (Exception e) {
				// If parsing throws before fillView is reached, the exception is only printed and
				// submit stays disabled.
				e.printStackTrace();
			}
		}
	};
	
	Response.ErrorListener eStep1Listener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			// The Volley error text is looked up in HttpState's map to get the toast message. The
			// screen then closes after any network error.
			String state=VolleyErrorHelper.getMessage(error);
			String errorMsg=HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state+"==="+"errorMsg:"+errorMsg);
			showToast(errorMsg);
			finish();
		}
	};
	
	/*************************************************** 跳转、逻辑判断处理  *****************************************************/
	
	//跳转
	private void toRepaymentStep2(){
		String amountBalance=canBalanceEdt.getText().toString();//用账户余额-导入字段是：amountBalance
		String useMxb=mxbBalanceEdt.getText().toString().replace(",", "");//用免息币-导入字段是：useMxb
		String useDjb="";//暂时为空
		String bankCardID="";//用于网络提交的银行卡id
		String mobile=mobileEdt.getText().toString();
		
		// Balance plus coins, rounded half up to five decimals with commas removed, is the amount
		// paid from the account.
		double dAllCount=Tools.convertStringToDouble(Tools.formatMoney(amountBalance))+Tools.convertStringToDouble(Tools.formatMoney(useMxb));
		DecimalFormat df=new DecimalFormat();//保留5位小数
		df.setMaximumFractionDigits(5);
		df.setRoundingMode(RoundingMode.HALF_UP);
		String sAllCount=df.format(dAllCount);
		sAllCount=sAllCount.replace(",", "");
		double dRepaymentAmount=Tools.convertStringToDouble(sAllCount);
		
		// An empty balance entry counts as 0. A non-empty one must pass IsPrice once commas are
		// removed. The mxb entry had its commas stripped when it was read.
		if(TextUtils.isEmpty(amountBalance)){//用账户余额
			amountBalance="0";
		}else{
			if (!RegExpValidatorUtils.IsPrice(amountBalance.replace(",", ""))) {
				setErrorTips("请从账户可用余额里面输入正确扣款金额");
				return;
			}
		}
		
		if(TextUtils.isEmpty(useMxb)){//用免息币
			useMxb="0";
		}else{
			if (!RegExpValidatorUtils.IsPrice(useMxb)) {
				setErrorTips("请从账户可用免息币里面输入正确扣款金额");
				return;
			}
		}
		
		
		// The checks run in this order: balance against the available balance, mxb against the mxb
		// balance, then the sum against the total. Only the first failure is shown.
		if((Tools.convertStringToDouble(amountBalance.replace(",", ""))>Tools.convertStringToDouble(_canBalance))){
			setErrorTips("您输入的金额已经超过账户可用余额");
		}else if((Tools.convertStringToDouble(useMxb.replace(",", ""))>Tools.convertStringToDouble(_mxbBalance))){
			setErrorTips("您输入的免息币已经超过账户可用免息币");
		}else if(dRepaymentAmount>Tools.convertStringToDouble(_repaymentAmount)){
			setErrorTips("您输入的还款金额已经超过应还款总额");
		}else{
			// When the sum falls short of the total, a picked card with a non-empty id and a
			// mobile number passing IsMobile are both required. When the sum equals the total, the
			// card id and mobile are sent as they stand, possibly empty.
			if(dRepaymentAmount<Tools.convertStringToDouble(_repaymentAmount)){
				if(currMeBank!=null){
					bankCardID=currMeBank.getId();//用于网络提交的银行卡id
				}
				if(TextUtils.isEmpty(bankCardID)){
					setErrorTips("请选择银行卡");
					return ;
				}
				
				if(TextUtils.isEmpty(mobile)){
					setErrorTips("请输入银行预留手机号");
					return ;
				}else{
					if(!RegExpValidatorUtils.IsMobile(mobile)){
						setErrorTips("请输入正确的手机号码");
						return ;
					}
				}
			}
			// Carries the intent values forward together with the amounts, each passed through
			// formatMoney. useDjb is always formatted from an empty string.
			Bundle b = new Bundle();
			b.putString("contractId", this.contractId);
			b.putString("planId", this.planId);
			b.putString("RepaymentType", this.RepaymentType);
			b.putString("billMonth", this.billMonth);
			
			b.putString("totalAmount", Tools.formatMoney(_repaymentAmount));
			
			b.putString("amountBalance", Tools.formatMoney(amountBalance));
			b.putString("useMxb", Tools.formatMoney(useMxb));
			b.putString("useDjb", Tools.formatMoney(useDjb));
			b.putString("bankCardID", bankCardID);
			b.putString("mobile", mobile);
			
			Intent itt = new Intent(this, RepaymentStep2Activity.class);
			itt.putExtras(b);
			this.startActivity(itt);
		
		}
	}
	
	private void showBankPopWindows(){
		// The popup is built once and reused. Its width is taken from the bank button at the first
		// show.
		if (bankPop == null) {
			bankPop = new MyBankSpinerPopWindow(RepaymentStep1Activity.this, _bankCardInfoList,new MyBankSpinerPopWindow.OnListViewItemClickListener() {
				@Override
				public void onItemClick(MeBank bean) {
					// Stores the pick for toRepaymentStep2 and puts the bank name and card ending
					// on the button.
					currMeBank=bean;
					// Only the last four characters of cardMake are shown, or all of a shorter one.
					bindBankBtn.setText(currMeBank.getBankName()+"("+currMeBank.getCardMake().substring(Math.max(0, currMeBank.getCardMake().length()-4))+")");
				}
			});
			bankPop.setWidth(bindBankBtn.getWidth());
			bankPop.setHeight(width/2+30);
		}
		bankPop.showAsDropDown(bindBankBtn, 0, -5);
	}
	
	private void textChange(){//判断是否启用确定按钮
		// Submit is enabled only when a card is picked and the mobile field is not empty.
		if(currMeBank==null||TextUtils.isEmpty(mobileEdt.getText().toString())){
			submitBtn.setEnabled(false);
		}else{
			submitBtn.setEnabled(true);
		}
	}
	
	/*************************************************** 注册、反注册广播接收器，各种主要的生命周期  *****************************************************/
	
	private void registerBroadcastReciver(){
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyBroadcast.repayment);
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
		// the activity.
		registerReceiver(myBR, intentFilter);
	}
	
	private void unRegisterBroadcastReciver() {
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// Any exception from unregistering is swallowed, such as the IllegalArgumentException for
		// a receiver that is not registered.
		try {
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
		super.onDestroy();
	}
	
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A repayment broadcast closes this screen.
			if(action.equals(MyBroadcast.repayment)){
				finish();
			}
		}
	};
}
