package com.dd.finance.quota.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.VolleyErrorHelper;
import com.dd.finance.R;
import com.dd.finance.me.ui.ProtocolWebViewActivity;
import com.mitatix.utils.base.BaseActivity;
import com.mitatix.utils.diy.MyEditText;
import com.mitatix.utils.net.HttpState;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.Tools;

import org.json.JSONObject;

/**
 * 支付宝认证：账号和密码交给服务器校验，成功后返回 RESULT_OK 和 "flag"=true。
 * QQ认证（LimitBindQQActivity）同一流程，只换布局、输入框、参数名和接口
 */
public class LimitBindAlipayActivity extends BaseActivity {
	private static final String TAG = LimitBindAlipayActivity.class.getSimpleName();
	private final int layoutId, accountEdtId, passEdtId;
	private final String uuidName, accountName;
	Button backBtn, authorizeBtn;
	MyEditText accountEdt, passEdt;
	TextView agreeAticles, errorTipsTV;
	String uuid;

	public LimitBindAlipayActivity() {
		this(R.layout.quota_uplimit_bindalipay, R.id.alipayAccountEdt, R.id.alipayPassEdt, "alipayUUID", "支付宝");
	}

	LimitBindAlipayActivity(int layoutId, int accountEdtId, int passEdtId, String uuidName, String accountName) {
		this.layoutId = layoutId;
		this.accountEdtId = accountEdtId;
		this.passEdtId = passEdtId;
		this.uuidName = uuidName;
		this.accountName = accountName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(layoutId);
		super.onCreate(savedInstanceState);
		uuid = getIntent().getStringExtra(uuidName);

		backBtn = (Button) findViewById(R.id.backBtn);
		accountEdt = (MyEditText) findViewById(accountEdtId);
		passEdt = (MyEditText) findViewById(passEdtId);
		errorTipsTV = (TextView) findViewById(R.id.errorTipsTV);
		authorizeBtn = (Button) findViewById(R.id.authorizeBtn);
		agreeAticles = (TextView) findViewById(R.id.agreeAticles);

		backBtn.setOnClickListener(this);
		authorizeBtn.setOnClickListener(this);
		agreeAticles.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (super.filterClick(v)) {
			setErrorTips("");
			if (v.getId() == R.id.backBtn) {
				finish();
			} else if (v.getId() == R.id.authorizeBtn) {
				bind();
			} else if (v.getId() == R.id.agreeAticles) {
				Intent itt = new Intent(this, ProtocolWebViewActivity.class);
				itt.putExtra("agreement", "upLimit");
				startActivity(itt);
			}
		}
	}

	private void setErrorTips(String str) {
		MyLog.e(TAG, "error=" + str);
		errorTipsTV.setText(str);
	}

	private void bind() {
		String account = accountEdt.getText().toString();
		String password = passEdt.getText().toString();
		if (TextUtils.isEmpty(account)) {
			setErrorTips("请输入" + accountName + "账号");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			setErrorTips("请输入" + accountName + "密码");
			return;
		}
		showLoadingDialog();
		send(account, password);
	}

	void send(String account, String password) {
		net.BindAlipay(uuid, account, password, sListener, eListener);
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
				int result = Tools.convertStringToInt(response.isNull("result") ? "-1" : response.getString("result"));
				String message = response.isNull("message") ? "" : response.getString("message");
				if (result < 0) {
					setErrorTips(message.equals("") ? "系统错误" : message);
				} else {
					Intent data = new Intent();
					data.putExtra("flag", true);
					setResult(RESULT_OK, data);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Response.ErrorListener eListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			closeLoadingDialog();
			String state = VolleyErrorHelper.getMessage(error);
			String errorMsg = HttpState.getHttpStateMap().get(state);
			MyLog.e(TAG, "state:" + state + "===errorMsg:" + errorMsg);
			setErrorTips(errorMsg);
		}
	};
}
