/*
 * Shows a read-only account summary built from a Me profile passed in the "bean" extra. onCreate
 * binds the text views and fills each one, using stored preferences when the profile lacks a name
 * or mobile, and turning the credit authorization and customer type codes into fixed labels. The
 * back button is routed through onClick, which finishes the screen only when the inherited
 * filterClick lets the click through. The remaining lifecycle overrides only log and delegate.
 */
package com.dd.finance.me.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dd.finance.R;
import com.dd.finance.me.bean.Me;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.tools.MyLog;

public class MeAuthenticationActivity extends BaseActivity {

	private static final String TAG = MeAuthenticationActivity.class.getSimpleName();

	Button backBtn;
	TextView titleTv;
	TextView realNameTv;
	TextView accountTv;
	TextView authTv;
	TextView mobileTv;
	TextView  customerTypeTv;
	
	Me bean = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.me_authentication);
		super.onCreate(savedInstanceState);
		// The extras must hold a Me under "bean"; creditLineAuth and customerType are then
		// dereferenced with equals, so both must be non-null.
		bean = (Me) getIntent().getExtras().getSerializable("bean");
		backBtn = (Button) findViewById(R.id.backBtn);
		titleTv = (TextView) findViewById(R.id.titleTv);
		realNameTv = (TextView) findViewById(R.id.realNameTv);
		accountTv = (TextView) findViewById(R.id.accountTv);
		authTv = (TextView) findViewById(R.id.authTv);
		mobileTv = (TextView) findViewById(R.id.mobileTv);
		customerTypeTv = (TextView) findViewById(R.id.customerTypeTv);
		
		// The activity itself is the listener; clicks arrive in the onClick override below.
		backBtn.setOnClickListener(this);
		
		realNameTv.setText("");
		// Name fallback order: a profile with empty realName and nickName "Amy" shows "Amy"; with
		// both empty the stored username is used.
		if(!TextUtils.isEmpty(bean.getRealName())){
			realNameTv.setText(bean.getRealName());
		}else if(!TextUtils.isEmpty(bean.getNickName())){
			realNameTv.setText(bean.getNickName());
		}else{
			realNameTv.setText(prefs.getUsername());
		}
		accountTv.setText("");
		if(!TextUtils.isEmpty(bean.getMobile())){
			accountTv.setText(bean.getMobile());
		}else{
			accountTv.setText(prefs.getUsername());
		}
		// The default label covers "-1" and any code outside "-1" to "2"; codes "0" and "1" map to
		// the same label.
		authTv.setText("未激活");
		if(bean.getCreditLineAuth().equals("-1")){
			authTv.setText("未激活");
		}else if(bean.getCreditLineAuth().equals("0")){
			authTv.setText("已激活");
		}else if(bean.getCreditLineAuth().equals("1")){
			authTv.setText("已激活");
		}else if(bean.getCreditLineAuth().equals("2")){
			authTv.setText("激活失败");
		}
		mobileTv.setText("");
		if(!TextUtils.isEmpty(bean.getMobile())){
			mobileTv.setText(bean.getMobile());
		}
		// Only "1001" and "1002" are recognised; any other non-null code keeps this default.
		customerTypeTv.setText("未知");
		if(bean.getCustomerType().equals("1001")){
			customerTypeTv.setText("一般客户");
		}else if(bean.getCustomerType().equals("1002")){
			customerTypeTv.setText("学生客户");
		}
	}

	
	

	@Override
	public void onClick(View v) {
		// The click is handled only when filterClick returns true.
		if (super.filterClick(v)) {
			if (v.getId() == R.id.backBtn) {
				finish();
			}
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
		super.onDestroy();
	}

}
