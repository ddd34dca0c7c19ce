/*
 * Shows the user's credit status and routes them into activation, limit-raising or borrowing. Each
 * onResume first redraws from the creditLineAuth value cached in prefs, then calls net.BorrowHome.
 * On success, sListener stores the balance fields, saves the new auth state, rebuilds the banner
 * and redraws. The borrow button sends QueryBorrow, and sQueryBorrowListener checks the
 * prerequisites in a fixed order before opening BorrowFirstActivity. Activation progress is
 * fetched with ActivationStepView, handled either by sStepListener (navigates at once) or by
 * sStepTipsListener (asks first through a dialog), while a receiver kept from onCreate to
 * onDestroy shows follow-up dialogs.
 */
package com.dd.finance.borrow.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.account.ui.SetPayPasswordActivity;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.activation.ui.ActivationStep3Activity;
import com.dd.finance.activation.ui.ActivationStep5Activity;
import com.dd.finance.activation.ui.ActivationStep6Activity;
import com.dd.finance.me.ui.MeBankAddActivity;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.broadcast.MyBroadcast;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.RoundProgressBar;
import com.mitatix.utils.diy.banner.BannerBean;
import com.mitatix.utils.diy.banner.BannerView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowMainActivity extends BaseActivity {
	private static final String TAG = BorrowMainActivity.class.getSimpleName();
	RoundProgressBar roundBar;
	TextView actTitle, actContent, feeInstruct;
	Button actBtn, borrowBtn, borrowDetailBtn, borrowReturnBtn;
	LinearLayout bannerLay;
	BannerView bannerView;
	
	/**
	 * Both amounts stay 0.0 until the first successful BorrowHome response; fillView displays them
	 * and the borrow flow forwards them to BorrowFirstActivity.
	 */
	double availBalance = 0.0;
	double creditLine = 0.0;//总额度
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.borrow_main);
		
		super.onCreate(savedInstanceState);
		
		initView();
		// Registered here and removed only in onDestroy, so broadcasts are still handled while the
		// screen is paused or stopped.
		registerBroadcastReciver();
	}
	
	private void initView() {
		bannerLay = (LinearLayout) findViewById(R.id.bannerLay);
		// Banner area is full width and one third as tall, using integer division: a width of 1080
		// gives a height of 360. The same ratio is reused when a new BannerView is added.
		ViewGroup.LayoutParams lap = bannerLay.getLayoutParams();
		lap.width = width;
		lap.height = width / 3;
		bannerLay.setLayoutParams(lap);
		
		roundBar = (RoundProgressBar) findViewById(R.id.roundBar);
		// Starts empty; fillView sets the real percentage once the auth state is known.
		roundBar.setProgress(0);
		
		actTitle = (TextView) findViewById(R.id.actTitle);
		actContent = (TextView) findViewById(R.id.actContent);
		actBtn = (Button) findViewById(R.id.actBtn);
		feeInstruct = (TextView) findViewById(R.id.feeInstruct);
		feeInstruct.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		borrowReturnBtn = (Button) findViewById(R.id.borrowReturnBtn);
		borrowDetailBtn = (Button) findViewById(R.id.borrowDetailBtn);
		borrowBtn = (Button) findViewById(R.id.borrowBtn);
		
		// The activity itself is the listener for all five views, and onClick dispatches on the
		// view id.
		actBtn.setOnClickListener(this);
		feeInstruct.setOnClickListener(this);
		borrowReturnBtn.setOnClickListener(this);
		borrowDetailBtn.setOnClickListener(this);
		borrowBtn.setOnClickListener(this);
	}
	
	/**
	 * Chooses the card's text, colours and button states from the cached auth string. "-1" and "2"
	 * show the not-activated message, and "2" also disables both buttons. "0" and "1" show the
	 * available balance in orange. Any other value, including the empty string saved when the
	 * server omits the field, leaves the views as they were.
	 */
	private void fillView() {
		String CreditLineAuth = prefs.getCreditLineAuth();//授信状态
		if(CreditLineAuth.equals("-1")){
			actTitle.setText("您尚未激活额度");
			actContent.setText("激活后即可借款支付");
			actTitle.setVisibility(View.VISIBLE);
			actContent.setVisibility(View.VISIBLE);
			actTitle.setTextColor(Color.parseColor("#a4a3a3"));
			actContent.setTextColor(Color.parseColor("#a4a3a3"));
			actBtn.setText("激活额度");
			actBtn.setEnabled(true);
			borrowBtn.setEnabled(true);
			
			// Percentage of the line still available, truncated by intValue: 2500 of 10000 gives
			// 25, and 3390 of 10000 gives 33.9, which becomes 33. With both amounts still 0.0, the
			// division yields NaN, which intValue turns into 0.
			Double _percent = (availBalance*100)/creditLine;
			roundBar.setProgress(_percent.intValue());
		}else if(CreditLineAuth.equals("0")){
			actTitle.setText("可用额度(元)");
			// Uses Java's default double text, so 2500 is shown as "2500.0".
			actContent.setText(availBalance+"");
			actTitle.setVisibility(View.VISIBLE);
			actContent.setVisibility(View.VISIBLE);
			actTitle.setTextColor(Color.parseColor("#a4a3a3"));
			actContent.setTextColor(Color.parseColor("#f97c16"));
			actBtn.setText("提升额度");
			actBtn.setEnabled(true);
			borrowBtn.setEnabled(true);
			
			Double _percent = (availBalance*100)/creditLine;
			roundBar.setProgress(_percent.intValue());
		}else if(CreditLineAuth.equals("1")){
			actTitle.setText("可用额度(元)");
			actContent.setText(availBalance+"");
			actTitle.setVisibility(View.VISIBLE);
			actContent.setVisibility(View.VISIBLE);
			actTitle.setTextColor(Color.parseColor("#a4a3a3"));
			actContent.setTextColor(Color.parseColor("#f97c16"));
			actBtn.setText("提升额度");
			actBtn.setEnabled(true);
			borrowBtn.setEnabled(true);
			
			Double _percent = (availBalance*100)/creditLine;
			roundBar.setProgress(_percent.intValue());
		}else if(CreditLineAuth.equals("2")){
			actTitle.setText("您尚未激活额度");
			actContent.setText("激活后即可借款支付");
			actTitle.setVisibility(View.VISIBLE);
			actContent.setVisibility(View.VISIBLE);
			actTitle.setTextColor(Color.parseColor("#a4a3a3"));
			actContent.setTextColor(Color.parseColor("#a4a3a3"));
			actBtn.setText("无法激活");
			actBtn.setEnabled(false);
			borrowBtn.setEnabled(false);
			
			Double _percent = (availBalance*100)/creditLine;
			roundBar.setProgress(_percent.intValue());
		}
	}
	
	@Override
	public void onClick(View v) {
		if(!super.filterClick(v))
			return;
		if(v.getId() == R.id.actBtn){
			toActivation();
		}else if(v.getId() == R.id.borrowDetailBtn){
			startActivity(new Intent(BorrowMainActivity.this, BorrowDetailsActivity.class));
		}else if(v.getId() == R.id.borrowReturnBtn){
			startActivity(new Intent(BorrowMainActivity.this, BorrowOnRepaymentActivity.class));
		}else if(v.getId() == R.id.borrowBtn){
			toBorrow();
		}else if(v.getId() == R.id.feeInstruct){
			Intent itt = new Intent(BorrowMainActivity.this, ProtocolWebViewActivity.class);
			itt.putExtra("agreement", "rateDescription");
			startActivity(itt);
		}
	}
	
	/**
	 * The loading dialog shown here is closed by whichever of sListener or eListener answers.
	 */
	private void borrowHome(){
		MyLog.e(TAG, "initBorrow==============");
		showLoadingDialog();
		net.BorrowHome(sListener, eListener);
	}
	
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (null == response)
					showToast("服务器未返回数据.");
				else {
					// A missing result field is read as "-1", so it falls into the error branch,
					// which shows the server message or a generic fallback.
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? "" : response
							.getString("message");
					if (result < 0)
						showToast(message.equals("") ? "系统错误" : message);
					else {
						if(!TextUtils.isEmpty(message)) showToast(message);
						
						availBalance = Tools.convertStringToDouble(Tools.formatMoney(response.isNull("availBalance") ? "" : response.getString("availBalance")));
						creditLine = Tools.convertStringToDouble(Tools.formatMoney(response.isNull("creditLine") ? "" : response.getString("creditLine")));
						// Saved even when empty, so fillView and toActivation see the latest
						// server state on their next call.
						String creditLineAuth = response.isNull("creditLineAuth") ? "" : response.getString("creditLineAuth");
						prefs.setCreditLineAuth(creditLineAuth);
						
						JSONArray arrBanner = response.isNull("bannerUrl") ? null : response.getJSONArray("bannerUrl");
						ArrayList<BannerBean> bannerDatas = new ArrayList<BannerBean>();
						// Entries lacking url or img still produce a bean with empty strings, so
						// the banner count always matches the array length.
						if(arrBanner != null && arrBanner.length() > 0){
							for(int i = 0; i < arrBanner.length(); i++){
								JSONObject jo = arrBanner.getJSONObject(i);
								BannerBean bean = new BannerBean();
								bean.setUrl(jo.isNull("url") ? "" : jo.getString("url"));
								bean.setImg(jo.isNull("img") ? "" : jo.getString("img"));
								bannerDatas.add(bean);
							}
						}
						if(bannerDatas != null && bannerDatas.size() > 0){
							MyLog.e(TAG, "bannerDatas.size()="+bannerDatas.size());
							// The old banner is stopped before being discarded, which keeps it
							// from running alongside its replacement.
							if(bannerView != null)
								bannerView.onStop();
							bannerView = new BannerView(BorrowMainActivity.this, bannerDatas);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width/3);
							bannerLay.removeAllViews();
							bannerLay.addView(bannerView, lp);
						}
						// Runs only after prefs and both amounts are updated. If parsing throws
						// earlier, for example on a malformed bannerUrl, the amounts and auth are
						// already stored but the view is not redrawn.
						fillView();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Used only as the second request chained from sQueryBorrowListener, which has already closed
	 * the loading dialog, so nothing is closed here. States "0" to "3" map to activation steps 1,
	 * 3, 5 and 6. Any other state leaves the Intent null, so confirming just closes the dialog.
	 * Only JSONException is caught here.
	 */
	Response.Listener<JSONObject> sStepTipsListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (null == response)
					showToast("服务器未返回数据.");
				else {
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1"
									: response.getString("result"));
					String message = response.isNull("message") ? "" : response
							.getString("message");
					if (result < 0)
						showToast(message.equals("") ? "系统错误" : message);
					else {
						if(!TextUtils.isEmpty(message)) showToast(message);
						
						String state = response.isNull("state") ? "" : response.getString("state");
						Intent itt = null;
						if (state.equals("0")) {
							itt = new Intent(BorrowMainActivity.this, ActivationStep1Activity.class);
						} else if (state.equals("1")) {
							itt = new Intent(BorrowMainActivity.this, ActivationStep3Activity.class);
						} else if (state.equals("2")) {
							itt = new Intent(BorrowMainActivity.this, ActivationStep5Activity.class);
						} else if (state.equals("3")) {
							itt = new Intent(BorrowMainActivity.this, ActivationStep6Activity.class);
						}
						showTipsDialog("您尚未激活额度,赶快去激活吧!", itt);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Shared error path for all four requests. It closes the loading dialog, then converts the
	 * Volley error into a key for HttpState's message map and toasts the mapped text.
	 */
	Response.ErrorListener eListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:"+state+"===errorMsg:"+errorMsg);
			showToast(errorMsg);
		}
	};
	
	/**
	 * Navigates without asking, for the activation button. States "0" to "3" map to steps 1, 3, 5
	 * and 6, and any other value, including an empty one, falls back to step 1.
	 */
	Response.Listener<JSONObject> sStepListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (null == response)
					showToast("服务器未返回数据.");
				else {
					int result = Tools
							.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						showToast(message.equals("") ? "系统错误" : message);
					}else{
						if(!TextUtils.isEmpty(message)) showToast(message);
						
						String state = response.isNull("state") ? "" : response.getString("state");
						if (state.equals("0")) {
							startActivity(new Intent(BorrowMainActivity.this, ActivationStep1Activity.class));
						} else if (state.equals("1")) {
							startActivity(new Intent(BorrowMainActivity.this, ActivationStep3Activity.class));
						} else if (state.equals("2")) {
							startActivity(new Intent(BorrowMainActivity.this, ActivationStep5Activity.class));
						} else if (state.equals("3")) {
							startActivity(new Intent(BorrowMainActivity.this, ActivationStep6Activity.class));
						}else{
							startActivity(new Intent(BorrowMainActivity.this, ActivationStep1Activity.class));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * "-1" and "2" ask the server which activation step comes next, while "0" and "1" go straight
	 * to raising the limit. Any other cached value makes the button do nothing.
	 */
	private void toActivation(){
		String CreditLineAuth = prefs.getCreditLineAuth();//授信状态
		if(CreditLineAuth.equals("-1")||CreditLineAuth.equals("2")){
			showLoadingDialog();
			net.ActivationStepView(sStepListener, eListener);
		}else if(CreditLineAuth.equals("0")||CreditLineAuth.equals("1")){
			startActivity(new Intent(BorrowMainActivity.this, LimitMainActivity.class));
		}
	}
	
	private void toBorrow(){
		showLoadingDialog();
		net.QueryBorrow("Android",
				sQueryBorrowListener, eListener);
	}
	
	/**
	 * Checks the borrowing prerequisites in order and stops at the first unmet one: activation,
	 * nonzero amount, bound card, pay password, contact permission. Missing fields default to the
	 * unmet value ("-1" or "0"), so an incomplete response stops at an earlier step rather than
	 * letting the user borrow. For example, amountJudgement "5" with bindCard "1",
	 * queryBuyPassword "1" and checkInfo "1" reaches BorrowFirstActivity.
	 */
	Response.Listener<JSONObject> sQueryBorrowListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if(response == null){
					showToast("服务器未返回数据.");
				}else{
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if (result < 0) {
						showToast(message.equals("") ? "系统错误" : message);
					}else{
						if(!TextUtils.isEmpty(message)) showToast(message);
						
						String bindCard = response.isNull("bindCard") ? "0" : response.getString("bindCard");
						String queryBuyPassword = response.isNull("queryBuyPassword") ? "0" : response.getString("queryBuyPassword");
						// Stored before branching, so prefs holds the password flag even when the
						// flow stops at an earlier check.
						prefs.setQueryBuyPassword(queryBuyPassword);
						String amountJudgement = response.isNull("amountJudgement") ? "-1" : response.getString("amountJudgement");
						String checkInfo = response.isNull("checkInfo") ? "0" : response.getString("checkInfo");
						
						if(amountJudgement.equals("-1")){
							// The loading dialog is not shown again for this chained request.
							net.ActivationStepView(sStepTipsListener, eListener);
							return ;
						}else if(amountJudgement.equals("0")){
							Intent itt = new Intent(BorrowMainActivity.this, LimitMainActivity.class);
							showTipsDialog("您目前可用额度为0.现在去提升额度吗?", itt);
							return ;
						}else if(bindCard.equals("0")){
							Intent itt = new Intent(BorrowMainActivity.this, MeBankAddActivity.class);
							showTipsDialog("您目前尚未绑定银行卡.现在去绑定吗?", itt);
							return ;
						}else if(queryBuyPassword.equals("0")&&bindCard.equals("1")){
							Intent itt = new Intent(BorrowMainActivity.this, SetPayPasswordActivity.class);
							startActivity(itt);
							return ;
						}else if(checkInfo.equals("0")){
							showTipsDialog("为了保证您的账户信息安全,我们需要获取您的联系人信息,请在手机设置处开启权限?");
							return ;
						}else{
							Bundle b = new Bundle();
							// Passes the amounts from the last BorrowHome response; this
							// QueryBorrow response does not update them.
							b.putDouble("availBalance", availBalance);
							b.putDouble("creditLine", creditLine);
							b.putString("balanceType", "B003");
							Intent itt = new Intent(BorrowMainActivity.this, BorrowFirstActivity.class);
							itt.putExtras(b);
							startActivity(itt);
							return ;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * @param tips
	 * @param itt 确认后跳Intent
	 */
	public void showTipsDialog(String tips, final Intent itt) {
		// The Intent is started only on confirm and only if it is non-null, so callers can pass
		// null for an information-only prompt with a cancel button.
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(itt != null)
							startActivity(itt);
					}
				});
		alertBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertBuilder.create().show();
	}
	
	/**
	 * Single-button variant with no navigation, used for plain notices.
	 */
	public void showTipsDialog(String tips) {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertBuilder.create().show();
	}
	
	/**
	 * Confirm opens the limit screen and finishes this one, so returning from it does not come
	 * back here. Cancel leaves the screen as it was.
	 */
	public void showUpLimitDialog() {
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage("您的额度为0,您可用补充资料来提升您的额度");
		alertBuilder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(BorrowMainActivity.this, LimitMainActivity.class));
						finish();
					}
				});
		alertBuilder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertBuilder.create().show();
	}
	
	BroadcastReceiver myBR = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// "1001" triggers the zero-limit prompt and "2002" the success notice; other values
			// are ignored.
			String isSuccess = intent.getStringExtra("isSuccess");
			if (isSuccess.equals("1001")) {
				showUpLimitDialog();
			} else if (isSuccess.equals("2002")) {
				showTipsDialog("您现在已经是一个有额度的人了,马上去借款吧");
			}
		}
	};
	
	private void registerBroadcastReciver() {
		MyLog.e(TAG, "registerBroadcastReciver");
		IntentFilter intentFilter = new IntentFilter();
		// Only the MyBroadcast.judgeLines action reaches myBR.
		intentFilter.addAction(MyBroadcast.judgeLines);
		registerReceiver(myBR, intentFilter);
	}
	
	private void unRegisterBroadcastReciver(){
		MyLog.e(TAG, "unRegisterBroadcastReciver");
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the empty catch absorbs that.
		try{
			unregisterReceiver(myBR);
		}catch (Exception e) {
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
		// Redraws from cached state at once so the card is not blank while BorrowHome is in
		// flight. sListener redraws again when the response arrives.
		fillView();
		borrowHome();
		// Paired with onPause so the banner only runs while the screen is in the foreground. A
		// banner created later by sListener is started by a following resume.
		if(bannerView != null)
			bannerView.onStart();
	}
	
	@Override
	protected void onPause() {
		MyLog.e(TAG, "onPause");
		super.onPause();
		if(bannerView != null)
			bannerView.onStop();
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
}
