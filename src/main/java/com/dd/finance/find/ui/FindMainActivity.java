/*
 * Shows the find tab: four tappable rows lead to limit upgrade, help, company info and dialling
 * customer service, and three text views show the service phone, a WeChat account and the app
 * version. onCreate binds the views, fills in the version from the device, makes this activity the
 * click handler and calls loadData. loadData opens a loading dialog and passes sListener and
 * eListener to net.FindPage. Either listener closes that dialog, and a successful reply overwrites
 * the three text views, so the phone shown in num is the one callTv later dials.
 */
package com.dd.finance.find.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.me.ui.CompanyInfoActivity;
import com.dd.finance.me.ui.HelpWebViewActivity;
import com.dd.finance.quota.ui.LimitMainActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.AndroidTools;
import com.mitatix.utils.tools.DeviceUtils;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

public class FindMainActivity extends BaseActivity {
	private static final String TAG = FindMainActivity.class.getSimpleName();
	LinearLayout upLImitBtn;
	LinearLayout helpBtn;
	/**关于我们**/
	private LinearLayout aboutUs;
	/**
	 * 客服热线，点击拨号
	 */
	LinearLayout callTv;
	/**客服热线**/
	private TextView num;
	/**微信帐号**/
	TextView weixinTv;
	/**软件版本**/
	TextView versionTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.find_main);
		super.onCreate(savedInstanceState);
		
		
		upLImitBtn = (LinearLayout) findViewById(R.id.upLImitBtn);
		helpBtn = (LinearLayout) findViewById(R.id.helpBtn);
		aboutUs = (LinearLayout)findViewById(R.id.abortUs);

		 //客服热线，点击拨号
		callTv = (LinearLayout)findViewById(R.id.callTv);
		
		//客服 软件版本 ，初始化tex
		num = (TextView)findViewById(R.id.num);
		weixinTv = (TextView)findViewById(R.id.weixinTv);
		versionTv = (TextView)findViewById(R.id.versionTv);
		// The local version name is shown until the server reply arrives, and the reply puts it
		// back when it has no version field.
		versionTv.setText(DeviceUtils.getVersionName(this));//当前版本号
		aboutUs.setOnClickListener(this);
		upLImitBtn.setOnClickListener(this);
		helpBtn.setOnClickListener(this);
		callTv.setOnClickListener(this);
		 loadData();
	}

	@Override
	public void onClick(View v) {
		// Clicks rejected by the base class's filter are dropped before any navigation or
		// dialling.
		if (super.filterClick(v) == false) {
			return;// 过滤快速点击
		}
		if (v.getId() == R.id.upLImitBtn) {// 升级额度
			startActivity(new Intent(this, LimitMainActivity.class));
		} else if (v.getId() == R.id.helpBtn) {// 帮助中心
			startActivity(new Intent(this, HelpWebViewActivity.class));
		}else if (v.getId() == R.id.callTv) {//调用客服电话
			// Dials whatever num shows at that moment: empty before the reply arrives, or an empty
			// string if the reply had no workPhone.
			AndroidTools.call(this, num.getText().toString());
		}else if(v.getId() == R.id.abortUs){
			startActivity(new Intent(this, CompanyInfoActivity.class));
		}
	}
	
	Response.Listener<JSONObject> sListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response)
		{
			closeLoadingDialog(); // 关闭提示框
			if (response != null)
			{
				try
				{
					// A missing result field is parsed from "-1", so the reply counts as failed
					// and the views keep their current text.
					int result = Tools.convertStringToInt((response.isNull("result") ? "-1" : response.getString("result")));
					String message =	response.isNull("message") ? "" : response.getString("message");
					// Only a non-negative result toasts the server message and updates the fields,
					// so on failure the message is never shown.
					if (result >= 0)
					{
						if (!TextUtils.isEmpty(message))
						{
							showToast(message);
						}
						String workPhone =	response.isNull("workPhone")? "" : response.getString("workPhone");//客服电话
						String weixinNo =response.isNull("weixinNo")? "" : response.getString("weixinNo");//微信号
						String version = response.isNull("version")? DeviceUtils.getVersionName(FindMainActivity.this) : response.getString("version");//软件版本
						num.setText(workPhone);
						weixinTv.setText(weixinNo);
						versionTv.setText(version);
					} 
				} catch (Exception e)
				{
					// A JSON error stops the update midway, and views already set keep their new
					// text.
					e.printStackTrace();
				}
			}
		}
	};
	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error)
		{
			closeLoadingDialog(); // 关闭提示框
			String state = VolleyErrorHelper.getMessage(error);
			// The error text is looked up by the state string, so a state that is not in the map
			// gives null as the toast text.
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			showToast(errorMsg);
		}
	};
	private void loadData(){
		showLoadingDialog();
		net.FindPage(sListener, eListener);
	}

	/**
	 * The lifecycle overrides below only log their own name and then defer to the base class.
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
	protected void onDestroy() {// Activity销毁时
		MyLog.e(TAG, "onDestroy");
		super.onDestroy();
	}

}
