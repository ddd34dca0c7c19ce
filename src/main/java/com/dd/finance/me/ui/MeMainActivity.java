/*
 * Shows the signed-in user's profile screen (name, masked mobile, balance, bound-card count and
 * avatar) and sends taps on its rows to related screens. Each onResume calls loadMe, whose
 * sListener builds a Me from the JSON reply, saves its CreditLineAuth to prefs and renders it with
 * fillView. That saved value later decides, in toActivation, whether a card tap opens the bank
 * list or first asks the server which activation step to resume. Every request shows a loading
 * dialog, which its success and error listeners close first. A negative profile result, or any
 * network error passed to eListener, shows a toast and finishes the activity.
 */
package com.dd.finance.me.ui;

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
import com.androidquery.AQuery;
import com.dd.finance.MyApplication;
import com.dd.finance.R;
import com.dd.finance.account.ui.AccountSafeActivity;
import com.dd.finance.account.ui.LoginActivity;
import com.dd.finance.activation.ui.ActivationStep1Activity;
import com.dd.finance.activation.ui.ActivationStep3Activity;
import com.dd.finance.activation.ui.ActivationStep5Activity;
import com.dd.finance.activation.ui.ActivationStep6Activity;
import com.dd.finance.me.bean.Me;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.MyAlertDialog;
import com.mitatix.utils.diy.imagehandle.meg7.widget.RectangleImageView;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class MeMainActivity extends BaseActivity {

	private static final String TAG = MeMainActivity.class.getSimpleName();
	
	Button backBtn,acount_manager;
	RectangleImageView meAvatarImg;
	TextView nickNameTv,mobileTv;
	LinearLayout balanceLay;
	TextView balanceTv;
	LinearLayout bankcardLay;	//绑卡
	TextView bankcardTv;
	LinearLayout quotaLay;
	TextView quotaTv;
	Button exitBtn;
	private LinearLayout myFavourable;
	
	/**
	 * Profile from the last successful loadMe reply; null until one arrives, and passed as-is to
	 * AccountSafeActivity.
	 */
	Me bean = null;
	/**
	 * Bound to this activity and used only by fillView to load the avatar.
	 */
	AQuery aQuery = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.me_main);
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(this);
		
		backBtn = (Button)findViewById(R.id.backBtn);
		acount_manager = (Button)findViewById(R.id.acount_manager);
		meAvatarImg = (RectangleImageView)findViewById(R.id.meAvatarImg);
		nickNameTv = (TextView)findViewById(R.id.nickNameTv);
		mobileTv = (TextView)findViewById(R.id.mobileTv);
		balanceLay = (LinearLayout)findViewById(R.id.balanceLay);
		balanceTv = (TextView)findViewById(R.id.balanceTv);
		bankcardLay = (LinearLayout)findViewById(R.id.bankcardLay);
		bankcardTv = (TextView)findViewById(R.id.bankcardTv);
		quotaLay = (LinearLayout)findViewById(R.id.quotaLay);
		quotaTv = (TextView)findViewById(R.id.quotaTv);
		exitBtn = (Button)findViewById(R.id.exitBtn);
		
		myFavourable = (LinearLayout) findViewById(R.id.myFavourable);
		myFavourable.setOnClickListener(this);
		
		// Every tappable view shares this activity as its listener, and onClick tells them apart
		// by view id.
		backBtn.setOnClickListener(this);
		acount_manager.setOnClickListener(this);
		balanceLay.setOnClickListener(this);
		bankcardLay.setOnClickListener(this);
		quotaLay.setOnClickListener(this);
		exitBtn.setOnClickListener(this);
		
	}
	
	/**
	 * Renders a parsed Me. The name line prefers the real name, falls back to the nickname, and is
	 * hidden when both are empty: realName "" with nickName "Tom" shows "Tom". The balance gets 元
	 * appended and the card count gets 张, so a missing card_num, which defaults to "0", shows "0
	 * 张".
	 */
	private void fillView(Me bean){
		//nickNameTv
		nickNameTv.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(bean.getRealName())){
			nickNameTv.setVisibility(View.VISIBLE);
			nickNameTv.setText(bean.getRealName());
		}else if(!TextUtils.isEmpty(bean.getNickName())){
			nickNameTv.setVisibility(View.VISIBLE);
			nickNameTv.setText(bean.getNickName());
		}else{
			nickNameTv.setText("");
		}
		// The visibility check runs after the text is set, so a blank result from any branch ends
		// up GONE.
		if(TextUtils.isEmpty(nickNameTv.getText().toString())){
			nickNameTv.setVisibility(View.GONE);
		}
		//mobileTv
		mobileTv.setVisibility(View.VISIBLE);
		mobileTv.setText(bean.getMaskmobile());
		//balanceTv
		balanceTv.setText(bean.getCurrent_balance()+" 元");
		//bankcardTv
		bankcardTv.setText(bean.getCard_num() + " 张");
		//头像
		MyLog.e(TAG, "bean.getHeadimage()=" + bean.getHeadimage());
		// A non-empty address is loaded through AQuery with memory and file caching and a fade-in
		// for network loads; otherwise the bundled default avatar drawable is shown.
		if(!TextUtils.isEmpty(bean.getHeadimage())){
			aQuery.id(meAvatarImg).image(bean.getHeadimage(), true, true, 0, AQuery.INVISIBLE,null, AQuery.FADE_IN_NETWORK, 1.0f);
		}else{
			aQuery.id(meAvatarImg).image(R.drawable.touxiang);
		}
	}
	
	@Override
	public void onClick(View v) {
		// filterClick from BaseActivity gates every branch; when it returns false the tap is
		// ignored.
		if (super.filterClick(v)) {
			if(v.getId()==R.id.backBtn){
				this.finish();
			}else if(v.getId()==R.id.acount_manager){
				// Sends the current profile under the key "bean"; if no profile reply has arrived
				// yet, the extra is null.
				Bundle extras = new Bundle();
				extras.putSerializable("bean", this.bean);
				Intent itt = new Intent(this, AccountSafeActivity.class);
				itt.putExtras(extras);
				startActivity(itt);
			}else if(v.getId()==R.id.balanceLay){
				startActivity(new Intent(this,MeBelanceActivity.class));
			}else if(v.getId()==R.id.bankcardLay){
				toActivation();
			}else if(v.getId()==R.id.quotaLay){
				startActivity(new Intent(this,LimitMainActivity.class));
			}else if(v.getId() == R.id.myFavourable){
				startActivity(new Intent(this,MeDiscountListActivity.class));
			}else if(v.getId()==R.id.exitBtn){
				showExitLoginDialog();
			}
		}
	}
	
	/**
	 * Shows the message and then finishes this activity; sListener, sSmsListener and eListener all
	 * end up here on failure.
	 */
	private void setErrorTips(String errorMsg){
		showToast(errorMsg);
		this.finish();
	}
	
	/**
	 * Called from onResume; the reply goes to sListener and network failures go to eListener.
	 */
	private void loadMe(){
		showLoadingDialog();
		net.me(sListener, eListener);
	}
	
	/**
	 * Requests the invitation text; sSmsListener shows it in a dialog, and eSmsListener only
	 * toasts on failure, leaving the screen open.
	 */
	private void InviteSms(){
		showLoadingDialog();
		net.InviteSms(sSmsListener, eSmsListener);
	}
	
	/**
	 * Decides from the CreditLineAuth that sListener saved in prefs. "-1" asks the server for the
	 * activation step and continues in sStepTipsListener; "0" or "1" opens the bank list; "2" only
	 * shows a toast; any other value does nothing. A network failure of the step request goes to
	 * eListener, which closes this screen.
	 */
	private void toActivation(){
		String CreditLineAuth = prefs.getCreditLineAuth();
		if(CreditLineAuth.equals("-1")){
			showLoadingDialog();
			net.ActivationStepView(sStepTipsListener, eListener);
		}else if(CreditLineAuth.equals("0") 
				|| CreditLineAuth.equals("1")){	//绑卡
			startActivity(new Intent(this, MeBankListActivity.class));
		}else if(CreditLineAuth.equals("2")){	//激活失败
			showToast("您已经激活失败,不能使用绑定银行卡功能.");
		}
	}
	
	/**
	 * Confirm/cancel prompt. Confirm starts itt only when it is not null, so with a null intent
	 * both buttons just dismiss.
	 */
	public void showTipsDialog(String tips,final Intent itt){
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setMessage(tips);
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(itt != null)
					startActivity(itt);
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
	
	/**
	 * On confirm, calls prefs.exitSys and then MyApplication.myApp.exitActManager, and only after
	 * both opens LoginActivity and finishes this activity.
	 */
	public void showExitLoginDialog(){
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setTitle("退出登录");
		alertBuilder.setMessage("您确认退出登录吗?");
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				prefs.exitSys();
				MyApplication.myApp.exitActManager();
				startActivity(new Intent(MeMainActivity.this, LoginActivity.class));
				finish();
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
	
	/**
	 * Confirm passes the server-supplied text to AndroidTools.sendSms with an empty recipient
	 * string.
	 */
	public void showInvitationSmsDialog(final String sms){
		MyAlertDialog.Builder alertBuilder = new MyAlertDialog.Builder(this);
		alertBuilder.setTitle("邀请好友");
		alertBuilder.setMessage(sms);
		alertBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AndroidTools.sendSms(MeMainActivity.this, "", sms);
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
	
	/**
	 * Parses the profile reply. A missing result is read as the string "-1". Missing fields
	 * default to "", except card_num, BindCard and CreditLineAuth, which default to "0". Any
	 * exception while parsing is only printed, so the views keep their previous contents.
	 */
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				}else{
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if(result < 0){
						setErrorTips(message.equals("")? "系统错误" : message);
					}else{
						if(!TextUtils.isEmpty(message)){
							showToast(message);
						}
						bean = new Me();
						bean.setCurrent_balance(Tools.formatMoney(response.isNull("current_balance") ? "" : response.getString("current_balance")));
						bean.setNickName(response.isNull("nickName") ? "" : response.getString("nickName"));
						bean.setRealName(response.isNull("realName") ? "" : response.getString("realName"));
						bean.setCard_num(response.isNull("card_num") ? "0" : response.getString("card_num"));
						bean.setMobile(response.isNull("mobile") ? "" : response.getString("mobile"));
						bean.setMaskmobile(response.isNull("maskmobile") ? "" : response.getString("maskmobile"));
						bean.setHeadimage(response.isNull("headimage") ? "" : response.getString("headimage"));
						bean.setCustomerType(response.isNull("customerType") ? "" : response.getString("customerType"));
						bean.setBindCard(response.isNull("BindCard") ? "0" : response.getString("BindCard"));
						bean.setCreditLineAuth(response.isNull("CreditLineAuth") ? "0" : response.getString("CreditLineAuth"));
						bean.setRefusalReason(response.isNull("RefusalReason") ? "" : response.getString("RefusalReason"));
						
						// Saved before fillView runs, so toActivation, which reads only prefs,
						// gets the value from this reply.
						prefs.setCreditLineAuth(bean.getCreditLineAuth());
						fillView(bean);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/********************************** 邀请好友短信 *****************************************/
	
	Response.Listener<JSONObject> sSmsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				}else{
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					if(result < 0){
						setErrorTips(message.equals("")? "系统错误" : message);
					}else{
						if(!TextUtils.isEmpty(message)){
							showToast(message);
						}
						// The invitation text comes from the msg field, not message; a non-empty
						// message has already been shown as a toast.
						String sms = response.isNull("msg") ? "" : response.getString("msg");
						showInvitationSmsDialog(sms);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Converts the Volley error to a key with VolleyErrorHelper and looks up its text in
	 * HttpState's map. Unlike eListener, it only shows a toast and keeps the screen open; an
	 * unmapped key gives a null message.
	 */
	Response.ErrorListener eSmsListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG,"state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};
	
	/********************************** APP激活 *****************************************/
	
	Response.Listener<JSONObject> sStepTipsListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			closeLoadingDialog();
			try {
				if (response == null) {
					showToast("服务器未返回数据.");
				}else{
					int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
					String message = response.isNull("message") ? "" : response.getString("message");
					// Unlike sListener, a negative result here only shows a toast and leaves the
					// screen open.
					if(result < 0){
						showToast(message.equals("")? "系统错误" : message);
					}else{
						if(!TextUtils.isEmpty(message)){
							showToast(message);
						}
						// The state picks where confirm leads: "0" opens Step1, "1" Step3, "2"
						// Step5 and "3" Step6. Any other state leaves itt null, so the prompt
						// still appears but confirm only dismisses it.
						String state = response.isNull("state") ? "" : response.getString("state");
						
						Intent itt = null;
						if(state.equals("0")){
							itt = new Intent(MeMainActivity.this, ActivationStep1Activity.class);
						}else if(state.equals("1")){
							itt = new Intent(MeMainActivity.this, ActivationStep3Activity.class);
						}else if(state.equals("2")){
							itt = new Intent(MeMainActivity.this, ActivationStep5Activity.class);
						}else if(state.equals("3")){
							itt = new Intent(MeMainActivity.this, ActivationStep6Activity.class);
						}
						showTipsDialog("您尚未激活额度,现在去激活吗?", itt);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * Shared by the profile and activation-step requests. It looks up the error text the same way
	 * as eSmsListener but then calls setErrorTips, so either failure closes this screen.
	 */
	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG,"state:" + state + "===errorMsg:" + errorMsg);
			setErrorTips(errorMsg);
		}
	};
	
	@Override
	public void onStart() {
		MyLog.e(TAG,"onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		MyLog.e(TAG,"onResume");
		
		// Loading here rather than in onCreate fetches the profile again each time the screen
		// returns to the foreground, so the counts and the saved CreditLineAuth are refreshed
		// after returning from a sub-screen.
		loadMe();
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MyLog.e(TAG,"onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		MyLog.e(TAG,"onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MyLog.e(TAG,"onDestroy");
		super.onDestroy();
	}

	
}
